/*
 * Makes Spring-built data sources fall back to an in-memory H2 database and wraps every connection
 * Hibernate obtains. When Spring Boot's DataSourceBuilder returns a data source, the advice probes
 * it by opening and closing one connection. If that fails, or the current context is a mock one
 * with JDBC mocking enabled, it rewrites the pool's driver, URL and credentials through reflection
 * and points P6Spy's driver list at the H2 driver. Separately, every connection returned by a
 * JdbcConnectionAccess goes through the virtualization factory, whatever the mock setting.
 */
package com.cyrivo.agent.aspect.jdbc;

import com.cyrivo.agent.core.ContextCurrentBean;
import com.cyrivo.agent.core.ContextCurrentManager;
import com.cyrivo.agent.jdbc.virtualization.JdbcServiceVirtualizationFactory;
import com.cyrivo.agent.utils.SystemProperties;
import com.yago.p6spy.engine.spy.P6SpyLoadableOptions;
import com.yago.p6spy.engine.spy.P6SpyOptions;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.weaver.Dump;

@Aspect
public class JDBCSpringAspect {

	private final static Logger LOG = Logger.getLogger(JDBCSpringAspect.class.getName());

	public JDBCSpringAspect() {
	}

	@Pointcut("execution (* org.springframework.boot.autoconfigure.jdbc.DataSourceBuilder.build(..))")
	public void dataSourceBuilder() {
	}

	@Pointcut("execution (* com.p6spy.engine.spy.appender.MessageFormattingStrategy+.formatMessage(..))")
	public void spyFormatter() {
	}

	@Pointcut("execution (* com.p6spy.engine.wrapper.StatementWrapper+.getResultSet(..))")
	public void statementWrapper() {
	}

	@Pointcut("execution (* com.p6spy.engine.wrapper.PreparedStatementWrapper.executeQuery() )")
	public void preparedStatementWrapper() {
	}

	@Pointcut("execution (* java.sql.Driver+.connect(..))")
	public void driverConnect() {
	}

	@Pointcut("execution (*  org.hibernate.validator.internal.engine.ConfigurationImpl.*(..))")
	public void hibernateConfigurationImpl() {
	}

	@Pointcut("execution (*  org.hibernate..*(..))")
	public void hibernate() {
	}

	@Pointcut("call (* javax.persistence.Persistence.*(..))")
	public void persitanceJPA() {
	}

	@Pointcut("execution (* org.hibernate.jpa.internal.EntityManagerFactoryImpl.*(..))")
	public void entityManagerFactoryImpl() {
	}

	@Pointcut("execution (* org.springframework.orm.hibernate5.LocalSessionFactoryBuilder.*(..))")
	public void localSessionFactoryBuilder() {
	}

	@Pointcut("execution (* org.hibernate.engine.jdbc.connections.internal.DriverManagerConnectionProviderImpl.*(..))")
	public void driverManagerConnectionProviderImpl() {
	}

	@Pointcut("execution( * org.hibernate.engine.jdbc.connections.spi.JdbcConnectionAccess+.obtainConnection(..))")
	public void obtainConnection() {
	}
	
	@Pointcut("execution (* org.springframework.jdbc.datasource.DataSourceUtils+.getConnection(..))")
	public void getConnection() {
	}


	/**
	 * Permet la mocker le DataSource.
	 */
	@Around("dataSourceBuilder()")
	public Object around(ProceedingJoinPoint pjp) throws Throwable {
		LOG.fine(String.format("Call Aspest %s on method %s ", this.getClass().getCanonicalName(), "around"));
		// Turns off the AspectJ weaver's dump-on-exception behaviour before the build proceeds.
		Dump.setDumpOnException(false);
		DataSource dataSource = (DataSource) pjp.proceed();
		boolean initFakeConnection = false;
		// The probe uses a real connection, and any exception, not only SQLException, counts as an
		// unreachable database. Example: if the configured server refuses the connection,
		// initFakeConnection becomes true and the redirect runs even with no context bean.
		try {
			Connection connection = dataSource.getConnection();
			connection.close();
		} catch (Exception e) {
			LOG.fine("Initialization fake database Connection");
			initFakeConnection = true;
		}

		ContextCurrentBean contextBean = ContextCurrentManager.getInstance().getContextBean();
		// Boolean.parseBoolean yields true only for "true" in any letter case, so any other
		// property value, including null, leaves the redirect to the failed-probe case alone.
		if (initFakeConnection || (contextBean != null && contextBean.isMock() && Boolean.parseBoolean(SystemProperties.ENABLE_JDBC_MOCK.getValue()))) {

			// Requires the built data source's direct superclass to declare a poolProperties
			// field; otherwise getDeclaredField throws NoSuchFieldException and the build fails.
			// The fields below must likewise be declared on the pool-properties class itself, not
			// inherited.
			Field poolPropertiesField = dataSource.getClass().getSuperclass().getDeclaredField("poolProperties");

			poolPropertiesField.setAccessible(true);
			Object poolProperties = poolPropertiesField.get(dataSource);

			Field driverClassNameField = poolProperties.getClass().getDeclaredField("driverClassName");
			driverClassNameField.setAccessible(true);
			driverClassNameField.set(poolProperties, "org.h2.Driver");

			Field urlField = poolProperties.getClass().getDeclaredField("url");
			urlField.setAccessible(true);

			urlField.set(poolProperties, "jdbc:h2:mem:test");

			Field usernameField = poolProperties.getClass().getDeclaredField("username");
			usernameField.setAccessible(true);
			usernameField.set(poolProperties, "sa");

			Field passwordField = poolProperties.getClass().getDeclaredField("password");
			passwordField.setAccessible(true);
			passwordField.set(poolProperties, "");

			// P6Spy is given the H2 driver to delegate to, and reloading applies the new driver
			// list to the active options.
			P6SpyLoadableOptions activeInstance = P6SpyOptions.getActiveInstance();
			activeInstance.setDriverlist("org.h2.Driver");
			activeInstance.reload();

		}

		// The same data source instance is returned, changed in place when the redirect ran.
		return dataSource;
	}


	@Around("obtainConnection()")
	public Object aroundObtainConnection(ProceedingJoinPoint jp) throws Throwable {
		LOG.fine(String.format("Call Aspest %s on method %s ", this.getClass().getCanonicalName(), "aroundObtainConnection for JdbcServiceVirtualizationFactory"));
		// No mock check here, so every obtained connection is wrapped.
		return getMockConnection((Connection) jp.proceed());
	}

	private Connection getMockConnection(Connection connection) throws SQLException {
		// Uses the factory's no-argument constructor, unlike the Hibernate aspect, which passes a
		// JSON result-set strategy.
		return new JdbcServiceVirtualizationFactory().getConnection(connection);
	}



}

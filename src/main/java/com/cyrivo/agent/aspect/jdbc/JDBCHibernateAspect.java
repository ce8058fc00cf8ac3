/*
 * Intercepts Hibernate's connection setup and connection checks so that, in a mock context,
 * Hibernate runs against an in-memory H2 database instead of its configured one. The identity,
 * open-check and configuration advice each check the same three things first: a current context
 * bean exists, it is marked as mock, and the ENABLE_JDBC_MOCK property parses as true. If any of
 * these fails, they just proceed. The connection advice looks only at the property, so when that
 * is on, every connection Hibernate makes is wrapped by the virtualization factory.
 */
package com.cyrivo.agent.aspect.jdbc;

import com.cyrivo.agent.core.ContextCurrentBean;
import com.cyrivo.agent.core.ContextCurrentManager;
import com.cyrivo.agent.jdbc.virtualization.JdbcServiceVirtualizationFactory;
import com.cyrivo.agent.jdbc.virtualization.parser.ResultsetJSONTransformStrategy;
import com.cyrivo.agent.utils.SystemProperties;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Random;
import java.util.logging.Logger;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class JDBCHibernateAspect {

	private final static Logger LOG = Logger.getLogger(JDBCHibernateAspect.class.getName());

	public JDBCHibernateAspect() {
	}

	@Pointcut("execution( * org.hibernate.engine.jdbc.connections.internal.DriverConnectionCreator.makeConnection(..))")
	public void makeConnection() {
	}

	@Pointcut("execution( * org.hibernate.engine.jdbc.connections.internal.DatasourceConnectionProviderImpl.getDataSource(..))")
	public void datasourceConnectionProviderImplGetDataSource() {
	}

	@Pointcut("execution( * org.hibernate.engine.jdbc.connections.internal.DatasourceConnectionProviderImpl.unwrap(..))")
	public void datasourceConnectionProviderImplUnwrap() {
	}

	@Pointcut("execution (* org.hibernate.engine.jdbc.connections.internal.DriverManagerConnectionProviderImpl.buildCreator(..))")
	public void driverManagerConnectionProviderImpl() {
	}

	@Pointcut("execution (* org.hibernate.resource.jdbc.LogicalConnection.isOpen())")
	public void isOpen() {
	}

	@Pointcut("execution (* org.hibernate.id.IdentifierGeneratorHelper.getGeneratedIdentity(..))")
	public void getGeneratedIdentity() {
	}

	@Pointcut("execution(* org.hibernate.Session.save(..))")
	public void save() {
	}

	@Around("save()")
	public Object aroundSave(ProceedingJoinPoint jointPoint) throws Throwable {
		return jointPoint.proceed();
	}

	/**
	 * Permet la simulation des connexions
	 */
	@Around("isOpen()")
	public Object aroundIsOpen(ProceedingJoinPoint jp) throws Throwable {

		ContextCurrentBean contextBean = ContextCurrentManager.getInstance().getContextBean();
		if (contextBean != null && contextBean.isMock() && Boolean.parseBoolean(SystemProperties.ENABLE_JDBC_MOCK.getValue())) {

			// Answers true without asking the real logical connection, so Hibernate treats its
			// connection as open even with no database behind it.
			return true;
		} else {
			return jp.proceed();
		}
	}
	
	@Around("getGeneratedIdentity()")
	public Object aroundGetGeneratedIdentity(ProceedingJoinPoint jp) throws Throwable {

		ContextCurrentBean contextBean = ContextCurrentManager.getInstance().getContextBean();
		if (contextBean != null && contextBean.isMock() && Boolean.parseBoolean(SystemProperties.ENABLE_JDBC_MOCK.getValue())) {

			// Returns a fresh random int, of either sign, as the generated key instead of reading
			// one from the driver.
			return new Random().nextInt();
		} else {
			return jp.proceed();
		}
	}
	/**
	 * Configure la connexion vers H2.
	 */

	@SuppressWarnings("unchecked")
	@Around("driverManagerConnectionProviderImpl()")
	public Object driverManagerConnectionProviderImpl(ProceedingJoinPoint jp) throws Throwable {

		ContextCurrentBean contextBean = ContextCurrentManager.getInstance().getContextBean();
		if (contextBean != null && contextBean.isMock() && Boolean.parseBoolean(SystemProperties.ENABLE_JDBC_MOCK.getValue())) {

			// The first argument is cast to a mutable String map; any other type fails with
			// ClassCastException.
			Map<String, String> configurationValues = (Map<String, String>) jp.getArgs()[0];

			// The overrides are written into that same map before proceed, so buildCreator sees
			// the H2 settings.
			configurationValues.put("hibernate.connection.driver_class", "org.h2.Driver");
			configurationValues.put("hibernate.connection.url", "jdbc:h2:mem:test");
			configurationValues.put("hibernate.dialect", "org.hibernate.dialect.H2Dialect");
			configurationValues.put("hibernate.connection.username", "sa");
			configurationValues.put("hibernate.connection.password", "");
		}

		return jp.proceed();

	}

	@Around("makeConnection()")
	public Object makeConnectionAround(ProceedingJoinPoint jointPoint) throws Throwable {
		// Ignores the context bean: with the property on, every connection is wrapped.
		if (Boolean.parseBoolean(SystemProperties.ENABLE_JDBC_MOCK.getValue())) {
			LOG.fine("*** JDBC Mock is enable *** ");
			// The real connection is still made first, then handed to the virtualization factory,
			// whose result is what Hibernate receives.
			return getMockConnection((Connection) jointPoint.proceed());
		} else {

			LOG.fine("*** JDBC Mock is disabled *** ");
			return jointPoint.proceed();
		}
	}

	private Connection getMockConnection(Connection connection) throws SQLException {
		// A new factory with the JSON result-set strategy is built for each connection.
		return new JdbcServiceVirtualizationFactory(new ResultsetJSONTransformStrategy()).getConnection(connection);
	}
}

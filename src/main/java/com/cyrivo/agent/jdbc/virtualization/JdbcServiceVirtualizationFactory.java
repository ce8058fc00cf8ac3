/*
 * Built on JDK dynamic proxies: getConnection wraps a connection in a VirtualizationHandler, and
 * that handler in turn wraps every Statement its calls return, keeping the SQL string passed to
 * them. Only executeQuery on a wrapped statement, while a context is current, goes to executeQuery
 * here; every other call reaches the real object through invoke. Recording runs the real query,
 * turns its result into text with the IResulsetTransform, stores it under the context hash and
 * gives back a result set rebuilt from that text, so the application gets the same kind of object
 * whether recording or replaying.
 */
package com.cyrivo.agent.jdbc.virtualization;

import com.cyrivo.agent.core.ContextCurrentBean;
import com.cyrivo.agent.core.ContextCurrentManager;
import com.cyrivo.agent.core.MockNotFoundException;
import com.cyrivo.agent.jdbc.virtualization.parser.IResulsetTransform;
import com.cyrivo.agent.jdbc.virtualization.parser.ResulsetXMLTransformStrategy;
import com.cyrivo.agent.repository.IRepository;
import com.cyrivo.agent.repository.RepositoryImpl;
import com.cyrivo.agent.repository.model.VirtualJDBC;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;

/**
 * Wraps a JDBC connection: inside a context, the queries of its statements are recorded through the platform,
 * or answered by it when the context is a mock. Outside a context the connection behaves as the one it wraps.
 */
public class JdbcServiceVirtualizationFactory {

    private static final Logger LOG = Logger.getLogger(JdbcServiceVirtualizationFactory.class.getName());

    /**
     * Converts between result sets and text; the no-argument constructor uses the XML strategy.
     */
    private final IResulsetTransform resulsetTransform;

    IRepository repository = RepositoryImpl.getInstance();

    public JdbcServiceVirtualizationFactory() {
        this(new ResulsetXMLTransformStrategy());
    }

    public JdbcServiceVirtualizationFactory(IResulsetTransform resulsetTransform) {
        this.resulsetTransform = resulsetTransform;
    }

    public Connection getConnection(Connection connection) throws SQLException {
        // a connection is virtualized once
        if (Proxy.isProxyClass(connection.getClass()) && Proxy.getInvocationHandler(connection) instanceof VirtualizationHandler) {
            return connection;
        }
        return (Connection) virtualize(connection, Connection.class, null);
    }

    private Object virtualize(Object target, Class<?> type, String statement) {
        // The proxy implements only the given interface, for example PreparedStatement, so a cast
        // to a driver-specific type fails on it.
        return Proxy.newProxyInstance(JdbcServiceVirtualizationFactory.class.getClassLoader(), new Class<?>[]{type}, new VirtualizationHandler(target, statement));
    }

    private ResultSet executeQuery(ContextCurrentBean contextBean, Statement statement, Method method, Object[] args, String sql) throws Throwable {
        // executeQuery(String) brings its SQL in args; the no-argument executeQuery of a prepared
        // statement gets null args, so the SQL kept at prepareStatement is used.
        String query = args != null ? (String) args[0] : sql;
        if (contextBean.isMock()) {
            LOG.fine("JDBC mock query : " + query);
            // The mock is looked up by context hash alone; the query text only appears in the log
            // and in the error.
            VirtualJDBC virtualJDBC = repository.queryJDBC(contextBean.getContextHash());
            if (virtualJDBC == null) {
                throw new MockNotFoundException("No JDBC mock for the query " + query);
            }
            return resulsetTransform.stringToMockResultSet(virtualJDBC.getResult());
        }
        LOG.fine("JDBC record query : " + query);
        // The real result set never reaches the application: it is serialized, recorded, and
        // rebuilt from that same text.
        String result = resulsetTransform.resultSeToString((ResultSet) invoke(statement, method, args));
        repository.recordStatementJDBC(contextBean.getContextHash(), new VirtualJDBC(query, result));
        return resulsetTransform.stringToMockResultSet(result);
    }

    private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private class VirtualizationHandler implements InvocationHandler {

        private final Object target;

        // the SQL of a prepared statement
        private final String statement;

        VirtualizationHandler(Object target, String statement) {
            this.target = target;
            this.statement = statement;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            ContextCurrentBean contextBean = ContextCurrentManager.getInstance().getContextBean();
            // Diverted only when all three hold, so outside a context even executeQuery goes
            // straight to the real statement.
            if (contextBean != null && target instanceof Statement && "executeQuery".equals(method.getName())) {
                return executeQuery(contextBean, (Statement) target, method, args, statement);
            }
            Object result = JdbcServiceVirtualizationFactory.invoke(target, method, args);
            if (result instanceof Statement) {
                // Example: prepareStatement("SELECT 1") keeps "SELECT 1"; createStatement() has no
                // args and keeps null, leaving executeQuery to take the SQL from its own argument.
                String sql = args != null && args.length > 0 && args[0] instanceof String ? (String) args[0] : null;
                return virtualize(result, method.getReturnType(), sql);
            }
            return result;
        }
    }
}

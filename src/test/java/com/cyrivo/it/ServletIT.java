/*
 * Runs a servlet in an embedded Jetty that calls a local target through HttpURLConnection, and
 * reaches it from outside with Java's HttpClient. With a context name header, the platform must
 * see a start, the servlet's call recorded under that name, and an OK end. With the specific
 * callable header and a JSON context, the call must be recorded under that context's name. A
 * servlet run directly in a test must leave the test's context untouched.
 */
package com.cyrivo.it;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrivo.agent.context.ContextType;
import com.cyrivo.agent.core.ContextCurrentBean;
import com.cyrivo.agent.core.ContextCurrentManager;
import com.cyrivo.agent.utils.Utils;
import com.yago.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A deployed application: a servlet whose request carries a context makes its own call in that context.
 */
class ServletIT {

    /**
     * Static, because Jetty creates the servlet itself and the servlet reads the target's port
     * from here.
     */
    private static Server jetty;

    private static AutoCloseable target;

    private static int targetPort;

    public static class CallingServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + targetPort + "/").openConnection();
            connection.setRequestMethod("GET");
            response.getWriter().write(new String(connection.getInputStream().readAllBytes()));
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system choose a free port, read back in get through getURI.
        jetty = new Server(0);
        ServletContextHandler handler = new ServletContextHandler();
        handler.addServlet(CallingServlet.class, "/");
        jetty.setHandler(handler);
        jetty.start();
        // Set before any request, since CallingServlet reads it on every call.
        targetPort = Target.freePort();
        target = Target.start(targetPort);
    }

    @AfterAll
    static void stop() throws Exception {
        target.close();
        jetty.stop();
    }

    @Test
    void contextName() throws Exception {
        // The servlet passes on the target's body, which begins with "target-".
        assertTrue(get("X-YAGO-CONTEXT-NAME", "deployed-checkout").startsWith("target-"));
        // Here the hash is of the context name itself, not of a class and method name.
        String hash = "X-YAGO-CONTEXT-HASH=" + Utils.stringToSha256("deployed-checkout");
        Platform.main.waitFor("POST /contexts/start", hash);
        // The servlet's own outgoing call carries the request's context name and type and is
        // recorded.
        Platform.main.waitFor("X-YAGO-CONTEXT-NAME=deployed-checkout", "X-YAGO-CONTEXT-TYPE=Deploted Test", "-> recorded 200");
        Platform.main.waitFor("POST /contexts/end", hash, "X-YAGO-CONTEXT-STATE=OK");
    }

    @Test
    void specificCallable() throws Exception {
        // The context is built here, dated, and sent as JSON in X-YAGO-CURRENT_CONTEXT next to
        // X-YAGO-SPECIFIC-CALLABLE=true.
        ContextCurrentBean context = new ContextCurrentBean("callable-context", ContextType.DeployedTest);
        context.setDate(Instant.now());
        get("X-YAGO-SPECIFIC-CALLABLE", "true", "X-YAGO-CURRENT_CONTEXT", new Gson().toJson(context));
        Platform.main.waitFor("X-YAGO-CONTEXT-NAME=callable-context", "-> recorded 200");
    }

    /** A test that calls a servlet itself keeps its own context: the call is no request of a context of its own. */
    @Test
    void servletCalledInATest() throws Exception {
        ContextCurrentBean context = ContextCurrentManager.getInstance().getContextBean();
        // The handler answers "GET" to getMethod and null to anything else, so HttpServlet.service
        // dispatches to the empty doGet; the same handler backs the response.
        InvocationHandler get = (proxy, method, args) -> method.getName().equals("getMethod") ? "GET" : null;
        new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response) {
            }
        }.service((HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{HttpServletRequest.class}, get),
                (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{HttpServletResponse.class}, get));
        // assertSame requires the very same context object, not merely an equal one.
        assertSame(context, ContextCurrentManager.getInstance().getContextBean());
    }

    /** The request comes from outside: not through the agent, nor in this test's context. */
    private static String get(String... headers) throws Exception {
        // headers takes name and value pairs, so callers pass an even number of strings.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + jetty.getURI().getPort() + "/")).headers(headers).build();
        // NO_PROXY keeps the request off any system-wide proxy.
        return HttpClient.newBuilder().proxy(HttpClient.Builder.NO_PROXY).build().send(request, HttpResponse.BodyHandlers.ofString()).body();
    }
}

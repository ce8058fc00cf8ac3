/*
 * Checks that SOAP calls made through a JAX-WS port and through a CXF proxy are recorded while an
 * Echo endpoint answers, and are replayed once it is gone. The two repeated tests hand
 * Target.recordThenReplay a publisher and a call. The first repetition publishes the endpoint on a
 * free port and keeps the answer; the second calls the same port with nothing listening and must
 * get the identical answer. The platform's log outcome is then passed to Platform.main.waitFor.
 * The third test does the same across two separate JVM runs, whose target address comes from a
 * rewritten copy of the WSDL.
 */
package com.cyrivo.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jws.WebService;
import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Endpoint;
import javax.xml.ws.Service;

import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.junit.jupiter.api.RepeatedTest;
import org.junit.jupiter.api.RepetitionInfo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SOAP calls of a JAX-WS port and of a CXF client, recorded then replayed with the endpoint stopped.
 */
class SoapClientsIT {

    static final String NAMESPACE = "http://it.cyrivo.com/";

    /**
     * Shared by every endpoint instance and by both repeated tests, so the numbers in the answers
     * depend on test order; the tests therefore check only the prefix.
     */
    private static final AtomicInteger calls = new AtomicInteger();

    @WebService(targetNamespace = NAMESPACE)
    public interface Echo {
        String echo(String text);
    }

    @WebService(endpointInterface = "com.cyrivo.it.SoapClientsIT$Echo", targetNamespace = NAMESPACE, serviceName = "EchoService", portName = "EchoPort")
    public static class EchoEndpoint implements Echo {
        @Override
        public String echo(String text) {
            // Appends a fresh number, e.g. "cxf-3", so an endpoint that really answered twice
            // would give a different text than the one recorded.
            return text + "-" + calls.incrementAndGet();
        }
    }

    private static AutoCloseable publish(int port) {
        Endpoint endpoint = Endpoint.publish(address(port), new EchoEndpoint());
        // Returned as an AutoCloseable so it fits Target.Server, and a try-with-resources stops
        // the endpoint right after the call.
        return endpoint::stop;
    }

    private static String address(int port) {
        return "http://localhost:" + port + "/echo";
    }

    @RepeatedTest(2)
    void jaxwsPort(RepetitionInfo repetition) throws Exception {
        String answer = Target.recordThenReplay(repetition, "jaxws", SoapClientsIT::publish, port -> {
            Service service = Service.create(SoapClientsIT.class.getResource("/echo.wsdl"), new QName(NAMESPACE, "EchoService"));
            assertEquals(new QName(NAMESPACE, "EchoService"), service.getServiceName());
            Echo echo = service.getPort(Echo.class);
            ((BindingProvider) echo).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, address(port));
            return echo.echo("jaxws");
        });
        assertTrue(answer.startsWith("jaxws-"));
        // The expected outcome follows the repetition: recorded on the first, replayed on the
        // second.
        Platform.main.waitFor("X-YAGO-CONTEXT-NAME=" + SoapClientsIT.class.getName() + ".jaxwsPort", repetition.getCurrentRepetition() == 1 ? "-> recorded 200" : "-> replayed 200");
    }

    /** The port, its address from the WSDL, is the first remote call of its JVM: the proxy is installed by the bootstrap. */
    @Test
    void jaxwsPortFirstCallOfItsJvm(@TempDir Path directory) throws Exception {
        int port = Target.freePort();
        Path wsdl = directory.resolve("echo.wsdl");
        Files.writeString(wsdl, new String(SoapClientsIT.class.getResourceAsStream("/echo.wsdl").readAllBytes(), StandardCharsets.UTF_8)
                .replace("http://localhost/echo", address(port)));
        int platformPort = Target.freePort();
        try (Platform platform = Platform.start(platformPort, System.getProperty("repository.name"))) {
            String[] settingsThenArgs = {"-Drepository.name=" + System.getProperty("repository.name"), "-Dhost.api=http://localhost",
                    "-Dhost.port=" + platformPort, wsdl.toUri().toString()};
            // The endpoint lives only for the first run and is stopped before the second, so an
            // "answer probe-" line then can only come from the replayed recording.
            try (AutoCloseable endpoint = publish(port)) {
                Jvm.run(settingsThenArgs);
            }
            platform.waitFor("POST " + address(port), "-> recorded 200");
            String output = Jvm.run(settingsThenArgs);
            assertTrue(output.contains("answer probe-"), output);
            platform.waitFor("POST " + address(port), "-> replayed 200");
        }
    }

    @RepeatedTest(2)
    void cxfClient(RepetitionInfo repetition) throws Exception {
        String answer = Target.recordThenReplay(repetition, "cxf", SoapClientsIT::publish, port -> {
            JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
            factory.setServiceClass(Echo.class);
            factory.setAddress(address(port));
            return ((Echo) factory.create()).echo("cxf");
        });
        assertTrue(answer.startsWith("cxf-"));
        Platform.main.waitFor("X-YAGO-CONTEXT-NAME=" + SoapClientsIT.class.getName() + ".cxfClient", repetition.getCurrentRepetition() == 1 ? "-> recorded 200" : "-> replayed 200");
    }
}

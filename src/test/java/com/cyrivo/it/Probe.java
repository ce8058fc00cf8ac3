package com.cyrivo.it;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.xml.namespace.QName;
import javax.xml.ws.Service;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;

/**
 * The application that Jvm starts: a test method run from main (GET of each URL, an Echo call through a .wsdl file, a
 * TLS handshake with the default SSL context for tls://host:port), or a Spring Boot start.
 */
public class Probe {

    public static void main(String[] args) {
        try {
            // Only "spring" as the first argument starts Spring Boot, without a web environment;
            // any other arguments are URLs probed in order.
            if (args.length > 0 && args[0].equals("spring")) {
                SpringApplication application = new SpringApplication(Probe.class);
                application.setWebEnvironment(false);
                application.run();
            } else {
                new Probe().probe(args);
            }
            System.out.println("SSL context " + SSLContext.getDefault().getProtocol());
        } catch (Throwable e) {
            // Failures are printed, not rethrown, so the exit below is always reached.
            e.printStackTrace();
        }
        // the agent's asynchronous notifications keep OkHttp's threads alive for a minute
        System.exit(0);
    }

    @Test
    public void probe(String... urls) throws Exception {
        for (String url : urls) {
            if (url.endsWith(".wsdl")) {
                Service service = Service.create(new URL(url), new QName(SoapClientsIT.NAMESPACE, "EchoService"));
                System.out.println("answer " + service.getPort(SoapClientsIT.Echo.class).echo("probe"));
                continue;
            }
            if (url.startsWith("tls://")) {
                SSLSocket socket = (SSLSocket) SSLContext.getDefault().getSocketFactory().createSocket(URI.create(url).getHost(), URI.create(url).getPort());
                socket.startHandshake();
                System.out.println("handshake " + socket.getSession().getProtocol());
                continue;
            }
            // Any other URL is fetched with GET; a status of 400 or more makes getInputStream
            // throw.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            System.out.println("answer " + new String(connection.getInputStream().readAllBytes()));
        }
    }
}

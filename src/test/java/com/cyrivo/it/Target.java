package com.cyrivo.it;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.RepetitionInfo;

/**
 * A local HTTP server whose every answer is new ("target-N", then the request's body), so that an answer given again
 * can only come from the platform's recording.
 */
public class Target {

    /**
     * Shared by all servers started here, so no two answers in one JVM are equal.
     */
    private static final AtomicInteger calls = new AtomicInteger();

    private static final Map<String, Integer> ports = new ConcurrentHashMap<>();

    private static final Map<String, Object> answers = new ConcurrentHashMap<>();

    public interface Server {
        AutoCloseable start(int port) throws Exception;
    }

    public interface Call<T> {
        T call(int port) throws Exception;
    }

    public static AutoCloseable start(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> {
            // The third call with body "x" answers "target-3x".
            byte[] answer = ("target-" + calls.incrementAndGet() + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        return () -> server.stop(0);
    }

    public static int freePort() throws IOException {
        // Port 0 lets the system choose; the socket is closed before returning so the caller can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * First repetition: the call is recorded while a server answers; second: the server is gone, the answer must be the same.
     */
    public static <T> T recordThenReplay(RepetitionInfo repetition, String name, Server server, Call<T> call) throws Exception {
        if (repetition.getCurrentRepetition() == 1) {
            // The port is kept by name so the second repetition calls the same address, where
            // nothing listens any more.
            ports.put(name, freePort());
            try (AutoCloseable running = server.start(ports.get(name))) {
                T answer = call.call(ports.get(name));
                answers.put(name, answer);
                return answer;
            }
        }
        // Repetition 2 relies on repetition 1 having run in this JVM; without it ports.get gives
        // null and unboxing throws NullPointerException.
        T answer = call.call(ports.get(name));
        assertEquals(answers.get(name), answer, name + " replayed");
        return answer;
    }
}

/*
 * Stand-in for the Cyrivo platform, which can't be had here: the mock API (ServiceMockApi), the recording proxy
 * (ServiceProxyApi, ServiceProxyJDBCApi and every application call that the agent routes through it) and an OAuth2
 * token endpoint (Oauth2Authenticator). JDK only, everything kept in memory. Plain HTTP: HTTPS through the proxy
 * (CONNECT) is not served. One line is printed per request.
 *
 *   java stubs/CyrivoPlatform.java <port> [--oauth <client-id>:<client-secret>] <repository name>...
 */

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class CyrivoPlatform {

    /** A context of the agent, by its hash: a mock once it has a start date and ended OK. */
    static class Context {
        String initDate;
        String randomData;
        long id;

        boolean isMock() {
            return initDate != null && randomData != null;
        }
    }

    /** Header names are matched in any case, and sent back as they were written: the agent reads "X-YAGO-*". */
    record Request(String method, URI uri, Map<String, List<String>> headers, byte[] body) {
        String header(String name) {
            List<String> values = headers.get(name);
            return values == null ? null : values.get(0);
        }
    }

    record Response(int code, Map<String, List<String>> headers, byte[] body) {
    }

    static final Set<String> HOP_BY_HOP = Set.of("host", "connection", "proxy-connection", "keep-alive", "content-length", "transfer-encoding");

    final int port;
    final String credentials;
    volatile String token;
    final Map<String, String> namespaces = new ConcurrentHashMap<>();
    final Map<String, Context> contexts = new ConcurrentHashMap<>();
    final Map<String, Response> responses = new ConcurrentHashMap<>();
    final Map<String, byte[]> statements = new ConcurrentHashMap<>();
    final AtomicLong ids = new AtomicLong();

    CyrivoPlatform(int port, String credentials, List<String> repositories) throws Exception {
        this.port = port;
        this.credentials = credentials == null ? null : "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
        for (String repository : repositories) {
            String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(repository.getBytes(StandardCharsets.UTF_8)));
            namespaces.put(hash, "{\"id\":\"" + hash.substring(0, 12) + "\",\"name\":\"" + repository + "\",\"hash\":\"" + hash + "\"}");
        }
    }

    public static void main(String[] args) throws Exception {
        String credentials = null;
        List<String> repositories = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("--oauth")) {
                credentials = args[++i];
            } else {
                repositories.add(args[i]);
            }
        }
        CyrivoPlatform platform = new CyrivoPlatform(Integer.parseInt(args[0]), credentials, repositories);
        ExecutorService executor = Executors.newCachedThreadPool();
        try (ServerSocket server = new ServerSocket(platform.port, 50)) {
            System.out.println("Cyrivo platform stand-in listening on port " + platform.port + " for " + repositories);
            while (true) {
                Socket socket = server.accept();
                executor.execute(() -> platform.serve(socket));
            }
        }
    }

    /** One request a connection: HTTP/1.1, a body by Content-Length or chunked, the answer closes the connection. */
    void serve(Socket socket) {
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String[] requestLine = line(in).split(" ");
            Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String header = line(in); !header.isEmpty(); header = line(in)) {
                int colon = header.indexOf(':');
                headers.computeIfAbsent(header.substring(0, colon).trim(), name -> new ArrayList<>()).add(header.substring(colon + 1).trim());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if ("chunked".equalsIgnoreCase(first(headers, "Transfer-Encoding"))) {
                for (int size = Integer.parseInt(line(in).split(";")[0].trim(), 16); size > 0; size = Integer.parseInt(line(in).split(";")[0].trim(), 16)) {
                    body.write(in.readNBytes(size));
                    line(in);
                }
                line(in);
            } else if (first(headers, "Content-Length") != null) {
                body.write(in.readNBytes(Integer.parseInt(first(headers, "Content-Length"))));
            }
            Request request = new Request(requestLine[0], new URI(requestLine[1]), headers, body.toByteArray());
            Response response;
            try {
                response = handle(request);
            } catch (Exception e) {
                response = answer(request, 500, null, "failed " + e);
            }
            OutputStream out = socket.getOutputStream();
            StringBuilder head = new StringBuilder("HTTP/1.1 " + response.code() + " " + (response.code() < 400 ? "OK" : "Error") + "\r\n");
            response.headers().forEach((name, values) -> values.forEach(value -> head.append(name).append(": ").append(value).append("\r\n")));
            head.append("Content-Length: ").append(response.body().length).append("\r\nConnection: close\r\n\r\n");
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(response.body());
            out.flush();
        } catch (Exception e) {
            System.out.println("connection failed " + e);
        }
    }

    static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c == -1) {
                throw new IOException("connection closed");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    static String first(Map<String, List<String>> headers, String name) {
        List<String> values = headers.get(name);
        return values == null ? null : values.get(0);
    }

    Response handle(Request request) throws Exception {
        URI uri = request.uri();
        if (!uri.isAbsolute() || isSelf(uri)) {
            // logged by its path, also when the agent sent it through the proxy (an absolute URI)
            return api(new Request(request.method(), new URI(null, null, uri.getPath(), uri.getQuery(), null), request.headers(), request.body()), uri.getPath());
        }
        return proxy(request);
    }

    boolean isSelf(URI uri) throws IOException {
        InetAddress address = InetAddress.getByName(uri.getHost());
        return uri.getPort() == port && (address.isLoopbackAddress() || NetworkInterface.getByInetAddress(address) != null);
    }

    // ---- the mock API and the proxy's own endpoints

    Response api(Request request, String path) {
        String method = request.method();
        String[] parts = path.split("/");
        String last = parts[parts.length - 1];

        if (credentials != null && path.equals("/oauth/token")) {
            boolean granted = credentials.equals(request.header("Authorization"))
                    && new String(request.body(), StandardCharsets.UTF_8).contains("grant_type=client_credentials");
            if (granted) {
                token = UUID.randomUUID().toString();
            }
            return answer(request, granted ? 200 : 401, granted ? "{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\"}" : null, granted ? "token issued" : "bad credentials");
        } else if (credentials != null && (token == null || !("Bearer " + token).equals(request.header("X-Yago-Authorization")))) {
            return answer(request, 401, null, "no token");
        } else if (method.equals("GET") && path.startsWith("/namespaces/code/")) {
            return answer(request, namespaces.containsKey(last) ? 200 : 404, namespaces.get(last), "namespace");
        } else if (method.equals("GET") && path.startsWith("/agent/config/")) {
            boolean known = isNamespaceId(last);
            return answer(request, known ? 200 : 404, known ? "{\"proxyHost\":\"localhost\",\"proxyPort\":" + port + ",\"protocol\":\"http\"}" : null, "agent configuration");
        } else if (method.equals("GET") && path.startsWith("/mocks/contexts/code/")) {
            Context context = contexts.get(last);
            boolean mock = context != null && context.isMock();
            return answer(request, mock ? 200 : 404, mock ? "{\"id\":" + context.id + "}" : null, "mock context");
        } else if (method.equals("GET") && path.startsWith("/mocks/contexts/")) {
            Context context = contexts.values().stream().filter(c -> c.isMock() && String.valueOf(c.id).equals(last)).findFirst().orElse(null);
            return answer(request, context != null ? 200 : 404, context != null
                    ? "{\"id\":" + context.id + ",\"initDate\":\"" + context.initDate + "\",\"randomData\":" + context.randomData + "}" : null, "mock context");
        } else if (method.equals("POST") && path.equals("/contexts/start")) {
            Context context = contexts.computeIfAbsent(request.header("X-YAGO-CONTEXT-HASH"), hash -> new Context());
            synchronized (context) {
                if (!context.isMock()) {
                    context.initDate = request.header("X-YAGO-CONTEXT-DATE");
                }
            }
            return answer(request, 202, null, "context started");
        } else if (method.equals("POST") && path.equals("/contexts/end")) {
            Context context = contexts.computeIfAbsent(request.header("X-YAGO-CONTEXT-HASH"), hash -> new Context());
            boolean kept = false;
            synchronized (context) {
                if (!context.isMock() && "OK".equals(request.header("X-YAGO-CONTEXT-STATE"))) {
                    context.id = ids.incrementAndGet();
                    context.randomData = "{\"randomUUIDs\":" + list(request, "X-YAGO-CONTEXT-UUID", true)
                            + ",\"randomIntegers\":" + list(request, "X-YAGO-CONTEXT-RANDOM-INTEGER", false)
                            + ",\"randomLongs\":" + list(request, "X-YAGO-CONTEXT-RANDOM-LONG", false)
                            + ",\"randomFloats\":" + list(request, "X-YAGO-CONTEXT-RANDOM-FLOAT", false)
                            + ",\"randomDoubles\":" + list(request, "X-YAGO-CONTEXT-RANDOM-DOUBLE", false)
                            + ",\"randomBooleans\":" + list(request, "X-YAGO-CONTEXT-RANDOM-BOOLEAN", false) + "}";
                    kept = true;
                }
            }
            return answer(request, 202, null, kept ? "context ended, mock context kept" : "context ended");
        } else if (method.equals("POST") && path.equals("/jdbc/statements")) {
            statements.put(key(request), request.body());
            return answer(request, 200, null, "statement recorded");
        } else if (method.equals("GET") && path.equals("/jdbc/statements")) {
            byte[] statement = statements.get(key(request));
            return answer(request, statement != null ? 200 : 404, statement != null ? new String(statement, StandardCharsets.UTF_8) : null, "statement replayed");
        }
        return answer(request, 404, null, "unknown endpoint");
    }

    boolean isNamespaceId(String id) {
        return id != null && id.length() == 12 && namespaces.keySet().stream().anyMatch(hash -> hash.startsWith(id));
    }

    static String key(Request request) {
        return request.header("X-YAGO-CONTEXT-HASH") + "/" + request.header("X-YAGO-CONTEXT-INDEX");
    }

    /** A comma separated header as a JSON array, its values quoted or as they are (numbers, booleans). */
    static String list(Request request, String name, boolean quoted) {
        String value = request.header(name);
        if (value == null || value.isEmpty()) {
            return "[]";
        }
        String quote = quoted ? "\"" : "";
        return "[" + quote + String.join(quote + "," + quote, value.split(",")) + quote + "]";
    }

    Response answer(Request request, int code, String json, String what) {
        log(request, what + " " + code);
        Map<String, List<String>> headers = new LinkedHashMap<>();
        if (json != null) {
            headers.put("Content-Type", List.of("application/json"));
        }
        return new Response(code, headers, json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8));
    }

    // ---- the recording proxy

    Response proxy(Request request) {
        String namespaceId = request.header("X-YAGO-NAMESPACE-ID");
        String hash = request.header("X-YAGO-CONTEXT-HASH");
        if (namespaceId == null || hash == null) {
            Response response = forward(request);
            log(request, "forwarded " + response.code());
            return response;
        }
        if (!isNamespaceId(namespaceId)) {
            log(request, "unknown namespace 406");
            return new Response(406, Map.of("X-YAGO-ERROR-GW-REASON", List.of("Unknown namespace " + namespaceId)), new byte[0]);
        }
        if (contexts.containsKey(hash) && contexts.get(hash).isMock()) {
            Response response = responses.get(key(request));
            if (response == null) {
                log(request, "nothing recorded 417");
                return new Response(417, Map.of("X-YAGO-ERROR-GW-REASON", List.of("No response recorded for " + key(request))), new byte[0]);
            }
            log(request, "replayed " + response.code());
            return marked(response, "REPLAYED", request);
        }
        Response response = forward(request);
        responses.put(key(request), response);
        log(request, "recorded " + response.code());
        return marked(response, "RECORDED", request);
    }

    static Response marked(Response response, String mode, Request request) {
        Map<String, List<String>> headers = new LinkedHashMap<>(response.headers());
        headers.put("X-YAGO-PROXY-MODE", List.of(mode));
        headers.put("X-YAGO-CONTEXT-INDEX", List.of(request.header("X-YAGO-CONTEXT-INDEX")));
        return new Response(response.code(), headers, response.body());
    }

    static Response forward(Request request) {
        try {
            HttpURLConnection connection = (HttpURLConnection) request.uri().toURL().openConnection(Proxy.NO_PROXY);
            connection.setRequestMethod(request.method());
            request.headers().forEach((name, values) -> {
                if (!HOP_BY_HOP.contains(name.toLowerCase())) {
                    values.forEach(value -> connection.addRequestProperty(name, value));
                }
            });
            if (request.body().length > 0) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request.body());
                }
            }
            int code = connection.getResponseCode();
            Map<String, List<String>> headers = new LinkedHashMap<>();
            connection.getHeaderFields().forEach((name, values) -> {
                if (name != null && !HOP_BY_HOP.contains(name.toLowerCase())) {
                    headers.put(name, values);
                }
            });
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new Response(code, headers, in == null ? new byte[0] : in.readAllBytes());
        } catch (IOException e) {
            return new Response(502, Map.of("X-YAGO-ERROR-GW-REASON", List.of("Target unreachable " + e)), new byte[0]);
        }
    }

    static void log(Request request, String what) {
        Map<String, String> yago = new TreeMap<>();
        request.headers().forEach((name, values) -> {
            if (name.toUpperCase().startsWith("X-YAGO")) {
                yago.put(name.toUpperCase(), String.join(",", values));
            }
        });
        System.out.println(request.method() + " " + request.uri() + " " + yago + " -> " + what);
    }
}

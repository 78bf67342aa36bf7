// Stand-in for the app's server, which can't be had here: an HTTP server on 127.0.0.1 that
// answers /echo with what it received (method, path and query, the headers the library sets,
// the body as UTF-8, a form body as the fields it parses: one decoded "name=value" a line).
// Other paths get the server's own 404.
package app.backend;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class EchoServer {

    static final String[] HEADERS = {"timestamp", "nonce", "os", "version", "deviceId", "userAgent", "token", "Content-Type"};

    /** Starts the server on the given port, or a free one for 0; its URL is base(server) + "/echo". */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/echo", exchange -> {
            StringBuilder echo = new StringBuilder(exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n");
            for (String name : HEADERS) {
                String value = exchange.getRequestHeaders().getFirst(name);
                if (value != null) {
                    echo.append(name).append(": ").append(value).append("\n");
                }
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!body.isEmpty() && "application/x-www-form-urlencoded".equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
                StringBuilder fields = new StringBuilder();
                for (String field : body.split("&")) {
                    String[] pair = field.split("=", 2);
                    fields.append(URLDecoder.decode(pair[0], StandardCharsets.UTF_8)).append("=")
                            .append(pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "").append("\n");
                }
                body = fields.toString();
            }
            echo.append("\n").append(body);
            byte[] answer = echo.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        return server;
    }

    public static String base(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}

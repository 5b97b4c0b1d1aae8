// Stand-in for the sign-on server (dasc-sso), on the JDK alone: it issues tickets that live for a time given at start,
// tells which tickets are unknown or expired, and ends tickets. Start: java stubs/sso/SsoServer.java [port] [seconds]
package sso;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class SsoServer {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Long.parseLong(args[1]));
    }

    public static HttpServer start(int port, long lifeSeconds) throws IOException {
        Map<String, Long> liveUntil = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/dasc-sso/login", exchange -> {
            String ticket = "ST-" + UUID.randomUUID();
            liveUntil.put(ticket, System.currentTimeMillis() + lifeSeconds * 1000);
            answer(exchange, ticket);
        });
        server.createContext("/dasc-sso/expireCheck", exchange -> answer(exchange,
                Arrays.stream(form(exchange, "tickets").replaceAll("[\\[\\]\"]", "").split(","))
                        .filter(ticket -> !ticket.isEmpty() && liveUntil.getOrDefault(ticket, 0L) < System.currentTimeMillis())
                        .map(ticket -> '"' + ticket + '"').collect(Collectors.joining(",", "[", "]"))));
        server.createContext("/dasc-sso/forceLogout", exchange -> {
            Long until = liveUntil.remove(form(exchange, "ticket"));
            answer(exchange, until != null && until >= System.currentTimeMillis()
                    ? "{\"status\":\"success\",\"message\":\"用户已被强制注销\"}"
                    : "{\"status\":\"fail\",\"message\":\"用户已注销或已超期自动注销\"}");
        });
        server.start();
        return server;
    }

    static String form(HttpExchange exchange, String name) throws IOException {
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), UTF_8);
            }
        }
        return "";
    }

    static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}

/*
 * Stand-in for the SDK's server, which can't be had here: a small HTTP server on 127.0.0.1 that
 * keeps point accounts per offercode and user key, records CPI reports and the last point request,
 * and routes the code's https host to itself for this JVM. Nothing leaves this machine.
 */
package net.torleza.sdk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ServerStandIn {
    public static final String HOST = "api.torleza.net";
    public static final String UNKNOWN_ACCOUNT = "2001";
    public static final String TOO_FEW_POINTS = "2002";
    // The routing is set once per JVM and reads the port of the stand-in started last.
    static final String PORT_PROPERTY = "torleza.standin.port";

    final HttpServer server;
    final Map<String, Integer> accounts = new ConcurrentHashMap<>();
    public final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();
    public volatile Map<String, String> lastPointRequest;

    public ServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/point/userpoint_check.php", exchange -> answer(exchange, check(lastPointRequest = form(exchange))));
        server.createContext("/point/userpoint_use.php", exchange -> answer(exchange, use(lastPointRequest = form(exchange))));
        server.createContext("/v1/return_result.php", exchange -> {
            reports.add(form(exchange));
            answer(exchange, "1000");
        });
        server.start();
        System.setProperty(PORT_PROPERTY, String.valueOf(server.getAddress().getPort()));
        routeHostHere();
    }

    public void stop() {
        server.stop(0);
    }

    /** Credits points, as the offer server does after a completed offer. */
    public void credit(String offerCode, String userKey, int points) {
        accounts.merge(offerCode + "/" + userKey, points, Integer::sum);
    }

    public Integer points(String offerCode, String userKey) {
        return accounts.get(offerCode + "/" + userKey);
    }

    String check(Map<String, String> form) {
        Integer points = points(form.get("offercode"), form.get("rewardkey"));
        return points == null ? UNKNOWN_ACCOUNT : "1000|" + points;
    }

    synchronized String use(Map<String, String> form) {
        String key = form.get("offercode") + "/" + form.get("rewardkey");
        Integer points = accounts.get(key);
        if (points == null) {
            return UNKNOWN_ACCOUNT;
        }
        int total = Integer.parseInt(form.get("purchasepoint")) * Integer.parseInt(form.get("purchasecnt"));
        if (points < total) {
            return TOO_FEW_POINTS;
        }
        accounts.put(key, points - total);
        return "1000|" + (points - total);
    }

    static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static void routeHostHere() {
        try {
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    if (!url.getHost().equals(HOST)) {
                        throw new IOException("no outside host: " + url);
                    }
                    return new URL("http", "127.0.0.1", Integer.parseInt(System.getProperty(PORT_PROPERTY)), url.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // set by an earlier stand-in in this JVM; it reads the port property
        }
    }
}

/*
 * Stand-in for the two outside services the game reaches, on 127.0.0.1: the ad service (GET /ad
 * serves an ad image and counts the ads served) and the game's high-score server (GET /hs keeps
 * nicknames and scores per tag in memory, checks each submitted hash with the game's formula and
 * answers the table, best first, as plain text). Run: java stubs/StubServer.java [port]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class StubServer {
    public static int adsServed;
    private static final Map<String, List<Object[]>> tables = new HashMap<>();

    public static HttpServer start(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/ad", StubServer::ad);
        server.createContext("/hs", StubServer::highScores);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8642);
    }

    // Each ad is a plain image of another colour.
    private static synchronized void ad(HttpExchange exchange) throws java.io.IOException {
        adsServed++;
        BufferedImage image = new BufferedImage(200, 40, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 40; y++) {
                image.setRGB(x, y, 0x203040 + adsServed * 0x302010);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        answer(exchange, png.toByteArray());
    }

    private static synchronized void highScores(HttpExchange exchange) throws java.io.IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        String nick = query.getOrDefault("nick", "");
        String score = query.getOrDefault("score", "");
        List<Object[]> table = tables.computeIfAbsent(query.getOrDefault("tag", ""), tag -> new ArrayList<>());
        if (score.length() > 0) {
            if (!query.getOrDefault("hash", "").equals("" + hash("x9x9H2" + score + nick))) {
                answer(exchange, "Score refused: it does not match its hash.".getBytes("UTF-8"));
                return;
            }
            table.add(new Object[] { nick, Long.parseLong(score) });
            table.sort((a, b) -> Long.compare((Long) b[1], (Long) a[1]));
        }
        StringBuilder text = new StringBuilder("High scores\n");
        for (int i = 0; i < table.size(); i++) {
            text.append(i + 1).append(". ").append(table.get(i)[0]).append("  ").append(table.get(i)[1]).append('\n');
        }
        answer(exchange, text.toString().getBytes("UTF-8"));
    }

    // The game's tamper-check hash: hash * 65599 + char over the string, sign bit cleared.
    private static long hash(String input) {
        int hash = 0;
        for (int i = 0; i < input.length(); i++) {
            hash = input.charAt(i) + (hash << 6) + (hash << 16) - hash;
        }
        return hash & 0x7FFFFFFF;
    }

    private static void answer(HttpExchange exchange, byte[] body) throws java.io.IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

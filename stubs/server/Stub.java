/*
 * Stand-in for the three servers the app calls, which can't be had here: the results server
 * (results.obnenix.net: configuration, pages, search, push subscriptions), the team service
 * (results.fieldday.example: My team info) and the app service (results.sports-app.example:
 * install and push channel registration). One HTTPS server on 127.0.0.1:443 answers all three by
 * the Host header, from the small data set in data/, and logs each request to standard output and
 * to target/requests.log. Run: java Stub.java KEYSTORE PASSWORD (start.sh does it).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Stub {
    static final String CUP = "17";
    static final String RESULTS = "https://results.obnenix.net";
    static final Path DATA = Path.of("data");
    static final Path LOG = Path.of("target", "requests.log");

    /** id, code, name */
    static final List<String[]> teams = new ArrayList<>();
    /** push address -> subscribed requests */
    static final Map<String, Set<String>> subscriptions = new LinkedHashMap<>();

    static final Map<String, String[]> words = Map.of(
            "results", new String[] {"Results", "Resultat"},
            "match", new String[] {"Match", "Match"},
            "teams", new String[] {"All teams", "Alla lag"},
            "search", new String[] {"Search", "Sök"},
            "favorites", new String[] {"Favourites", "Favoriter"},
            "news", new String[] {"News", "Nyheter"},
            "login", new String[] {"Login", "Inloggning"},
            "matches", new String[] {"Matches", "Matcher"},
            "table", new String[] {"Table", "Tabell"});

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(DATA.resolve("teams.csv"))) {
            if (!line.isBlank()) teams.add(line.split(",", 3));
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, args[1].toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, args[1].toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", Stub::handle);
        server.start();
        System.out.println("Stand-in servers listening on https://127.0.0.1:443");
    }

    static void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String appToken = exchange.getRequestHeaders().getFirst("X-ObneNix-AppToken");
        String line = method + " " + host + exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body)
                + (appToken == null ? "" : " (app token " + appToken + ")");
        System.out.println(line);
        synchronized (Stub.class) {
            Files.createDirectories(LOG.getParent());
            Files.writeString(LOG, line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        try {
            switch (host) {
                case "results.obnenix.net": results(exchange, path, query); break;
                case "results.fieldday.example": teamService(exchange, path, query); break;
                case "results.sports-app.example": appService(exchange, method, path, body); break;
                default: send(exchange, 404, "text/plain", "unknown host " + host);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    static void results(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        Matcher m;
        if (path.equals("/" + CUP + ",service/mobile.GetAppDataService")) {
            String xml = Files.readString(DATA.resolve("config.xml")).replaceAll(">\\s+<", "><");
            send(exchange, 200, "text/xml; charset=UTF-8", xml);
        } else if ((m = Pattern.compile("/service," + CUP + ",(\\d+),(\\w+)/(Subscribe|Unsubscribe)Service").matcher(path)).matches()) {
            String address = query.get("address");
            String request = query.get("request");
            synchronized (subscriptions) {
                if (m.group(3).equals("Subscribe")) {
                    subscriptions.computeIfAbsent(address, a -> new LinkedHashSet<>()).add(request);
                } else if (subscriptions.containsKey(address)) {
                    subscriptions.get(address).remove(request);
                }
                send(exchange, 200, "text/plain", "OK " + subscriptions.getOrDefault(address, Set.of()));
            }
        } else if (path.startsWith("/images/") && path.endsWith(".png")) {
            BufferedImage image = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(0x1E5AA8));
            g.fillRect(0, 0, 64, 32);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            send(exchange, 200, "image/png", png.toByteArray());
        } else if ((m = Pattern.compile("/" + CUP + ",(\\w+),inapp,(\\d+)/(.+?)(?:\\.html)?").matcher(path)).matches()) {
            String html = page(m.group(1), m.group(2), m.group(3), query);
            if (html == null) {
                send(exchange, 404, "text/html", "<html><title>Not found</title></html>");
            } else {
                send(exchange, 200, "text/html; charset=UTF-8", html);
            }
        } else {
            send(exchange, 404, "text/plain", "not found");
        }
    }

    /** A page of the results server, in the given language and edition, or null if there is none. */
    static String page(String lang, String edition, String path, Map<String, String> query) {
        int l = lang.equals("sv") ? 1 : 0;
        String base = RESULTS + "/" + CUP + "," + lang + ",inapp," + edition;
        StringBuilder body = new StringBuilder();
        String title;
        Matcher m;
        if (path.equals("results")) {
            title = words.get("results")[l];
            body.append(link(base + "/results/match/1", "Eagles - Falcons"))
                    .append("<a target=\"_new\" href=\"" + RESULTS + "/rules.html?fee=$5\">Rules</a>")
                    .append(link("https://maps.example/?q=Field+1", "Field 1"))
                    .append(link(base + "/media/final.mp4", "The final"))
                    .append(link(base + "/docs/schedule.pdf", "Schedule"))
                    .append(link("intent://match/1#Intent;scheme=cupmanagerlive;package=com.obnenix.live;end", "Live"))
                    .append(link("cup" + CUP + "://gotoTab/favorites/" + base + "/favorites", "My favourites"));
        } else if ((m = Pattern.compile("results/match/(\\d+)").matcher(path)).matches()) {
            title = words.get("match")[l] + " " + m.group(1);
            body.append("<script>var appShareLink = \"" + base + "/results/match/" + m.group(1) + "\";</script>")
                    .append("<p>Eagles 2 - 1 Falcons</p>");
        } else if (path.equals("teams") || path.equals("teams/search")) {
            String q = query.getOrDefault("q", "").toLowerCase();
            title = words.get(path.equals("teams") ? "teams" : "search")[l] + (q.isEmpty() ? "" : ": " + q);
            for (String[] team : teams) {
                if (team[2].toLowerCase().contains(q)) {
                    String params = "/?method=%s&name=" + URLEncoder.encode(team[2], StandardCharsets.UTF_8);
                    body.append("<p>" + team[2] + " ")
                            .append(link("cup" + CUP + "://favorite/team/" + team[0] + String.format(params, "put"), "Favourite"))
                            .append(link("cup" + CUP + "://favorite/team/" + team[0] + String.format(params, "delete"), "Unfavourite"))
                            .append(link("cup" + CUP + "://subscription/team/" + team[0] + String.format(params, "put"), "Follow"))
                            .append(link("cup" + CUP + "://subscription/team/" + team[0] + String.format(params, "delete"), "Unfollow"))
                            .append("</p>");
                }
            }
        } else if (path.equals("favorites") || path.equals("news")) {
            title = words.get(path)[l];
            body.append("<p>" + title + " " + edition + "</p>");
        } else if (path.equals("myteam/login")) {
            title = words.get("login")[l];
            String state = "{teamcodes: [\"" + teams.get(0)[1] + "\",\"" + teams.get(2)[1] + "\"], sessionId: 7}";
            body.append(link("cup" + CUP + "://setMyTeamState/" + URLEncoder.encode(state, StandardCharsets.UTF_8) + "?redirect=true", "Log in"));
        } else if ((m = Pattern.compile("myteam/(matches|table)/?").matcher(path)).matches()) {
            String teamName = "";
            for (String[] team : teams) {
                if (team[0].equals(query.get("teamId")) && team[1].equals(query.get("code"))) teamName = " " + team[2];
            }
            title = words.get(m.group(1))[l] + teamName;
        } else {
            return null;
        }
        return "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
    }

    static String link(String href, String text) {
        return "<a href=\"" + href + "\">" + text + "</a>";
    }

    /** GET /rest,CUP,EDITION,LANG/myteam/getinfo?state={teamcodes: [...], sessionId: N} */
    static void teamService(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        if (!path.matches("/rest," + CUP + ",\\d+,\\w+/myteam/getinfo")) {
            send(exchange, 404, "text/plain", "not found");
            return;
        }
        Matcher codes = Pattern.compile("teamcodes\\s*:\\s*\\[([^\\]]*)\\]").matcher(query.getOrDefault("state", ""));
        List<String> teamCodes = new ArrayList<>();
        if (codes.find()) {
            for (String code : codes.group(1).split(",")) teamCodes.add(code.replaceAll("[\"'\\s]", ""));
        }
        StringBuilder json = new StringBuilder("{\"teams\":[");
        for (String[] team : teams) {
            if (teamCodes.contains(team[1])) {
                if (json.charAt(json.length() - 1) != '[') json.append(',');
                json.append("{\"name\":\"" + team[2] + "\",\"id\":\"" + team[0] + "\",\"code\":\"" + team[1] + "\"}");
            }
        }
        send(exchange, 200, "application/json", json.append("]}").toString());
    }

    /** POST /rest/app/auth/install, PUT /rest/app/push, POST /rest/app/pushReceived, all JSON: the log records them. */
    static void appService(HttpExchange exchange, String method, String path, String body) throws IOException {
        boolean known = (method.equals("POST") && path.equals("/rest/app/auth/install"))
                || (method.equals("PUT") && path.equals("/rest/app/push"))
                || (method.equals("POST") && path.equals("/rest/app/pushReceived"));
        if (known && body.startsWith("{")) {
            send(exchange, 200, "application/json", "{\"ok\":true}");
        } else {
            send(exchange, known ? 400 : 404, "application/json", "{\"error\":\"" + (known ? "no JSON body" : "not found") + "\"}");
        }
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        send(exchange, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

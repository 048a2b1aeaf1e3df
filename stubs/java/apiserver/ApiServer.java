/*
 * Stand-in for the app's API server, which can't be had here: a small HTTP server on the JDK's
 * com.sun.net.httpserver, started by the tests and by the start command on a free port of this
 * machine. The app reaches it through its "server_baseurl" setting. It serves the static files of
 * a data folder (stubs/data) with the server header that the app checks, ETag and Last-Modified
 * taken from the file, 304 for a matching If-None-Match or If-Modified-Since, and a copy
 * localized for the locale or language asked where the data folder has one. It gives a first
 * start its anonymous account and keeps the usage events that the app sends, deflated, so that
 * a test reads back what was sent. It answers the user's state (users/state.json) and each
 * section's feed (feeds/<section id, its other characters as _>.json) a page at a time, the data's
 * "$BASE/" standing for its own address; a section it has no feed for is not found. It signs in the
 * accounts of users/logins.json, and keeps the user's actions (v1/social/<action>) so that a test
 * reads back what it received: a follow or unfollow edits the sections of users/state.json, a flip
 * adds the link, or an uploaded image that it then serves, to the magazine's feed; a flip into a
 * magazine that the user state lacks is not found. It keeps each user's accounts, first those of
 * users/state.json: a service's sign-in adds accounts/<service>.json, a sign-out drops it, and a
 * logout gives a new anonymous account. It answers a service's section lists (GET
 * v1/social/<page key>, from social/<page key, its other characters as _>.json) and TV eligibility
 * from the thanks account's subscription status. It answers the people of a service that the user
 * may follow (people/<service>.json): the suggestions a page at a time, or those whose e-mail
 * address is among the ones a lookup posts.
 * In place of the ad server, it answers the ads of a
 * placement (v1/flint/ads?placement=, from ads/<placement>.json).
 * from the thanks account's subscription status. As the ad server's replacement it answers a
 * section's ads (ads/<section id, its other characters as _>.json, else none) and keeps the reports
 * of ads that failed to load; it answers the items related to an item (related/<item id, its other
 * characters as _>.json) and keeps the items marked read.
 */
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.InflaterInputStream;

public class ApiServer {
    private static final String STATIC = "/v1/static/";
    private static final String PAGE_SIZE = "5";
    private static final String SOCIAL = "/v1/social/";
    private static final Set<String> ACTIONS = Set.of("follow", "unfollow", "flip", "share", "like", "unlike", "markUnread", "mute", "report");

    private final File dataDir;
    private final HttpServer server;
    private final AtomicInteger lastUid = new AtomicInteger(1000);
    private final Map<String, JsonArray> accounts = new HashMap<>();
    private final List<String> usage = Collections.synchronizedList(new ArrayList<>());
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());

    /** Starts serving the data folder on a free port of the loopback interface. */
    public ApiServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(STATIC, this::staticFile);
        server.createContext("/v1/users/anonymous", exchange ->
                send(exchange, 200, ("{\"uid\":\"" + lastUid.incrementAndGet() + "\",\"anonymous\":true}").getBytes(StandardCharsets.UTF_8)));
        server.createContext("/v1/usage", this::usage);
        server.createContext("/v1/users/", this::user);
        server.createContext("/v1/sections/feed", this::feed);
        server.createContext("/v1/users/login", this::login);
        server.createContext(SOCIAL, this::social);
        server.createContext(SOCIAL + "suggestedUsers", this::people);
        server.createContext(SOCIAL + "lookupUsersByEmail", this::people);
        server.createContext("/v1/flint/ads", exchange -> sendJson(exchange,
                new File(dataDir, "ads/" + query(exchange.getRequestURI()).getOrDefault("placement", "").replaceAll("[^A-Za-z0-9]", "_") + ".json")));
        server.createContext(SOCIAL + "markRead", this::record);
        server.createContext("/v1/ads", this::ads);
        server.createContext("/v1/ads/report", this::record);
        server.createContext("/v1/items/related", this::related);
        server.start();
    }

    /** The value for the app's "server_baseurl" setting. */
    public String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    /** The usage uploads received so far, inflated, oldest first. */
    public List<String> usage() {
        synchronized (usage) {
            return new ArrayList<>(usage);
        }
    }

    /** The user's actions received so far, oldest first, each as "action form-body". */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void staticFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(STATIC.length());
        Map<String, String> query = query(exchange.getRequestURI());
        File file = localized(name, query.get("locale"), query.get("lang"));
        Headers headers = exchange.getResponseHeaders();
        headers.set("X-Flipboard-Server", "api-server-stand-in");
        if (file == null) {
            send(exchange, 404, new byte[0]);
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        String etag = "\"" + sha1(body) + "\"";
        long modifiedSeconds = file.lastModified() / 1000;
        headers.set("ETag", etag);
        headers.set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
                Instant.ofEpochSecond(modifiedSeconds).atZone(ZoneOffset.UTC)));

        Headers request = exchange.getRequestHeaders();
        String ifNoneMatch = request.getFirst("If-None-Match");
        String ifModifiedSince = request.getFirst("If-Modified-Since");
        boolean unchanged = ifNoneMatch != null ? ifNoneMatch.equals(etag)
                : ifModifiedSince != null && ZonedDateTime.parse(ifModifiedSince, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond() >= modifiedSeconds;
        if (unchanged) {
            exchange.sendResponseHeaders(304, -1);
            exchange.close();
        } else {
            send(exchange, 200, body);
        }
    }

    private void usage(HttpExchange exchange) throws IOException {
        boolean deflated = "deflate".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"));
        byte[] body = (deflated ? new InflaterInputStream(exchange.getRequestBody()) : exchange.getRequestBody()).readAllBytes();
        usage.add(new String(body, StandardCharsets.UTF_8));
        send(exchange, 200, "{\"success\":true}".getBytes(StandardCharsets.UTF_8));
    }

    /** A page of a section's feed: PAGE_SIZE items (or "limit") from the index that "pageKey" gives. */
    private void feed(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI());
        File file = new File(dataDir, "feeds/" + query.getOrDefault("section", "").replaceAll("[^A-Za-z0-9]", "_") + ".json");
        if (!file.isFile()) {
            send(exchange, 404, new byte[0]);
            return;
        }
        JsonObject feed = JsonParser.parseString(data(file)).getAsJsonObject();
        JsonArray items = feed.getAsJsonArray("items");
        int start;
        try {
            start = Integer.parseInt(query.getOrDefault("pageKey", "0"));
        } catch (NumberFormatException e) {
            send(exchange, 400, new byte[0]);
            return;
        }
        int end = Math.min(items.size(), start + Integer.parseInt(query.getOrDefault("limit", PAGE_SIZE)));
        JsonArray page = new JsonArray();
        for (int i = start; i < end; i++) {
            page.add(items.get(i));
        }
        feed.add("items", page);
        if (end < items.size()) {
            feed.addProperty("pageKey", String.valueOf(end));
        }
        send(exchange, 200, feed.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Signs in the account of users/logins.json that the email and password name. */
    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        for (JsonElement element : JsonParser.parseString(data(new File(dataDir, "users/logins.json"))).getAsJsonArray()) {
            JsonObject login = element.getAsJsonObject();
            if (login.get("email").getAsString().equals(form.get("email")) && login.get("password").getAsString().equals(form.get("password"))) {
                send(exchange, 200, ("{\"uid\":\"" + login.get("uid").getAsString() + "\",\"anonymous\":false}").getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        send(exchange, 401, new byte[0]);
    }

    private synchronized void social(HttpExchange exchange) throws IOException {
        if (exchange.getRequestMethod().equals("GET")) {
            sectionList(exchange);
            return;
        }
        String action = exchange.getRequestURI().getPath().substring(SOCIAL.length());
        Map<String, String> form = form(exchange);
        if (!ACTIONS.contains(action)) {
            send(exchange, 404, new byte[0]);
            return;
        }
        File stateFile = new File(dataDir, "users/state.json");
        JsonObject state = JsonParser.parseString(Files.readString(stateFile.toPath())).getAsJsonObject();
        JsonObject data = state.getAsJsonObject("data");
        if (action.endsWith("follow")) {
            JsonArray sections = new JsonArray();
            for (JsonElement section : data.getAsJsonArray("tocSections")) {
                if (!section.getAsJsonObject().get("remoteid").getAsString().equals(form.get("section"))) {
                    sections.add(section);
                }
            }
            if (action.equals("follow")) {
                JsonObject section = new JsonObject();
                section.addProperty("remoteid", form.get("section"));
                section.addProperty("title", form.get("title"));
                sections.add(section);
            }
            data.add("tocSections", sections);
            Files.writeString(stateFile.toPath(), state.toString());
        } else if (action.equals("flip")) {
            String magazine = form.getOrDefault("magazine", "");
            boolean known = false;
            for (JsonElement element : data.has("magazines") ? data.getAsJsonArray("magazines") : new JsonArray()) {
                known |= element.getAsJsonObject().get("remoteid").getAsString().equals(magazine);
            }
            if (!known) {
                send(exchange, 404, new byte[0]);
                return;
            }
            JsonObject item = new JsonObject();
            item.addProperty("id", "flip-" + (received.size() + 1));
            item.addProperty("type", form.getOrDefault("type", "post"));
            item.addProperty("sourceURL", form.get("url"));
            item.addProperty("description", form.get("caption"));
            if (form.containsKey("image")) {
                byte[] image = Base64.getDecoder().decode(form.get("image"));
                String url = form.getOrDefault("url", "");
                String name = "uploads/" + sha1(image) + (url.matches(".*\\.\\w+") ? url.substring(url.lastIndexOf('.')) : "");
                Files.createDirectories(new File(dataDir, "static/uploads").toPath());
                Files.write(new File(dataDir, "static/" + name).toPath(), image);
                item.addProperty("sourceURL", "$BASE/v1/static/" + name);
            }
            File feedFile = new File(dataDir, "feeds/" + magazine.replaceAll("[^A-Za-z0-9]", "_") + ".json");
            JsonObject feed = feedFile.isFile() ? JsonParser.parseString(Files.readString(feedFile.toPath())).getAsJsonObject() : new JsonObject();
            JsonArray items = feed.has("items") ? feed.getAsJsonArray("items") : new JsonArray();
            items.add(item);
            feed.add("items", items);
            Files.writeString(feedFile.toPath(), feed.toString());
        }
        received.add(action + " " + form);
        send(exchange, 200, "{\"success\":true}".getBytes(StandardCharsets.UTF_8));
    }

    /** The fields of a form-encoded request body. */
    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        return query(URI.create("?" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
    }

    /** v1/users/{uid}/state, .../logout, .../services/{service}/connect and .../disconnect, v1/users/tv/eligibility. */
    private void user(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring("/v1/users/".length()).split("/");
        if (path.length == 2 && path[0].equals("tv") && path[1].equals("eligibility")) {
            String status = null;
            for (JsonElement account : accountsOf(query(exchange.getRequestURI()).getOrDefault("userid", ""))) {
                if (account.getAsJsonObject().get("service").getAsString().equals("thanks")) {
                    status = account.getAsJsonObject().get("subscriptionStatus").getAsString();
                }
            }
            send(exchange, 200, ("{\"eligibility\":" + "all".equals(status) + "}").getBytes(StandardCharsets.UTF_8));
            return;
        }
        String uid = path[0];
        String action = path.length > 1 ? path[path.length - 1] : "";
        synchronized (accounts) {
            JsonArray userAccounts = accountsOf(uid);
            switch (action) {
                case "state":
                    JsonObject state = JsonParser.parseString(data(new File(dataDir, "users/state.json"))).getAsJsonObject();
                    state.getAsJsonObject("data").add("accounts", userAccounts);
                    send(exchange, 200, state.toString().getBytes(StandardCharsets.UTF_8));
                    return;
                case "connect":
                    String service = path[2];
                    File file = new File(dataDir, "accounts/" + service + ".json");
                    if (!file.isFile()) {
                        send(exchange, 404, new byte[0]);
                        return;
                    }
                    disconnect(userAccounts, service);
                    JsonObject account = JsonParser.parseString(data(file)).getAsJsonObject();
                    userAccounts.add(account);
                    send(exchange, 200, account.toString().getBytes(StandardCharsets.UTF_8));
                    return;
                case "disconnect":
                    send(exchange, disconnect(userAccounts, path[2]) ? 200 : 404, "{\"success\":true}".getBytes(StandardCharsets.UTF_8));
                    return;
                case "logout":
                    send(exchange, 200, ("{\"uid\":\"" + lastUid.incrementAndGet() + "\",\"anonymous\":true}").getBytes(StandardCharsets.UTF_8));
                    return;
                default:
                    send(exchange, 404, new byte[0]);
            }
        }
    }

    private JsonArray accountsOf(String uid) throws IOException {
        synchronized (accounts) {
            if (!accounts.containsKey(uid)) {
                JsonObject data = JsonParser.parseString(data(new File(dataDir, "users/state.json"))).getAsJsonObject().getAsJsonObject("data");
                accounts.put(uid, data.has("accounts") ? data.getAsJsonArray("accounts") : new JsonArray());
            }
            return accounts.get(uid);
        }
    }

    private static boolean disconnect(JsonArray accounts, String service) {
        for (int i = 0; i < accounts.size(); i++) {
            if (accounts.get(i).getAsJsonObject().get("service").getAsString().equals(service)) {
                accounts.remove(i);
                return true;
            }
        }
        return false;
    }

    /** A page of a service's section lists, named by its page key: v1/social/getMyLists?service=twitter. */
    private void sectionList(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String pageKey = uri.getPath().substring("/v1/social/".length()) + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery().replaceAll("&?userid=[^&]*", ""));
        sendJson(exchange, new File(dataDir, "social/" + pageKey.replaceAll("[^A-Za-z0-9]", "_") + ".json"));
    }

    private void sendJson(HttpExchange exchange, File file) throws IOException {
        if (file.isFile()) {
            send(exchange, 200, data(file).getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    /** A data file's text, with this server's address in place of "$BASE/". */
    private String data(File file) throws IOException {
        return Files.readString(file.toPath()).replace("$BASE/", baseUrl());
    }

    /** static/<locale>/<name>, else static/<language>/<name>, else static/<name>. */
    private File localized(String name, String... folders) {
        for (String folder : folders) {
            File file = new File(dataDir, "static/" + folder + "/" + name);
            if (folder != null && !folder.isEmpty() && file.isFile()) {
                return file;
            }
        }
        File file = new File(dataDir, "static/" + name);
        return file.isFile() ? file : null;
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> query = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * v1/social/suggestedUsers: a page of the people of people/<service>.json (flipboard's when none
     * is named); v1/social/lookupUsersByEmail: those of them whose e-mail is among the posted
     * "emails", comma-separated, all at once.
     */
    private void people(HttpExchange exchange) throws IOException {
        boolean lookup = exchange.getRequestURI().getPath().endsWith("lookupUsersByEmail");
        Map<String, String> params = lookup ? form(exchange) : query(exchange.getRequestURI());
        File file = new File(dataDir, "people/" + params.getOrDefault("service", "flipboard") + ".json");
        if (!file.isFile()) {
            send(exchange, 404, new byte[0]);
            return;
        }
        JsonArray people = JsonParser.parseString(data(file)).getAsJsonObject().getAsJsonArray("items");
        JsonObject answer = new JsonObject();
        JsonArray items = new JsonArray();
        if (lookup) {
            List<String> emails = List.of(params.getOrDefault("emails", "").split(","));
            for (JsonElement person : people) {
                if (person.getAsJsonObject().has("email") && emails.contains(person.getAsJsonObject().get("email").getAsString())) {
                    items.add(person);
                }
            }
        } else {
            int start = Integer.parseInt(params.getOrDefault("pageKey", "0"));
            int end = Math.min(people.size(), start + Integer.parseInt(PAGE_SIZE));
            for (int i = start; i < end; i++) {
                items.add(people.get(i));
            }
            if (end < people.size()) {
                answer.addProperty("pageKey", String.valueOf(end));
            }
        }
        answer.add("items", items);
        send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String sha1(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Keeps a report that is answered with success alone: items read, an ad that failed to load. */
    private void record(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        received.add(path.substring(path.lastIndexOf('/') + 1) + " " + form(exchange));
        send(exchange, 200, "{\"success\":true}".getBytes(StandardCharsets.UTF_8));
    }

    /** The ads for the items of the section that "section" names. */
    private void ads(HttpExchange exchange) throws IOException {
        File file = new File(dataDir, "ads/" + query(exchange.getRequestURI()).getOrDefault("section", "").replaceAll("[^A-Za-z0-9]", "_") + ".json");
        send(exchange, 200, (file.isFile() ? data(file) : "{\"ads\":[]}").getBytes(StandardCharsets.UTF_8));
    }

    /** The items related to the item that "item" names, under a title; an item without them is not found. */
    private void related(HttpExchange exchange) throws IOException {
        File file = new File(dataDir, "related/" + query(exchange.getRequestURI()).getOrDefault("item", "").replaceAll("[^A-Za-z0-9]", "_") + ".json");
        send(exchange, file.isFile() ? 200 : 404, file.isFile() ? data(file).getBytes(StandardCharsets.UTF_8) : new byte[0]);
    }
}

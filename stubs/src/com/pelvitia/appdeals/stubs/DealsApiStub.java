/*
 * Stand-in for the deals API server, which can't be had here. It listens on loopback and serves
 * {api}/list and {api}/updates from a data file of its own (stubs/deals.json, or the file that the
 * system property appdeals.stub.data names), doing the filtering, keyword match, ordering and
 * paging for real. Every icon URL is answered with one plain image, stubs/icon.png.
 */
package com.pelvitia.appdeals.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DealsApiStub {

    private static final String BASE = "/appdeals/api";

    private final List<JSONObject> items = new ArrayList<>();
    private final byte[] icon;
    private final HttpServer server;

    public DealsApiStub(File data) throws IOException, JSONException {
        JSONArray array = new JSONArray(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
        for (int i = 0; i < array.length(); i++) {
            items.add(array.getJSONObject(i));
        }
        icon = Files.readAllBytes(new File(data.getAbsoluteFile().getParentFile(), "icon.png").toPath());

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(BASE + "/list", exchange -> answer(exchange, this::list));
        server.createContext(BASE + "/updates", exchange -> answer(exchange, this::updates));
        server.createContext("/icon/", exchange -> send(exchange, 200, "image/png", icon));
        server.start();
    }

    /**
     * Starts the stand-in on a free loopback port and points the app's appdeals.api setting at it.
     */
    public static DealsApiStub start() throws IOException, JSONException {
        DealsApiStub stub = new DealsApiStub(new File(System.getProperty("appdeals.stub.data", "stubs/deals.json")));
        System.setProperty("appdeals.api", stub.url());
        return stub;
    }

    public String url() {
        return host() + BASE;
    }

    private String host() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private interface Answer {
        JSONObject of(Map<String, String> query) throws JSONException;
    }

    private void answer(HttpExchange exchange, Answer answer) throws IOException {
        try {
            byte[] body = answer.of(query(exchange)).toString().getBytes(StandardCharsets.UTF_8);
            send(exchange, 200, "application/json; charset=utf-8", body);
        } catch (JSONException | RuntimeException e) {
            send(exchange, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(name, URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    /** {"total": T, "items": [...]}: the page at offset and count of the matching items, in order. */
    private JSONObject list(Map<String, String> query) throws JSONException {
        List<JSONObject> matching = matching(query);
        matching.sort(order(query.getOrDefault("order", "0")));
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        int count = Integer.parseInt(query.getOrDefault("count", "20"));

        JSONArray page = new JSONArray();
        for (int i = offset; i < Math.min(matching.size(), offset + count); i++) {
            JSONObject item = new JSONObject(matching.get(i).toString());
            item.remove("category");
            item.put("icon", host() + "/icon/" + item.getInt("id") + ".png");
            page.put(item);
        }
        return new JSONObject().put("total", matching.size()).put("items", page);
    }

    /** {"count": n, "title": "...", "last": M}: the matching items newer than id "last". */
    private JSONObject updates(Map<String, String> query) throws JSONException {
        int last = Integer.parseInt(query.getOrDefault("last", "0"));
        List<String> titles = new ArrayList<>();
        for (JSONObject item : matching(query)) {
            if (item.getInt("id") > last) {
                titles.add(item.getString("title"));
            }
        }
        int newest = 0;
        for (JSONObject item : items) {
            newest = Math.max(newest, item.getInt("id"));
        }
        return new JSONObject().put("count", titles.size()).put("title", String.join(", ", titles)).put("last", newest);
    }

    private List<JSONObject> matching(Map<String, String> query) throws JSONException {
        boolean ads = "1".equals(query.get("ads"));
        boolean freeOnly = "1".equals(query.get("freeOnly"));
        double downloads = Double.parseDouble(query.getOrDefault("downloads", "0"));
        double rating = Double.parseDouble(query.getOrDefault("rating", "0"));
        String keyword = query.getOrDefault("keyword", "").toLowerCase(Locale.ROOT);
        String categories = query.getOrDefault("categories", "");
        List<String> wanted = Arrays.asList(categories.split(","));

        List<JSONObject> matching = new ArrayList<>();
        for (JSONObject item : items) {
            if ((item.getInt("ad") == 1 && !ads)
                    || (freeOnly && item.getDouble("current") != 0)
                    || item.getDouble("downloads") < downloads
                    || item.getDouble("rating") < rating
                    || (!categories.isEmpty() && !wanted.contains(item.getString("category")))
                    || !(item.getString("title") + " " + item.getString("description")).toLowerCase(Locale.ROOT).contains(keyword)) {
                continue;
            }
            matching.add(item);
        }
        return matching;
    }

    /** The order codes of AppDealsDb's sort_list; newest first breaks ties. */
    private static Comparator<JSONObject> order(String code) {
        Comparator<JSONObject> newest = Comparator.comparingInt((JSONObject item) -> item.optInt("id")).reversed();
        switch (code) {
            case "1":
                return Comparator.comparingDouble((JSONObject item) -> -item.optDouble("price")).thenComparing(newest);
            case "2":
                return Comparator.comparingDouble((JSONObject item) -> item.optDouble("current")).thenComparing(newest);
            case "3":
                return Comparator.comparingInt((JSONObject item) -> -item.optInt("downloads")).thenComparing(newest);
            case "4":
                return Comparator.comparingDouble((JSONObject item) -> -item.optDouble("rating")).thenComparing(newest);
            case "5":
                return Comparator.comparing((JSONObject item) -> item.optString("title")).thenComparing(newest);
            default:
                return newest;
        }
    }
}

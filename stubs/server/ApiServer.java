/*
 * Serves a fixed JSON track catalogue over HTTP on loopback. The constructor loads the catalogue;
 * start() binds a free port and records baseUrl, and toJson builds every stream_url from it. Each
 * request goes through respond, which routes it by path to a handler that filters, sorts and pages
 * the catalogue and writes back JSON, a WAV or XML. Any IllegalArgumentException a handler throws,
 * including NumberFormatException from a bad number, becomes a 400 response.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import media.WavFiles;

/**
 * Stands in for the SoundCloud-style web API (search, charts, track streams) and the
 * search-suggestion service, which cannot be reached here. Serves on loopback, on a free port,
 * answers computed from the request and the track catalogue (a JSON file):
 * <ul>
 * <li>GET /tracks?q=&offset=&limit= : JSON array of the tracks whose title or artist hold every
 * word of q</li>
 * <li>GET /charts?kind=top|trending&genre=soundcloud:genres:KEYWORD&offset=&limit= :
 * {"collection":[{"track":{...},"score":n}]}, the genre's tracks ("all-music": every genre) by
 * play count (top) or newest first (trending)</li>
 * <li>GET /tracks/ID/stream : a generated WAV of the track's duration</li>
 * <li>GET /complete/search?q= : the suggestion service's toolbar XML, catalogue titles and
 * artists that start with q</li>
 * </ul>
 * A missing or bad parameter gives 400, anything else 404.
 */
public class ApiServer {

    private static final Pattern STREAM = Pattern.compile("/tracks/(\\d+)/stream");
    private static final String GENRE_PREFIX = "soundcloud:genres:";
    private static final int DEFAULT_LIMIT = 50;
    private static final int MAX_SUGGESTIONS = 10;

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final List<Track> tracks;
    private HttpServer server;
    private String baseUrl;

    public ApiServer(File catalogue) throws IOException {
        try (Reader reader = new InputStreamReader(new FileInputStream(catalogue), StandardCharsets.UTF_8)) {
            tracks = gson.fromJson(reader, new TypeToken<List<Track>>() {
            }.getType());
        }
    }

    /** Starts serving and returns the base URL, "http://127.0.0.1:PORT". */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    respond(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        return baseUrl;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void respond(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
        Matcher stream = STREAM.matcher(path);
        try {
            if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 404, "text/plain", "Not found");
            } else if (path.equals("/tracks")) {
                search(exchange, params);
            } else if (path.equals("/charts")) {
                charts(exchange, params);
            } else if (stream.matches()) {
                stream(exchange, Long.parseLong(stream.group(1)));
            } else if (path.equals("/complete/search")) {
                suggest(exchange, params);
            } else {
                send(exchange, 404, "text/plain", "Not found");
            }
        } catch (IllegalArgumentException e) {
            send(exchange, 400, "text/plain", "Bad request: " + e.getMessage());
        }
    }

    private void search(HttpExchange exchange, Map<String, String> params) throws IOException {
        String q = params.get("q");
        if (q == null) {
            throw new IllegalArgumentException("missing q");
        }
        String[] words = q.toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<Track> found = new ArrayList<>();
        for (Track track : tracks) {
            String text = (track.title + "\n" + track.artist).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : words) {
                all &= text.contains(word);
            }
            if (all) {
                found.add(track);
            }
        }
        JsonArray array = new JsonArray();
        for (Track track : page(found, params)) {
            array.add(toJson(track));
        }
        send(exchange, 200, "application/json; charset=utf-8", gson.toJson(array));
    }

    private void charts(HttpExchange exchange, Map<String, String> params) throws IOException {
        String kind = params.get("kind");
        String genre = params.get("genre");
        Comparator<Track> order;
        if ("top".equals(kind)) {
            order = new Comparator<Track>() {
                @Override
                public int compare(Track a, Track b) {
                    return Long.compare(b.plays, a.plays);
                }
            };
        } else if ("trending".equals(kind)) {
            order = new Comparator<Track>() {
                @Override
                public int compare(Track a, Track b) {
                    return b.added.compareTo(a.added);
                }
            };
        } else {
            throw new IllegalArgumentException("unknown kind " + kind);
        }
        if (genre == null || !genre.startsWith(GENRE_PREFIX)) {
            throw new IllegalArgumentException("unknown genre " + genre);
        }
        String keyword = genre.substring(GENRE_PREFIX.length());
        List<Track> found = new ArrayList<>();
        for (Track track : tracks) {
            if (keyword.equals("all-music") || keyword.equals(track.genre)) {
                found.add(track);
            }
        }
        found.sort(order);
        JsonArray collection = new JsonArray();
        for (Track track : page(found, params)) {
            JsonObject item = new JsonObject();
            item.add("track", toJson(track));
            item.addProperty("score", track.plays);
            collection.add(item);
        }
        JsonObject result = new JsonObject();
        result.add("collection", collection);
        send(exchange, 200, "application/json; charset=utf-8", gson.toJson(result));
    }

    private void stream(HttpExchange exchange, long id) throws IOException {
        for (Track track : tracks) {
            if (track.id == id) {
                File file = File.createTempFile("stream", ".wav");
                try {
                    // Unlike the real service, which streams the uploaded recording, this sends a
                    // generated tone WAV of the track's duration, with the title and artist as
                    // tags and no album.
                    WavFiles.write(file, track.title, track.artist, null, (int) track.duration);
                    send(exchange, 200, "audio/wav", Files.readAllBytes(file.toPath()));
                } finally {
                    file.delete();
                }
                return;
            }
        }
        send(exchange, 404, "text/plain", "No track " + id);
    }

    private void suggest(HttpExchange exchange, Map<String, String> params) throws IOException {
        String q = params.get("q");
        if (q == null) {
            throw new IllegalArgumentException("missing q");
        }
        String prefix = q.trim().toLowerCase(Locale.ROOT);
        Set<String> found = new LinkedHashSet<>();
        for (Track track : tracks) {
            for (String text : new String[] {track.title, track.artist}) {
                if (!prefix.isEmpty() && found.size() < MAX_SUGGESTIONS
                        && text.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                    found.add(text);
                }
            }
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><toplevel>");
        for (String text : found) {
            xml.append("<CompleteSuggestion><suggestion data=\"").append(escapeXml(text))
                    .append("\"/></CompleteSuggestion>");
        }
        xml.append("</toplevel>");
        send(exchange, 200, "text/xml; charset=utf-8", xml.toString());
    }

    private JsonObject toJson(Track track) {
        JsonObject user = new JsonObject();
        user.addProperty("username", track.artist);
        JsonObject json = new JsonObject();
        json.addProperty("id", track.id);
        json.addProperty("title", track.title);
        json.add("user", user);
        json.addProperty("duration", track.duration);
        json.add("artwork_url", JsonNull.INSTANCE);
        json.addProperty("stream_url", baseUrl + "/tracks/" + track.id + "/stream");
        json.addProperty("genre", track.genre);
        return json;
    }

    /** The offset/limit window of the list; a bad number throws IllegalArgumentException. */
    private static <T> List<T> page(List<T> list, Map<String, String> params) {
        int offset = intParam(params, "offset", 0);
        int limit = intParam(params, "limit", DEFAULT_LIMIT);
        if (offset < 0 || limit < 0) {
            throw new IllegalArgumentException("negative offset or limit");
        }
        int from = Math.min(offset, list.size());
        return list.subList(from, (int) Math.min(list.size(), (long) from + limit));
    }

    private static int intParam(Map<String, String> params, String name, int defaultValue) {
        String value = params.get(name);
        return value == null || value.isEmpty() ? defaultValue : Integer.parseInt(value);
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static String escapeXml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    private static void send(HttpExchange exchange, int status, String type, String body)
            throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    /** One catalogue entry; duration in ms, added as "yyyy-MM-dd". */
    private static class Track {
        long id;
        String title;
        String artist;
        String genre;
        long duration;
        long plays;
        String added;
    }
}

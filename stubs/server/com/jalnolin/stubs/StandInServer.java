/*
 * Stand-in for the servers the app talks to, which can't be had here: its backend (the Joy API,
 * Urls.JOY), iHeartRadio's account API (Urls.IHEART) and Spotify's accounts service and Web API
 * (Urls.SPOTIFY_ACCOUNTS, Urls.SPOTIFY_API). One small HTTP server on 127.0.0.1 and a free port;
 * System.setProperty("melody.server", server.url()) points the app at it. Answers are computed
 * from each request, and every request is kept so runs and tests can read it back.
 */
package com.jalnolin.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Answers every request through handle, which records it in received, picks an answer by matching
 * the path against a fixed order of patterns, and writes back the status, content type and body
 * that the chosen method returns as a three-element array. State lives in plain in-memory maps,
 * most of them keyed by the device id from the u parameter, so an iHeart link made through
 * /activate, taught phrases, skip counts and played asks change later answers for that device. Ask
 * ids, recommendation ids, activation-code seeds and Spotify token numbers all draw on the one
 * counter, which is never reset.
 */
public final class StandInServer {

    /** One request as the server received it. */
    public static final class Received {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> form;
        public final Map<String, String> headers;
        public final String body;

        Received(String method, String path, Map<String, String> query, Map<String, String> form,
                 Map<String, String> headers, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.form = form;
            this.headers = headers;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + query + (form.isEmpty() ? "" : " form " + form);
        }
    }

    private static final int HOUR_SKIPS = 6;
    private static final int DAY_SKIPS = 60;
    private static final int TRACKS_PER_PAGE = 6;
    private static final String[] DEFAULT_COMMANDS = {
            "play jazz radio", "play classic rock radio", "play country radio", "play top 40 radio"};
    // bluetooth name, friendly name, voice trigger, voice tip, partner, resume on play, switch delay (s), has tip, not supported
    private static final String[][] DEVICES = {
            {"Trailblazer BT-200", "Trailblazer Speaker", "play_pause", "Press play twice quickly, then speak.", "Trailblazer", "true", "1.5", "true", "false"},
            {"Aurora Headset", "Aurora", "next", "Press the next button, then speak.", "Aurora Audio", "false", "0", "true", "false"},
            {"Car Kit 300", "Car Kit", "seek_forward", "Hold the forward button, then speak.", null, "true", "2", "false", "false"},
            {"Legacy Receiver", "Legacy Receiver", null, null, null, "false", "0", "false", "true"}};
    private static final Pattern VOLUME = Pattern.compile("(?:set )?(?:the )?volume (?:to )?(up|down|\\d+)");

    private final HttpServer http;
    private final List<Received> received = new CopyOnWriteArrayList<>();
    // Joy API state, by device id (u): iHeart links, pending activation codes, taught phrases,
    // asks and what was played; the iHeart side keeps its valid sessions.
    private final Map<String, String> pendingActivations = new HashMap<>();
    private final Map<String, Object[]> iheartLinks = new HashMap<>();
    private final Set<String> iheartSessions = new HashSet<>();
    private final Map<String, String> spotifyLinks = new HashMap<>();
    private final Map<String, Map<String, String>> taught = new HashMap<>();
    private final Map<String, Integer> skipsUsed = new HashMap<>();
    private final Map<String, String> stations = new HashMap<>();
    private final Map<String, String[]> asks = new LinkedHashMap<>();
    private final List<String> played = new ArrayList<>();
    private int counter;

    private StandInServer(HttpServer http) {
        this.http = http;
    }

    public static StandInServer start() {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            StandInServer server = new StandInServer(http);
            http.createContext("/", server::handle);
            http.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server could not start", e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        StandInServer server = start();
        System.out.println(server.url());
        Thread.currentThread().join();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public List<Received> requests() {
        return received;
    }

    /** The latest request whose path contains pathPart, or null. */
    public Received last(String pathPart) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).path.contains(pathPart)) {
                return received.get(i);
            }
        }
        return null;
    }

    public void stop() {
        http.stop(0);
    }

    // ---- dispatch ----

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> query = decode(ex.getRequestURI().getRawQuery());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> form = type != null && type.startsWith("application/x-www-form-urlencoded") ? decode(body) : new LinkedHashMap<>();
        Map<String, String> headers = new LinkedHashMap<>();
        ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0)));
        Received r = new Received(ex.getRequestMethod(), path, query, form, headers, body);
        received.add(r);
        String u = query.getOrDefault("u", "");
        Matcher m;
        Object[] answer;
        if ((m = Pattern.compile("/([^/]+)/([^/]+)/logout").matcher(path)).matches()) {
            answer = logout(m.group(1), m.group(2));
        } else if ((m = Pattern.compile("/device/([^/]+)/preferred_name").matcher(path)).matches()) {
            answer = ok(obj("status", "ok", "udid", m.group(1), "preferred_name", query.get("name")));
        } else if (path.equals("/joy/s.json")) {
            answer = ok(search(u, query));
        } else if (path.equals("/joy/t.json")) {
            answer = ok(teach(u, query.get("b"), query.get("a")));
        } else if (path.equals("/joy/at.json")) {
            answer = spotifyUser(query.get("at")) == null ? json(401, obj("error", "invalid access token"))
                    : ok(obj("status", "ok", "user", spotifyLink(u, query.get("at")), "expires_in", query.get("x")));
        } else if (path.equals("/joy/bluetooth_config")) {
            answer = ok(bluetoothConfig(query.get("bn")));
        } else if (path.equals("/joy/devices/bluetooth")) {
            answer = deviceTip(query.get("display"), "true".equals(query.get("image_only")));
        } else if (path.equals("/joy/iheart/auth")) {
            answer = ok(iheartAuth(u));
        } else if ((m = Pattern.compile("/joy/report/([^/]+)/([^/]+)").matcher(path)).matches()) {
            answer = ok(report(u, m.group(2), query));
        } else if ((m = Pattern.compile("/joy/ask/([^/]+)/played").matcher(path)).matches()) {
            answer = askPlayed(m.group(1));
        } else if (path.equals("/joy/recommend")) {
            answer = ok(recommend(u, query));
        } else if ((m = Pattern.compile("/activate/([^/]+)").matcher(path)).matches()) {
            answer = activate(m.group(1));
        } else if (path.equals("/iheart/account/removeLoginToken")) {
            answer = removeLoginToken(form.get("profileid"), form.get("sessionid"));
        } else if (path.equals("/spotify-accounts/api/token")) {
            answer = spotifyToken(form);
        } else if (path.equals("/spotify-api/me")) {
            answer = spotifyProfile(headers.get("authorization"));
        } else if ((m = Pattern.compile("/img/([^/]+)\\.png").matcher(path)).matches()) {
            answer = new Object[]{200, "image/png", png(m.group(1))};
        } else if ((m = Pattern.compile("/pls/([^/]+)\\.pls").matcher(path)).matches()) {
            answer = new Object[]{200, "audio/x-scpls", ("[playlist]\nNumberOfEntries=1\nFile1=" + url() + "stream/" + m.group(1)
                    + ".wav\nTitle1=" + m.group(1) + "\nLength1=-1\nVersion=2\n").getBytes(StandardCharsets.UTF_8)};
        } else if (path.startsWith("/stream/")) {
            // Every stream path, live station or playlist track, gets the same one second of
            // silence, whereas a real station's stream keeps going.
            answer = new Object[]{200, "audio/wav", silence()};
        } else {
            answer = json(404, obj("error", "not found: " + path));
        }
        byte[] bytes = answer[2] instanceof byte[] ? (byte[]) answer[2] : ((String) answer[2]).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", (String) answer[1]);
        ex.sendResponseHeaders((Integer) answer[0], bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    // ---- Joy API: s.json and t.json ----

    private Map<String, Object> search(String u, Map<String, String> query) {
        String q = words(query.getOrDefault("q", ""));
        String known = taught.getOrDefault(u, new HashMap<>()).get(strip(q, "play "));
        if (known != null) {
            q = known.startsWith("play ") || known.startsWith("watch ") ? known : "play " + known;
        }
        if (query.getOrDefault("q", "").startsWith("API.getRadioTracks")) {
            String[] parts = query.get("q").split(" ");
            String station = parts.length > 1 ? parts[1] : "";
            int page = parts.length > 2 ? Integer.parseInt(parts[2]) : 1;
            String name = stations.getOrDefault(station, "Station " + station);
            return obj("intent", "api", "match", "iheart.playlist", "name", name + " Playlist", "artist", "iHeartRadio playlist",
                    "station_id", station, "playlist", tracks(station, name, page * TRACKS_PER_PAGE + 1, TRACKS_PER_PAGE));
        }
        Matcher volume = VOLUME.matcher(q);
        if (volume.matches() || q.matches("louder|turn it up|quieter|softer|turn it down")) {
            String value = volume.matches() ? volume.group(1) : q.matches("louder|turn it up") ? "up" : "down";
            return obj("intent", "action", "action", "volume", "action_value", value, "speak", "Volume " + value);
        }
        if (q.matches("like|like this|like this song|i like this|i like this song|thumbs up")) {
            return obj("intent", "action", "action", "rate", "action_value", "like", "speak", "Rating recorded");
        }
        if (q.matches("dislike|dislike this|dislike this song|i don't like this|i dont like this|thumbs down")) {
            return obj("intent", "action", "action", "rate", "action_value", "dislike", "speak", "Rating recorded");
        }
        String[][] actions = {
                {"next", "Skipping", "next|skip|next song|next track|skip this|skip this song|skip song"},
                {"previous", "Going back", "previous|back|go back|previous song|previous track|last song"},
                {"play", "Playing", "play|play music|start"},
                {"pause", "Pausing", "pause|stop|pause music|stop music|pause the music"},
                {"resume", "Resuming", "resume|continue|unpause|resume music|keep playing"},
                {"no_repeat", "Repeat is off", "stop repeating|repeat off|no repeat|don't repeat|dont repeat"},
                {"repeat", "Repeat is on", "repeat|repeat on|repeat this|repeat this song|loop"},
                {"no_shuffle", "Shuffle is off", "stop shuffling|shuffle off|no shuffle|unshuffle"},
                {"shuffle", "Shuffle is on", "shuffle|shuffle on|shuffle songs|shuffle music"}};
        for (String[] action : actions) {
            if (q.matches(action[2])) {
                return obj("intent", "action", "action", action[0], "speak", action[1], "description", action[1]);
            }
        }
        if (q.startsWith("learn to play ") || q.startsWith("learn ")) {
            String term = strip(strip(q, "learn to play "), "learn ");
            return obj("intent", "action", "teach", term, "speak", "What should I play when you say '" + term + "'?");
        }
        if (q.startsWith("watch ")) {
            return youtube(u, q.substring(6));
        }
        if (q.startsWith("play ") || q.startsWith("listen to ") || q.startsWith("put on ") || q.startsWith("shuffle ")) {
            String what = strip(strip(strip(strip(q, "play "), "listen to "), "put on "), "shuffle ");
            if (what.equals("radio") || what.endsWith(" radio")) {
                return liveStation(u, q, what);
            }
            if (what.endsWith(" playlist")) {
                return iheartPlaylist(u, q, strip(what.substring(0, what.length() - 9), "the "));
            }
            return spotifyTrack(u, q, what, q.startsWith("shuffle "));
        }
        if (q.matches("(what|who|how|why|when|where|can|could|tell|help|is|are|do|does)\\b.*")) {
            return obj("intent", "message", "speak", "I can't answer that yet, but I can play music for you.",
                    "action_label", "Get Help");
        }
        return obj("intent", "action", "speak", "Sorry, I couldn't find '" + q + "'.", "description", "Sorry, I couldn't find '" + q + "'.");
    }

    private Map<String, Object> spotifyTrack(String u, String q, String what, boolean shuffle) {
        int by = what.lastIndexOf(" by ");
        String title = title(by > 0 ? what.substring(0, by) : what);
        String artist = by > 0 ? title(what.substring(by + 4)) : "Various Artists";
        String id = id(title + "|" + artist, 22);
        List<Object> playlist = new ArrayList<>();
        for (String version : new String[]{"Acoustic", "Live", "Remastered", "Radio Edit"}) {
            String name = title + " (" + version + ")";
            String trackId = id(name + "|" + artist, 22);
            playlist.add(obj("name", name, "artist", artist, "album", title, "image", url() + "img/album-" + id + ".png",
                    "duration", 150 + (trackId.hashCode() & 127), "app_link", "spotify:track:" + trackId,
                    "album_uri", "spotify:album:" + id("album|" + title, 22), "artist_id", id("artist|" + artist, 22)));
        }
        return obj("intent", "spotify", "match", "spotify.track", "name", title, "artist", artist, "album", title,
                "image", url() + "img/album-" + id + ".png", "duration", 150 + (id.hashCode() & 127),
                "description", title + " by " + artist, "speak", "Playing " + title + " by " + artist,
                "app_link", "spotify:track:" + id, "artist_uri", "spotify:artist:" + id("artist|" + artist, 22),
                "album_uri", "spotify:album:" + id("album|" + title, 22), "shuffle", shuffle, "playlist", playlist,
                "ask", ask(u, q, "spotify", "album-" + id, title + " by " + artist));
    }

    private Map<String, Object> liveStation(String u, String q, String what) {
        String name = title(what);
        String station = stationId(name);
        stations.put(station, name);
        return obj("intent", "iheart", "match", "iheart.livestation", "name", name, "artist", "Live radio",
                "image", url() + "img/station-" + station + ".png", "description", name + ", live",
                "speak", "Playing " + name, "station_id", station, "stream_url", url() + "pls/live-" + station + ".pls",
                "ask", ask(u, q, "iheart", "station-" + station, name));
    }

    private Map<String, Object> iheartPlaylist(String u, String q, String what) {
        String name = title(what);
        if (!iheartLinks.containsKey(u)) {
            String speak = "Link your iHeartRadio account to play the " + name + " playlist.";
            return obj("intent", "iheart", "name", name + " Playlist", "description", speak, "speak", speak);
        }
        String station = stationId(name + " playlist");
        stations.put(station, name);
        List<Object> tracks = tracks(station, name, 1, TRACKS_PER_PAGE);
        String first = station + "-0";
        return obj("intent", "iheart", "match", "iheart.playlist", "name", name + " Playlist", "artist", "iHeartRadio playlist",
                "image", url() + "img/station-" + station + ".png", "description", name + " Playlist",
                "speak", "Playing the " + name + " playlist", "station_id", station, "content_id", first,
                "stream_player_key", "pk-" + first, "stream_url", url() + "pls/" + first + ".pls",
                "hour_skips", HOUR_SKIPS - skipsUsed.getOrDefault(u + "@h" + (System.currentTimeMillis() / 3600000), 0),
                "day_skips", DAY_SKIPS - skipsUsed.getOrDefault(u + "@d" + (System.currentTimeMillis() / 86400000), 0),
                "playlist", tracks, "ask", ask(u, q, "iheart", "station-" + station, name + " Playlist"));
    }

    private List<Object> tracks(String station, String name, int from, int count) {
        List<Object> tracks = new ArrayList<>();
        for (int i = from; i < from + count; i++) {
            String key = station + "-" + i;
            tracks.add(obj("name", name + " Track " + (i + 1), "artist", name + " Artist " + (i % 3 + 1), "album", name,
                    "image", url() + "img/station-" + station + ".png", "duration", 150 + (key.hashCode() & 127),
                    "stream_player_key", "pk-" + key, "stream_url", url() + "pls/" + key + ".pls"));
        }
        return tracks;
    }

    private Map<String, Object> youtube(String u, String what) {
        String name = title(what);
        String speak = "Here is " + name + " on YouTube";
        return obj("intent", "youtube", "match", "youtube.video", "name", name, "artist", "YouTube", "description", name,
                "speak", speak, "video_web_url", "https://www.youtube.com/watch?v=" + id(name, 11),
                "video_image", url() + "img/video-" + id(name, 11) + ".png", "ask", ask(u, "watch " + what, "youtube", "video-" + id(name, 11), name));
    }

    private Map<String, Object> teach(String u, String term, String action) {
        if (term == null || term.trim().isEmpty() || action == null || action.trim().isEmpty()) {
            return obj("intent", "message", "speak", "Tell me both the phrase and what to play for it.");
        }
        taught.computeIfAbsent(u, k -> new HashMap<>()).put(strip(words(term), "play "), words(action));
        return obj("intent", "action", "taught", action, "speak", "I will remember '" + action + "' for '" + term + "'.");
    }

    private String ask(String u, String command, String intent, String image, String label) {
        String id = String.valueOf(++counter);
        asks.put(id, new String[]{u, command, intent, image, label});
        return id;
    }

    // ---- Joy API: the rest ----

    private Object[] askPlayed(String id) {
        if (!asks.containsKey(id)) {
            return json(404, obj("error", "unknown ask " + id));
        }
        played.add(id);
        return ok(obj("status", "ok", "ask", id, "played", true));
    }

    private Map<String, Object> recommend(String u, Map<String, String> query) {
        Map<String, String[]> chosen = new LinkedHashMap<>();
        for (int i = played.size() - 1; i >= 0 && chosen.size() < 4; i--) {
            String[] a = asks.get(played.get(i));
            if (a[0].equals(u)) {
                chosen.putIfAbsent(a[1], a);
            }
        }
        for (String command : DEFAULT_COMMANDS) {
            if (chosen.size() < 4) {
                String name = title(strip(command, "play "));
                chosen.putIfAbsent(command, new String[]{u, command, "iheart", "station-" + stationId(name), name});
            }
        }
        List<Object> list = new ArrayList<>();
        for (String[] a : chosen.values()) {
            list.add(obj("command", a[1], "label", a[4], "intent", a[2],
                    "image", url() + "img/" + a[3] + ".png",
                    "score", obj("from_watch", query.getOrDefault("w", "0"), "geoPosition", "", "input_port", "microphone",
                            "output_port", query.get("o"), "timestamp", Instant.now().toString(), "udid", u)));
        }
        return obj("id", "rec-" + (++counter), "recommendations", list);
    }

    private Map<String, Object> report(String u, String status, Map<String, String> query) {
        String hour = u + "@h" + (System.currentTimeMillis() / 3600000);
        String day = u + "@d" + (System.currentTimeMillis() / 86400000);
        if (status.equals("skip") && skipsUsed.getOrDefault(hour, 0) < HOUR_SKIPS) {
            skipsUsed.merge(hour, 1, Integer::sum);
            skipsUsed.merge(day, 1, Integer::sum);
        }
        return obj("status", "ok", "duration", query.getOrDefault("seconds_played", "0"), "ando_id", query.get("player_key"),
                "hourSkipsRemaining", String.valueOf(HOUR_SKIPS - skipsUsed.getOrDefault(hour, 0)),
                "daySkipsRemaining", String.valueOf(DAY_SKIPS - skipsUsed.getOrDefault(day, 0)));
    }

    private Object[] logout(String service, String udid) {
        boolean linked = service.equals("iheart") ? iheartLinks.remove(udid) != null
                : service.equals("spotify") && spotifyLinks.remove(udid) != null;
        return ok(obj("status", "ok", "service", service, "udid", udid, "logged_out", linked));
    }

    private String spotifyLink(String u, String token) {
        spotifyLinks.put(u, token);
        return spotifyUser(token)[0];
    }

    private Map<String, Object> bluetoothConfig(String name) {
        String[] d = device(name);
        if (d == null) {
            return obj("error", "No configuration for device '" + name + "'");
        }
        String slug = id(d[0], 8);
        return obj("device", obj("bluetooth_name", d[0], "friendly_name", d[1], "avrcp_voice_trigger", d[2], "voice_tip", d[3],
                "tip_image_url", Boolean.parseBoolean(d[7]) ? url() + "joy/devices/bluetooth?display=" + d[0].replace(" ", "%20") + "&image_only=true" : null,
                "logo_image_url", url() + "img/logo-" + slug + ".png", "backdrop_image_url", url() + "img/backdrop-" + slug + ".png",
                "resume_on_play_trigger", Boolean.parseBoolean(d[5]), "not_supported", Boolean.parseBoolean(d[8]),
                "order", Arrays.asList(DEVICES).indexOf(d) + 1, "profile_switch_delay", Double.parseDouble(d[6]), "partner_name", d[4]));
    }

    private Object[] deviceTip(String name, boolean imageOnly) {
        String[] d = device(name);
        if (d == null || !Boolean.parseBoolean(d[7])) {
            return new Object[]{404, "text/html", "<html><body>No tips for this device.</body></html>"};
        }
        if (imageOnly) {
            return new Object[]{200, "image/png", png("tip-" + d[0])};
        }
        return new Object[]{200, "text/html", "<html><body><h1>" + d[1] + "</h1><p>" + d[3] + "</p><img src=\"" + url()
                + "joy/devices/bluetooth?display=" + d[0].replace(" ", "%20") + "&image_only=true\"></body></html>"};
    }

    private static String[] device(String name) {
        for (String[] d : DEVICES) {
            if (d[0].equalsIgnoreCase(name)) {
                return d;
            }
        }
        return null;
    }

    // ---- iHeartRadio: linking through the Joy API, and the account API ----

    private Map<String, Object> iheartAuth(String u) {
        Object[] link = iheartLinks.get(u);
        if (link != null) {
            return obj("profile_id", link[0], "session_id", link[1], "email", link[2]);
        }
        String code = null;
        for (Map.Entry<String, String> e : pendingActivations.entrySet()) {
            if (e.getValue().equals(u)) {
                code = e.getKey();
            }
        }
        if (code == null) {
            code = id(u + (++counter), 8);
            pendingActivations.put(code, u);
        }
        return obj("activation_code", url() + "activate/" + code);
    }

    private Object[] activate(String code) {
        String u = pendingActivations.remove(code);
        if (u == null) {
            return new Object[]{404, "text/html", "<html><body>This activation link is not valid.</body></html>"};
        }
        long profile = 10000000L + (u.hashCode() & 0xffffff);
        String session = id(u + code, 24);
        iheartLinks.put(u, new Object[]{profile, session, "listener" + profile + "@example.com"});
        iheartSessions.add(profile + ":" + session);
        return new Object[]{200, "text/html", "<html><body>Your account is linked. You can return to the app.</body></html>"};
    }

    private Object[] removeLoginToken(String profile, String session) {
        long started = System.nanoTime();
        if (iheartSessions.remove(profile + ":" + (session == null ? "" : URLDecoder.decode(session, StandardCharsets.UTF_8)))) {
            return ok(obj("duration", (System.nanoTime() - started) / 1000000, "tokenRemovedCount", 1));
        }
        Map<String, Object> error = obj("code", 2, "message", "Invalid profile or session");
        return json(400, obj("errors", List.of(error), "duration", (System.nanoTime() - started) / 1000000,
                "tokenRemovedCount", 0, "firstError", error));
    }

    // ---- Spotify: accounts service and Web API; codes and tokens name their user ----

    private Object[] spotifyToken(Map<String, String> form) {
        // Spotify's accounts service requires the client's credentials and, for an authorization
        // code, a matching redirect_uri, and takes each code only once; this ignores both and
        // accepts any code starting with premium- or free- as often as it is sent.
        String grant = form.getOrDefault("grant_type", "");
        String given = grant.equals("authorization_code") ? form.get("code") : grant.equals("refresh_token") ? form.get("refresh_token") : null;
        if (!grant.equals("authorization_code") && !grant.equals("refresh_token")) {
            return json(400, obj("error", "unsupported_grant_type", "error_description", "grant_type must be authorization_code or refresh_token"));
        }
        String[] user = given == null || grant.equals("refresh_token") && !given.contains("-refresh-") ? null : spotifyUser(given);
        if (user == null) {
            return json(400, obj("error", "invalid_grant", "error_description", "Invalid " + grant.replace('_', ' ')));
        }
        String n = String.valueOf(++counter);
        return ok(obj("access_token", user[3] + "-access-" + n, "token_type", "Bearer", "expires_in", 3600,
                "refresh_token", grant.equals("authorization_code") ? user[3] + "-refresh-" + n : null,
                "scope", "user-read-private user-read-email streaming"));
    }

    private Object[] spotifyProfile(String authorization) {
        String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
        // Access tokens never expire here although expires_in says 3600, so any token that starts
        // with premium- or free- and contains -access- passes; Spotify's Web API answers 401 once
        // a token has expired.
        String[] user = token.contains("-access-") ? spotifyUser(token) : null;
        if (user == null) {
            return json(401, obj("error", obj("status", 401, "message", "Invalid access token")));
        }
        // The country is always US here, whereas Spotify reports the user's own country.
        return ok(obj("id", user[0], "display_name", user[1], "email", user[2], "product", user[3], "country", "US",
                "images", List.of(obj("url", url() + "img/" + user[0] + ".png"))));
    }

    /** id, display name, email and product of the user a code or token names, or null. */
    private static String[] spotifyUser(String codeOrToken) {
        if (codeOrToken == null) {
            return null;
        }
        if (codeOrToken.startsWith("premium-")) {
            return new String[]{"premium-listener", "Premium Listener", "premium.listener@example.com", "premium"};
        }
        if (codeOrToken.startsWith("free-")) {
            return new String[]{"free-listener", "Free Listener", "free.listener@example.com", "free"};
        }
        return null;
    }

    // ---- helpers ----

    private static Object[] ok(Map<String, Object> body) {
        return json(200, body);
    }

    private static Object[] json(int status, Object body) {
        return new Object[]{status, "application/json; charset=utf-8", write(body)};
    }

    /** A JSON object from name/value pairs; null values are left out. */
    private static Map<String, Object> obj(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                map.put((String) pairs[i], pairs[i + 1]);
            }
        }
        return map;
    }

    private static String write(Object value) {
        if (value instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                sb.append(sb.length() > 1 ? "," : "").append(write(e.getKey())).append(':').append(write(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (value instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            for (Object item : (List<?>) value) {
                sb.append(sb.length() > 1 ? "," : "").append(write(item));
            }
            return sb.append(']').toString();
        }
        if (value instanceof String) {
            StringBuilder sb = new StringBuilder("\"");
            for (char c : ((String) value).toCharArray()) {
                sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            return sb.append('"').toString();
        }
        return String.valueOf(value);
    }

    private static Map<String, String> decode(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    /** Lower case, punctuation other than apostrophes dropped, single spaces. */
    private static String words(String text) {
        return text.toLowerCase().replaceAll("[^\\p{L}\\p{N}' ]", " ").trim().replaceAll("\\s+", " ");
    }

    private static String strip(String text, String prefix) {
        return text.startsWith(prefix) ? text.substring(prefix.length()) : text;
    }

    private static String title(String text) {
        StringBuilder sb = new StringBuilder();
        for (String word : text.split(" ")) {
            if (!word.isEmpty()) {
                sb.append(sb.length() > 0 ? " " : "").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return sb.toString();
    }

    /** A base-62 id of the given length, the same for the same seed. */
    private static String id(String seed, int length) {
        String digits = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        Random random = new Random(seed.toLowerCase().hashCode());
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(digits.charAt(random.nextInt(digits.length())));
        }
        return sb.toString();
    }

    private static String stationId(String name) {
        return String.valueOf(1000 + (name.toLowerCase().hashCode() & 0x7fffffff) % 9000);
    }

    /** A 64x64 PNG in a colour taken from the name. */
    private static byte[] png(String name) {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** One second of 8 kHz, 8-bit mono silence as a WAV file: the radio streams. */
    private static byte[] silence() {
        int samples = 8000;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        while (wav.hasRemaining()) {
            wav.put((byte) 128);
        }
        return wav.array();
    }
}

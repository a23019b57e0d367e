// Stand-in for the DSS server, used to run and test the DSS Music Android app on this machine.
// It is NOT the real server: it keeps a small made-up library and all state in memory, listens
// on 127.0.0.1 only and implements just the endpoints the app calls. JDK only, no libraries.
// Run: java stubs/dssstub/DssServer.java [port] [pairingCode]   (defaults: 8787, random code)
// Tests: new DssServer(0, "123456").start() ... stop(); read state via lastHeartbeat() etc.
package dssstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import java.util.zip.*;
import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

public class DssServer {
    record Track(String name, String file, double bpm, String camelot, String key, String style, double secs) {}

    static final String PLAYLIST = "harmonic", PLAYLIST_NAME = "Harmonic Flow";
    static final List<Track> LIBRARY = List.of(
        new Track("Sunrise Drive", "01-sunrise-drive.mp3", 122.5, "8A", "A minor", "Deep House", 212),
        new Track("Harbour Lights", "02-harbour-lights.mp3", 124.0, "9A", "E minor", "Melodic House", 238),
        new Track("Velvet Static", "03-velvet-static.mp3", 120.0, "9B", "G major", "Nu Disco", 187),
        new Track("Glass Orchard", "04-glass-orchard.mp3", 118.0, "10B", "D major", "Downtempo", 164),
        new Track("Midnight Tram", "05-midnight-tram.mp3", 126.0, "10A", "B minor", "Tech House", 256),
        new Track("Paper Comets", "06-paper-comets.mp3", 123.0, "11A", "F# minor", "Progressive House", 201),
        new Track("Salt and Neon", "07-salt-and-neon.mp3", 121.5, "11B", "A major", "Indie Dance", 175));
    static final Pattern AUDIO = Pattern.compile("/audio/(\\d{1,9})\\.wav"), APK = Pattern.compile("/apk/dss-music-(\\d{1,9})\\.apk");
    static final Pattern RANGE = Pattern.compile("bytes=(\\d{1,9})-(\\d{0,9})");

    private final int requestedPort;
    private final String code;
    private final double trackSecs;
    private HttpServer server;
    private ExecutorService pool;
    // Playlist state, guarded by this.
    private final Set<String> dislikes = new LinkedHashSet<>();
    private boolean registered;
    private int registrations, index;
    private long anchorAt = System.currentTimeMillis();
    private String lastHeartbeat;
    public volatile int latestVersionCode = 22;
    /** Logs each request and heartbeat to stdout; main turns it on, tests leave it off. */
    public volatile boolean verbose;

    public DssServer(int port, String pairingCode) { this(port, pairingCode, 0); }

    /** trackSecs > 0 makes every track (and its WAV) that many seconds long instead of its library length. */
    public DssServer(int port, String pairingCode, double trackSecs) {
        this.requestedPort = port;
        this.trackSecs = trackSecs;
        String c = pairingCode == null ? String.format("%06d", new Random().nextInt(1_000_000)) : pairingCode.trim().toUpperCase();
        this.code = c.startsWith("SCREEN-") ? c : "SCREEN-" + c;
    }

    public static void main(String[] args) {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, UTF_8));
        DssServer s = new DssServer(args.length > 0 ? Integer.parseInt(args[0]) : 8787, args.length > 1 ? args[1] : null);
        s.verbose = true;
        s.start();
        System.out.println("DSS stand-in on " + s.baseUrl() + " \u2014 pairing code " + s.pairingCode());
    }

    public DssServer start() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        pool = Executors.newFixedThreadPool(4);
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        synchronized (this) { anchorAt = System.currentTimeMillis(); }
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (pool != null) pool.shutdownNow();
    }

    public int port() { return server != null ? server.getAddress().getPort() : requestedPort; }
    public String baseUrl() { return "http://127.0.0.1:" + port() + "/api"; }
    public String pairingCode() { return code; }
    public synchronized String lastHeartbeat() { return lastHeartbeat; }
    public synchronized Set<String> dislikes() { return new LinkedHashSet<>(dislikes); }
    public synchronized int registrations() { return registrations; }

    /** Same as POST /player/music-sync/seek: jump to the track at index, starting from its beginning. */
    public synchronized void seekTo(int i) {
        if (i < 0 || i >= LIBRARY.size()) throw new HttpError(400, "Z\u0142y indeks");
        index = i;
        anchorAt = System.currentTimeMillis();
    }

    // ---- HTTP -------------------------------------------------------------------------------

    @SuppressWarnings("serial")
    static final class HttpError extends RuntimeException {
        final int status;
        HttpError(int status, String message) { super(message); this.status = status; }
    }

    private void handle(HttpExchange ex) {
        String line = ex.getRequestMethod() + " " + ex.getRequestURI();
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            try {
                route(ex, ex.getRequestMethod(), ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()), body);
            } catch (HttpError e) {
                sendJson(ex, e.status, obj("error", e.getMessage()));
            } catch (RuntimeException e) {
                e.printStackTrace();
                sendJson(ex, 500, obj("error", String.valueOf(e)));
            }
        } catch (IOException e) {
            line += " (" + e + ")";
        } finally {
            if (verbose) System.out.println(line + " -> " + ex.getResponseCode());
            ex.close();
        }
    }

    private void route(HttpExchange ex, String method, String path, Map<String, String> q, String body) throws IOException {
        String p = path.startsWith("/api/") ? path.substring(4) : "";
        switch (method + " " + p) {
            case "POST /player/register" -> sendJson(ex, 200, register(str(parseObject(body), "code")));
            case "GET /player/music-library" -> {
                checkPaired(q.get("screenCode"));
                checkPlaylist(q.get("playlist"));
                sendJson(ex, 200, catalog(null));
            }
            case "GET /player/music-sync" -> {
                checkPlaylist(q.get("playlist"));
                sendJson(ex, 200, sync(intParam(q.get("lookahead"), 20)));
            }
            case "POST /player/music-sync/skip" -> sendJson(ex, 200, skip(num(pairedBody(body), "dir") > 0 ? 1 : -1));
            case "POST /player/music-sync/seek" -> {
                double i = num(pairedBody(body), "index");
                seekTo(i == Math.rint(i) && Math.abs(i) < LIBRARY.size() ? (int) i : -1);
                sendJson(ex, 200, sync(20));
            }
            case "POST /player/music-library/dislike", "DELETE /player/music-library/dislike" -> {
                String file = str(pairedBody(body), "file");
                if (file == null) throw new HttpError(400, "Brak pola file");
                sendJson(ex, 200, dislike(file, method.equals("POST")));
            }
            case "POST /player/heartbeat" -> {
                pairedBody(body);
                synchronized (this) { lastHeartbeat = body; }
                if (verbose) System.out.println("heartbeat " + body);
                sendJson(ex, 200, obj("ok", true));
            }
            case "GET /mobile-app/dss-music/android" -> {
                int latest = latestVersionCode;
                sendJson(ex, 200, obj("updateAvailable", latest > intParam(q.get("versionCode"), 0), "manifest", obj(
                    "version", "1." + Math.max(0, latest - 20) + ".0", "versionCode", latest,
                    "apkUrl", baseUrl() + "/apk/dss-music-" + latest + ".apk", "sizeBytes", apk(latest).length, "mandatory", false,
                    "notes", "Poprawki synchronizacji i stabilno\u015bci odtwarzania.")));
            }
            default -> {
                Matcher audio = AUDIO.matcher(p), apk = APK.matcher(p);
                if (method.equals("GET") && audio.matches() && Integer.parseInt(audio.group(1)) < LIBRARY.size()) {
                    int i = Integer.parseInt(audio.group(1));
                    sendRange(ex, "audio/wav", wav(i, secs(i)));
                } else if (method.equals("GET") && apk.matches()) {
                    send(ex, 200, "application/vnd.android.package-archive", apk(Integer.parseInt(apk.group(1))));
                } else {
                    throw new HttpError(404, "not found");
                }
            }
        }
    }

    private static void sendJson(HttpExchange ex, int status, Object value) throws IOException {
        send(ex, status, "application/json; charset=utf-8", Json.write(value).getBytes(UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) ex.getResponseBody().write(data);
    }

    /** Serves data honouring a single "Range: bytes=a-b" header, as media players like to seek. */
    private static void sendRange(HttpExchange ex, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = RANGE.matcher(range == null ? "" : range.trim());
        if (!m.matches()) { send(ex, 200, type, data); return; }
        int from = Integer.parseInt(m.group(1)), last = data.length - 1;
        int to = m.group(2).isEmpty() ? last : Math.min(last, Integer.parseInt(m.group(2)));
        ex.getResponseHeaders().set("Content-Range", "bytes " + (from > to ? "*" : from + "-" + to) + "/" + data.length);
        send(ex, from > to ? 416 : 206, type, from > to ? new byte[0] : Arrays.copyOfRange(data, from, to + 1));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(part.substring(0, eq), UTF_8), URLDecoder.decode(part.substring(eq + 1), UTF_8));
        }
        return q;
    }

    private static int intParam(String value, int fallback) {
        try { return value == null ? fallback : Integer.parseInt(value.trim()); }
        catch (NumberFormatException e) { throw new HttpError(400, "Z\u0142y parametr: " + value); }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> parseObject(String body) {
        if (Json.read(body) instanceof Map<?, ?> m) return (Map<String, Object>) m;
        throw new HttpError(400, "Oczekiwano obiektu JSON");
    }

    private Map<String, Object> pairedBody(String body) {
        Map<String, Object> b = parseObject(body);
        checkPaired(str(b, "screenCode"));
        checkPlaylist(str(b, "playlist"));
        return b;
    }

    private static String str(Map<String, Object> b, String key) { return b.get(key) instanceof String s ? s : null; }

    private static double num(Map<String, Object> b, String key) {
        if (b.get(key) instanceof Number n) return n.doubleValue();
        throw new HttpError(400, "Brak pola " + key);
    }

    private static void checkPlaylist(String playlist) {
        if (playlist != null && !playlist.equals(PLAYLIST)) throw new HttpError(404, "Nieznana playlista");
    }

    // ---- State ------------------------------------------------------------------------------

    private synchronized Map<String, Object> register(String screenCode) {
        if (screenCode == null || screenCode.isBlank()) throw new HttpError(400, "Brak kodu ekranu");
        if (!screenCode.trim().equalsIgnoreCase(code)) throw new HttpError(404, "Nieznany kod ekranu");
        registered = true;
        registrations++;
        return obj("ok", true, "screenCode", code);
    }

    private synchronized void checkPaired(String screenCode) {
        boolean paired = registered && screenCode != null && screenCode.trim().equalsIgnoreCase(code);
        if (!paired) throw new HttpError(403, "Ekran nie jest sparowany");
    }

    private synchronized Map<String, Object> skip(int dir) {
        long now = System.currentTimeMillis();
        advance(now);
        index = nextPlayable(index, dir);
        anchorAt = now;
        return sync(20);
    }

    private synchronized Map<String, Object> dislike(String file, boolean add) {
        if (LIBRARY.stream().noneMatch(t -> t.file().equals(file))) throw new HttpError(404, "Nieznany plik");
        advance(System.currentTimeMillis());
        if (add) dislikes.add(file); else dislikes.remove(file);
        Map<String, Object> sync = sync(20);
        return obj("ok", true, "sync", sync, "catalog", catalog(sync));
    }

    private synchronized Map<String, Object> catalog(Map<String, Object> sync) {
        List<Object> tracks = new ArrayList<>();
        for (int i = 0; i < LIBRARY.size(); i++) tracks.add(track(i));
        return obj("playlistKey", PLAYLIST, "playlistName", PLAYLIST_NAME, "trackCount", LIBRARY.size(),
            "tracks", tracks, "dislikes", new ArrayList<>(dislikes), "sync", sync != null ? sync : sync(20));
    }

    private synchronized Map<String, Object> sync(int lookahead) {
        long now = System.currentTimeMillis();
        advance(now);
        boolean none = dislikes.size() >= LIBRARY.size();
        List<Object> upcoming = new ArrayList<>();
        int count = Math.min(lookahead, LIBRARY.size() - dislikes.size() - (isDisliked(index) ? 0 : 1));
        for (int k = 0, j = index; k < count; k++) upcoming.add(track(j = nextPlayable(j, 1)));
        return obj("playlistKey", PLAYLIST, "playlistName", PLAYLIST_NAME, "trackCount", LIBRARY.size(), "index", index,
            "positionSec", none ? 0.0 : (now - anchorAt) / 1000.0, "durationSec", none ? 0.0 : secs(index),
            "serverNow", now, "anchorAt", anchorAt, "track", none ? null : track(index), "upcoming", upcoming);
    }

    /** Moves the playlist on by wall-clock time, skipping disliked tracks. Caller holds the lock. */
    private void advance(long now) {
        if (dislikes.size() >= LIBRARY.size()) { anchorAt = now; return; }
        // A disliked current track plays to its end; only the tracks after it skip it.
        if (!isDisliked(index)) {
            long cycle = 0;
            for (int i = 0; i < LIBRARY.size(); i++) if (!isDisliked(i)) cycle += lengthMs(i);
            anchorAt += (now - anchorAt) / cycle * cycle; // whole laps of the playlist end where they began
        }
        while (now - anchorAt >= lengthMs(index)) {
            anchorAt += lengthMs(index);
            index = nextPlayable(index, 1);
        }
    }

    private int nextPlayable(int from, int dir) {
        for (int k = 1; k <= LIBRARY.size(); k++) {
            int j = Math.floorMod(from + dir * k, LIBRARY.size());
            if (!isDisliked(j)) return j;
        }
        return from;
    }

    private boolean isDisliked(int i) { return dislikes.contains(LIBRARY.get(i).file()); }
    private double secs(int i) { return trackSecs > 0 ? trackSecs : LIBRARY.get(i).secs(); }
    private long lengthMs(int i) { return Math.max(1, Math.round(secs(i) * 1000)); }

    private Map<String, Object> track(int i) {
        Track t = LIBRARY.get(i);
        return obj("index", i, "name", t.name(), "file", t.file(), "url", baseUrl() + "/audio/" + i + ".wav", "bpm", t.bpm(),
            "camelot", t.camelot(), "key", t.key(), "style", t.style(), "secs", secs(i), "disliked", isDisliked(i));
    }

    // ---- Generated payloads -----------------------------------------------------------------

    /** PCM 16-bit mono 8 kHz sine, a whole tone higher per track, exactly secs long. */
    static byte[] wav(int index, double secs) {
        int rate = 8000, n = (int) Math.round(secs * rate);
        double freq = 220 * Math.pow(2, index / 6.0);
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(US_ASCII)).putInt(36 + 2 * n).put("WAVEfmt ".getBytes(US_ASCII)).putInt(16)
            .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
            .put("data".getBytes(US_ASCII)).putInt(2 * n);
        for (int i = 0; i < n; i++) b.putShort((short) Math.round(Math.sin(2 * Math.PI * freq * i / rate) * 8000));
        return b.array();
    }

    /** A tiny zip standing in for the APK; deterministic so sizeBytes matches the download. */
    static byte[] apk(int versionCode) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            ZipEntry entry = new ZipEntry("stand-in.txt");
            entry.setTime(1_700_000_000_000L);
            zip.putNextEntry(entry);
            zip.write(("DSS Music stand-in package, versionCode " + versionCode + "\n").getBytes(UTF_8));
            zip.closeEntry();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    static Map<String, Object> obj(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) m.put((String) keyValues[i], keyValues[i + 1]);
        return m;
    }

    // ---- Minimal JSON: Map/List/String/Number/Boolean/null ----------------------------------

    static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static String write(Object v) { StringBuilder sb = new StringBuilder(); write(sb, v); return sb.toString(); }

        private static void write(StringBuilder sb, Object v) {
            if (v == null || v instanceof Double d && !Double.isFinite(d)) sb.append("null");
            else if (v instanceof Number || v instanceof Boolean) sb.append(v);
            else if (v instanceof String str) quote(sb, str);
            else if (v instanceof Map<?, ?> m) {
                String sep = "{";
                for (var e : m.entrySet()) {
                    quote(sb.append(sep), String.valueOf(e.getKey()));
                    write(sb.append(':'), e.getValue());
                    sep = ",";
                }
                sb.append(m.isEmpty() ? "{}" : "}");
            } else if (v instanceof Collection<?> c) {
                String sep = "[";
                for (Object o : c) { write(sb.append(sep), o); sep = ","; }
                sb.append(c.isEmpty() ? "[]" : "]");
            } else throw new IllegalArgumentException("not JSON: " + v.getClass());
        }

        private static void quote(StringBuilder sb, String str) {
            sb.append('"');
            for (char c : str.toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }

        static Object read(String text) {
            Json p = new Json(text);
            Object v = p.value();
            p.ws();
            if (p.i != text.length()) throw p.bad();
            return v;
        }

        private HttpError bad() { return new HttpError(400, "Nieprawid\u0142owy JSON"); }
        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
        private boolean eat(char c) { ws(); if (i < s.length() && s.charAt(i) == c) { i++; return true; } return false; }
        private void expect(char c) { if (!eat(c)) throw bad(); }

        private Object value() {
            ws();
            if (i >= s.length()) throw bad();
            char c = s.charAt(i);
            if (eat('{')) {
                Map<String, Object> m = new LinkedHashMap<>();
                if (eat('}')) return m;
                do { ws(); String k = string(); expect(':'); m.put(k, value()); } while (eat(','));
                expect('}');
                return m;
            }
            if (eat('[')) {
                List<Object> l = new ArrayList<>();
                if (eat(']')) return l;
                do l.add(value()); while (eat(','));
                expect(']');
                return l;
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) { i += word.length(); return word.equals("null") ? null : word.equals("true"); }
            }
            int start = i;
            while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) i++;
            // Any run of sign, dot, digit and exponent characters goes to Double.parseDouble, so
            // inputs such as +1, .5 or 01 that JSON's number grammar rejects are read here, and
            // every number, whole or not, comes back as a Double.
            try { return Double.parseDouble(s.substring(start, i)); } catch (NumberFormatException e) { throw bad(); }
        }

        private String string() {
            if (i >= s.length() || s.charAt(i++) != '"') throw bad();
            StringBuilder sb = new StringBuilder();
            while (i < s.length()) {
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\') { sb.append(c); continue; }
                if (i >= s.length()) break;
                char e = s.charAt(i++);
                int simple = "ntrbf".indexOf(e);
                // An escape letter outside JSON's set, such as q, yields that letter instead of an
                // error, and unescaped control characters are taken as they are; JSON's grammar
                // rejects both.
                sb.append(e == 'u' ? hex4() : simple >= 0 ? "\n\t\r\b\f".charAt(simple) : e);
            }
            throw bad();
        }

        private char hex4() {
            try { return (char) Integer.parseInt(s.substring(i, i += 4), 16); } catch (RuntimeException e) { throw bad(); }
        }
    }
}

/*
 * Runs a loopback-only HTTP server that serves a web page from the app folder and exposes a
 * token-guarded /api/ for editing the game's settings.toml, mods/state.toml, input.ini and
 * keybinds.ini, managing memory card images, choosing a disc and starting the game executable.
 * main checks whether an earlier instance is still live, binds a port, opens a browser window and
 * exits once the page stops pinging. Every request passes through handle, which checks Host and
 * token and then dispatches to file or api. Reads and writes of the game's files are serialized on
 * fileLock, and native file dialogs on dialogLock. Shared state is static: folder paths set in
 * main before the server starts, the token, the last ping time and the launched game process.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Desktop;
import java.awt.FileDialog;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.IntConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class GitsLauncher {
    static final String TITLE = "Ghost in the Shell - Recompiled Launcher";
    static final String EXE = "Ghost_in_the_Shell_USA_Recompiled.exe";
    /**
     * Package ids used to find, and on save to replace, the resolution and CRT feature blocks in
     * state.toml.
     */
    static final String PKG_RES = "psx.enhancement.internal-resolution";
    static final String PKG_CRT = "psx.enhancement.crt-filter";

    /**
     * Ports 47150 to 47159 are tried in order before falling back to a port chosen by the OS.
     */
    static final int FIRST_PORT = 47150;
    /**
     * root holds the app folder; game holds the executable and its config files. All four are set
     * once in main before any request is served and are never reassigned afterwards.
     */
    static Path root, app, game, configFile;
    /**
     * Per-run random secret. Every /api/ call must send it in the X-Token header, and the page
     * receives it through the ?t= query of the URL it is opened with.
     */
    static String token;
    /**
     * Refreshed by /api/ping and reported as an age by /api/alive. It starts at launch time, so a
     * new window gets 25 seconds to send its first ping before main's loop exits.
     */
    static volatile long lastPing = System.currentTimeMillis();
    /**
     * Set by play only after the process has started; volatile because request threads read it
     * concurrently.
     */
    static volatile Process gameProcess;
    /**
     * Held around every read-modify-write of the game's config files, so that two concurrent
     * requests cannot interleave and drop each other's edits.
     */
    static final Object fileLock = new Object();

    /**
     * Optional arguments are the root folder (default is the current folder), the game folder
     * (default is build-opt beside root), and a third argument --no-window, which prints the URL
     * instead of opening a window.
     */
    public static void main(String[] args) throws Exception {
        root = Path.of(args.length > 0 ? args[0] : ".").toAbsolutePath().normalize();
        app = root.resolve("app");
        game = Path.of(args.length > 1 ? args[1] : root.resolveSibling("build-opt").toString()).toAbsolutePath().normalize();
        // The page's own settings JSON lives under APPDATA, or under the user's home folder when
        // that variable is absent.
        configFile = Path.of(System.getenv().getOrDefault("APPDATA", System.getProperty("user.home")), "GitsLauncher", "settings.json");
        // Holds "port token" for the most recently started launcher; the next launch reads it for
        // the single-instance check.
        Path instanceFile = Path.of(System.getenv().getOrDefault("LOCALAPPDATA", System.getProperty("java.io.tmpdir")), "GitsLauncher", "instance.txt");

        // Asks the recorded port for /api/alive using the recorded token. A reply below 8000 ms
        // means that window is still pinging, so this launch exits. For example, a reply of "1200"
        // exits here, while "30000" carries on. A missing file, a refused connection, a timeout or
        // a 403 from a stale token all land in the catch, and a new server is started.
        try {
            String[] prev = Files.readString(instanceFile).strip().split(" ");
            HttpURLConnection c = (HttpURLConnection) URI.create("http://127.0.0.1:" + prev[0] + "/api/alive").toURL().openConnection();
            c.setRequestProperty("X-Token", prev[1]);
            c.setConnectTimeout(800); c.setReadTimeout(800);
            if (c.getResponseCode() == 200) {
                long idle = Long.parseLong(new String(c.getInputStream().readAllBytes()).strip());
                if (idle < 8000) {
                    System.out.println("A launcher window is already open - not opening another.");
                    System.exit(0);
                }
            }
        } catch (Exception ignored) {}

        // 16 random bytes give a 32-character lowercase hex token.
        byte[] tk = new byte[16]; new SecureRandom().nextBytes(tk);
        token = HexFormat.of().formatHex(tk);

        HttpServer srv = null;
        // A BindException, for example from a port held by another program, moves on to the next
        // port. Any other I/O error propagates out of main.
        for (int p = FIRST_PORT; p < FIRST_PORT + 10; p++) {
            try { srv = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), p), 0); break; }
            catch (BindException ignored) {}
        }
        // Port 0 lets the OS assign any free port when all ten fixed ports are taken; the chosen
        // port is read back just below.
        if (srv == null) srv = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        int port = srv.getAddress().getPort();
        // A single handler covers every path; handle separates static files from /api/ calls.
        srv.createContext("/", GitsLauncher::handle);
        // A cached pool keeps a request that blocks for a long time, such as an open file dialog,
        // from holding up pings and other calls.
        srv.setExecutor(Executors.newCachedThreadPool());
        srv.start();

        String url = "http://127.0.0.1:" + port + "/?t=" + token;
        try {
            Files.createDirectories(instanceFile.getParent());
            // Written only after the server is running, so a later launch finds a live instance.
            // If the write fails, only the single-instance check is lost.
            Files.writeString(instanceFile, port + " " + token);
        } catch (IOException ignored) {}
        System.out.println(TITLE + " - Vibecoded By A.Nonymous");
        System.out.println("Game folder: " + game);
        System.out.println("Running at http://127.0.0.1:" + port + "/");

        if (args.length > 2 && args[2].equals("--no-window")) System.out.println("Open: " + url);
        else openWindow(url);

        // Watchdog loop: every 2 seconds it checks whether the last ping is more than 25 seconds
        // old and ends the JVM if so. Closing the browser window stops the pings and therefore
        // stops the launcher, up to about 27 seconds later.
        while (true) {
            Thread.sleep(2000);
            if (System.currentTimeMillis() - lastPing > 25000) {
                System.out.println("Window closed - stopping.");
                System.exit(0);
            }
        }
    }

    /**
     * Builds candidate browser executable paths under Program Files (x86), Program Files and
     * LocalAppData, and starts the first one that exists in app mode, so the page opens as its own
     * window. If none exists, it asks the desktop to open the URL, or prints the URL when that is
     * unsupported.
     */
    static void openWindow(String url) throws IOException {
        String pf86 = System.getenv("ProgramFiles(x86)"), pf = System.getenv("ProgramFiles"), la = System.getenv("LOCALAPPDATA");
        List<String> cand = new ArrayList<>();
        for (String base : new String[]{pf86, pf}) if (base != null) cand.add(base + "\\Microsoft\\Edge\\Application\\msedge.exe");
        for (String base : new String[]{pf, pf86, la}) if (base != null) cand.add(base + "\\Google\\Chrome\\Application\\chrome.exe");
        // A separate user-data folder under LocalAppData (or the temp folder) is passed to the
        // browser. The autoplay flag lets the page start audio without a click.
        String prof = (la != null ? la : System.getProperty("java.io.tmpdir")) + "\\GitsLauncher";
        for (String brow : cand) {
            if (!new File(brow).isFile()) continue;
            new ProcessBuilder(brow, "--app=" + url, "--user-data-dir=" + prof,
                    "--autoplay-policy=no-user-gesture-required", "--window-size=1280,900",
                    "--no-first-run", "--no-default-browser-check").start();
            // Only the first existing executable is started, and the launcher does not wait for
            // it.
            return;
        }
        if (Desktop.isDesktopSupported()) Desktop.getDesktop().browse(URI.create(url));
        else System.out.println("Open this address in your browser: " + url);
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null || !host.matches("(127\\.0\\.0\\.1|localhost):\\d+")) { send(ex, 403, "text/plain", "Forbidden"); return; }
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/api/")) {
                // The X-Token header must equal the token exactly; a missing header fails the
                // equals check.
                if (!token.equals(ex.getRequestHeaders().getFirst("X-Token"))) { send(ex, 403, "text/plain", "Forbidden"); return; }
                // substring(5) drops "/api/", so "/api/play" dispatches the action "play".
                api(ex, path.substring(5));
            } else {
                file(ex, path);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", "Error: " + e.getMessage());
        } finally { ex.close(); }
    }

    /**
     * Maps the URL path into the app folder after percent-decoding it, and "/" serves index.html.
     * The normalized path must still start with app and be a regular file; otherwise the response
     * is 404.
     */
    static void file(HttpExchange ex, String p) throws IOException {
        if (p.equals("/")) p = "/index.html";
        // getPath has already decoded the path once, so "+" and "%" in a file name stay as they are.
        // Decoding happens before normalize, so "/%2e%2e/x" becomes "../x". That resolves outside
        // app, and the check below returns 404 for it.
        Path f = app.resolve(p.substring(1)).normalize();
        if (!f.startsWith(app) || !Files.isRegularFile(f)) { send(ex, 404, "text/plain", "Not found"); return; }
        String n = f.getFileName().toString().toLowerCase();
        // The content type comes from the lowercased file extension. Any extension not listed is
        // sent as application/octet-stream.
        String type = n.endsWith(".html") ? "text/html; charset=utf-8"
                : n.endsWith(".js") ? "text/javascript; charset=utf-8"
                : n.endsWith(".css") ? "text/css; charset=utf-8"
                : n.endsWith(".webp") ? "image/webp"
                : n.endsWith(".png") ? "image/png"
                : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg"
                : n.endsWith(".gif") ? "image/gif"
                : n.endsWith(".mp3") ? "audio/mpeg"
                : n.endsWith(".ogg") ? "audio/ogg"
                : n.endsWith(".svg") ? "image/svg+xml"
                : n.endsWith(".ttf") ? "font/ttf"
                : n.endsWith(".woff2") ? "font/woff2" : "application/octet-stream";
        // The exact size is sent in the headers, so the body is streamed with a known length
        // rather than chunked.
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(200, Files.size(f));
        try (OutputStream out = ex.getResponseBody()) { Files.copy(f, out); }
    }

    /**
     * Form parameters are parsed for every action: from the query string for GET and from the body
     * for POST. Actions that take a POST change state first and then answer with the current
     * values, so the page sees the clamped or whitelisted results. An unknown action returns 404.
     */
    static void api(HttpExchange ex, String action) throws Exception {
        Map<String, String> q = form(ex);
        switch (action) {
            // Heartbeat from the open page; it keeps main's watchdog from exiting.
            case "ping" -> { lastPing = System.currentTimeMillis(); send(ex, 200, "text/plain", "ok"); }
            // Milliseconds since the last ping, read by a second launch during its single-instance
            // check.
            case "alive" -> send(ex, 200, "text/plain", String.valueOf(System.currentTimeMillis() - lastPing));
            case "config" -> {
                if (ex.getRequestMethod().equals("POST")) {
                    // The page's settings JSON is stored verbatim. A missing json field stores
                    // "{}", and anything over 100000 characters is refused with an error.
                    String j = q.getOrDefault("json", "{}");
                    if (j.length() > 100000) throw new IOException("Settings too large");
                    Files.createDirectories(configFile.getParent());
                    Files.writeString(configFile, j, StandardCharsets.UTF_8);
                    send(ex, 200, "application/json", "{}");
                } else {
                    // GET returns the stored text unchanged, or "{}" when nothing has been saved
                    // yet.
                    send(ex, 200, "application/json", Files.exists(configFile)
                            ? Files.readString(configFile, StandardCharsets.UTF_8) : "{}");
                }
            }
            case "backgrounds" -> send(ex, 200, "application/json", backgrounds());
            case "game" -> {
                if (ex.getRequestMethod().equals("POST")) writeGame(q);
                send(ex, 200, "application/json", readGame());
            }
            case "play" -> send(ex, 200, "application/json", play(q));
            case "status" -> send(ex, 200, "application/json", json(Map.of("running", running())));
            // Opens the game folder in the Windows file explorer.
            case "open" -> { new ProcessBuilder("explorer.exe", game.toString()).start(); send(ex, 200, "application/json", "{}"); }
            case "controls" -> {
                if (ex.getRequestMethod().equals("POST")) writeControls(q);
                send(ex, 200, "application/json", readControls());
            }
            case "bind" -> {
                // While the game runs, the binding files are left untouched. The reply still
                // carries the current controls with running set to true.
                if (!running()) writeBind(q.getOrDefault("which", ""), q.getOrDefault("input", ""), q.getOrDefault("value", ""));
                send(ex, 200, "application/json", readControls());
            }
            case "bindreset" -> {
                if (!running()) resetBinds(q.getOrDefault("which", ""));
                send(ex, 200, "application/json", readControls());
            }
            case "cards" -> {
                // Card settings change only on POST and only while the game is not running; the
                // reply always lists both slots.
                if (ex.getRequestMethod().equals("POST") && !running()) writeCard(q);
                send(ex, 200, "application/json", readCards());
            }
            case "cardaction" -> send(ex, 200, "application/json", cardAction(q));
            case "disc" -> {
                // On POST, a native dialog opens on the machine running the server. A cancelled
                // dialog returns "" and keeps the current disc. findDisc may itself save a .cue it
                // discovers.
                if (ex.getRequestMethod().equals("POST")) { String picked = pickDisc(); if (!picked.isEmpty()) setDisc(Path.of(picked)); }
                Path d = findDisc();
                send(ex, 200, "application/json", json(Map.of("path", d == null ? "" : d.toString(), "found", d != null)));
            }
            default -> send(ex, 404, "text/plain", "Unknown");
        }
    }

    static Path settingsFile() { return game.resolve("settings.toml"); }
    static Path stateFile() { return game.resolve("mods").resolve("state.toml"); }

    /**
     * A line-based lookup rather than a TOML parser. It tracks the last header line seen and, only
     * under the exact "[sect]" header, matches "key = value" with an optional trailing # comment,
     * stripping one pair of surrounding quotes. For example, under [video] the line vsync = "off"
     * # note gives off. It returns the first match, or null when the section or key is absent.
     */
    static String tomlGet(String text, String sect, String key) {
        String cur = "";
        for (String raw : text.split("\r?\n")) {
            String s = raw.strip();
            if (s.startsWith("[")) { cur = s; continue; }
            if (!cur.equals("[" + sect + "]")) continue;
            // Pattern.quote makes dots or other symbols in the key literal. The lazy group plus
            // \s* keeps trailing spaces out of the value.
            Matcher m = Pattern.compile("^" + Pattern.quote(key) + "\\s*=\\s*(.*?)\\s*(#.*)?$").matcher(s);
            if (m.find()) {
                String v = m.group(1);
                if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
                return v;
            }
        }
        return null;
    }

    /**
     * Handles three cases. A missing section is appended with the key, followed by a trailing
     * newline. An existing key line is replaced whole, which drops any comment on that line. An
     * absent key is inserted after the section's last non-blank line. For example, setting y = 2
     * in a section of "[a]\nx = 1\n\n[b]" gives "[a]\nx = 1\ny = 2\n\n[b]". The value is written
     * raw, so callers add quotes for strings.
     */
    static String tomlSet(String text, String sect, String key, String value) {
        // The -1 limit keeps trailing empty strings, so "a\n" splits to ["a", ""] and the join
        // restores the final newline.
        List<String> lines = new ArrayList<>(List.of(text.split("\r?\n", -1)));
        int start = -1, end = lines.size();
        for (int i = 0; i < lines.size(); i++) {
            String s = lines.get(i).strip();
            if (s.equals("[" + sect + "]")) start = i;
            else if (start >= 0 && s.startsWith("[")) { end = i; break; }
        }
        if (start < 0) {
            // An empty line is added first when the text does not already end with one, so the new
            // header starts on its own line.
            if (!lines.isEmpty() && !lines.get(lines.size() - 1).isEmpty()) lines.add("");
            lines.add("[" + sect + "]");
            lines.add(key + " = " + value);
            return String.join("\n", lines) + "\n";
        }
        Pattern kp = Pattern.compile("^\\s*" + Pattern.quote(key) + "\\s*=");
        for (int i = start + 1; i < end; i++) {
            if (kp.matcher(lines.get(i)).find()) { lines.set(i, key + " = " + value); return String.join("\n", lines); }
        }
        // Steps back over blank lines so the new key sits with the section's other keys, not after
        // the gap before the next header.
        int ins = end;
        while (ins > start + 1 && lines.get(ins - 1).isBlank()) ins--;
        lines.add(ins, key + " = " + value);
        return String.join("\n", lines);
    }

    /**
     * Splits state.toml into chunks, each beginning at a [[package]] or [[feature]] line. Any text
     * before the first such line, such as format_version, forms a leading chunk of its own. Lines
     * are re-joined with "\n", so concatenating the blocks gives back the file with CRLF turned
     * into LF.
     */
    static List<String> stateBlocks(String text) {
        List<String> blocks = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        for (String raw : text.split("\r?\n")) {
            String s = raw.strip();
            if (s.equals("[[package]]") || s.equals("[[feature]]")) {
                if (cur.length() > 0) blocks.add(cur.toString());
                cur.setLength(0);
            }
            cur.append(raw).append('\n');
        }
        if (cur.length() > 0) blocks.add(cur.toString());
        return blocks;
    }

    /**
     * Finds the first line in the block of the form key = value, with the value optionally quoted
     * and free of quotes and line breaks. Because a block includes its [feature.values] lines,
     * this also reads keys such as resolution or scanlines. For example, enabled = true gives
     * true, and resolution = "2x" gives 2x.
     */
    static String blockValue(String block, String key) {
        Matcher m = Pattern.compile("(?m)^\\s*" + Pattern.quote(key) + "\\s*=\\s*\"?([^\"\\r\\n]*)\"?\\s*$").matcher(block);
        return m.find() ? m.group(1) : null;
    }

    /**
     * Returns the first [[feature]] block whose package_id equals pkg, or null when there is none.
     */
    static String featureBlock(List<String> blocks, String pkg) {
        for (String b : blocks) if (b.strip().startsWith("[[feature]]") && pkg.equals(blockValue(b, "package_id"))) return b;
        return null;
    }

    /**
     * Builds the video-page JSON, filling in a default wherever a file, section or key is missing.
     * When the resolution feature is absent, the resolution is "4x". When it is present and its
     * enabled value is not "false", the result is its stored resolution or "4x". When it is
     * explicitly disabled, the result is "1x". Scanlines and screen model count only when the CRT
     * feature's enabled value is "true", while strength is read whether or not that feature is
     * enabled.
     */
    static String readGame() throws IOException {
        synchronized (fileLock) {
        String s = Files.exists(settingsFile()) ? Files.readString(settingsFile(), StandardCharsets.UTF_8) : "";
        List<String> blocks = stateBlocks(Files.exists(stateFile()) ? Files.readString(stateFile(), StandardCharsets.UTF_8) : "");
        String res = featureBlock(blocks, PKG_RES), crt = featureBlock(blocks, PKG_CRT);
        Map<String, Object> o = new LinkedHashMap<>();
        // Reports whether the game executable exists in the game folder.
        o.put("found", Files.isRegularFile(game.resolve(EXE)));
        o.put("gameFolder", game.toString());
        o.put("disc", orDefault(tomlGet(s, "disc", "path"), ""));
        o.put("fullscreen", orDefault(tomlGet(s, "video", "fullscreen"), "0"));
        o.put("windowWidth", orDefault(tomlGet(s, "video", "window_width"), "960"));
        o.put("vsync", orDefault(tomlGet(s, "video", "vsync"), "on"));
        o.put("renderThread", "true".equals(tomlGet(s, "video", "render_thread")));
        o.put("resolution", res != null && !"false".equals(blockValue(res, "enabled"))
                ? orDefault(blockValue(res, "resolution"), "4x") : (res == null ? "4x" : "1x"));
        boolean sc = crt != null && "true".equals(blockValue(crt, "enabled"));
        o.put("scanlines", sc && "on".equals(blockValue(crt, "scanlines")));
        o.put("strength", Integer.parseInt(orDefault(crt == null ? null : blockValue(crt, "scanline_strength"), "50")));
        o.put("screenModel", sc ? orDefault(blockValue(crt, "screen_model"), "default") : "default");
        return json(o);
        }
    }

    /**
     * Treats null and whitespace-only values alike as missing.
     */
    static String orDefault(String v, String d) { return v == null || v.isBlank() ? d : v; }

    /**
     * Changes only the settings keys present in q, clamping or whitelisting each value, and always
     * sets skip_launcher to true. state.toml is rewritten only when one of the four video-feature
     * keys is supplied. Values not supplied are carried over from the existing blocks. All package
     * and feature blocks for both ids are then dropped and fresh ones appended, so repeated saves
     * never duplicate them.
     */
    static void writeGame(Map<String, String> q) throws IOException {
        synchronized (fileLock) {
        // Starting text used when settings.toml does not exist yet.
        String s = Files.exists(settingsFile()) ? Files.readString(settingsFile(), StandardCharsets.UTF_8)
                : "# psxrecomp user settings - written by the launcher. Safe to hand-edit.\n\nsettings_format = 2\n";
        // Clamped to 0..2, and non-numeric input becomes 0. For example, "5" gives 2.
        if (q.containsKey("fullscreen")) s = tomlSet(s, "video", "fullscreen", String.valueOf(clamp(q.get("fullscreen"), 0, 2, 0)));
        // Clamped to 640..7680 with 960 as the fallback. For example, "500" gives 640.
        if (q.containsKey("windowWidth")) s = tomlSet(s, "video", "window_width", String.valueOf(clamp(q.get("windowWidth"), 640, 7680, 960)));
        if (q.containsKey("vsync")) {
            String v = q.get("vsync");
            if (!v.equals("on") && !v.equals("off") && !v.equals("adaptive")) v = "on";
            // Written as a quoted string; any value other than on, off or adaptive becomes "on".
            s = tomlSet(s, "video", "vsync", "\"" + v + "\"");
        }
        if (q.containsKey("renderThread")) s = tomlSet(s, "video", "render_thread", "true".equals(q.get("renderThread")) ? "true" : "false");
        s = tomlSet(s, "launcher", "skip_launcher", "true");
        atomicWrite(settingsFile(), s);

        if (q.containsKey("resolution") || q.containsKey("scanlines") || q.containsKey("strength") || q.containsKey("screenModel")) {
            List<String> blocks = stateBlocks(Files.exists(stateFile()) ? Files.readString(stateFile(), StandardCharsets.UTF_8) : "format_version = 2\n");
            String res = featureBlock(blocks, PKG_RES), crt = featureBlock(blocks, PKG_CRT);
            String resV = q.getOrDefault("resolution", res == null ? "4x" : orDefault(blockValue(res, "resolution"), "4x"));
            // Allows one- or two-digit multipliers and the named presets, so "2x", "16x" and
            // "1080p" pass. "100x" or any unknown value becomes "4x".
            if (!resV.matches("\\d{1,2}x|native|720p|1080p|1440p|4k|5k|8k|display|auto|default")) resV = "4x";
            boolean sc = q.containsKey("scanlines") ? "true".equals(q.get("scanlines")) : (crt != null && "on".equals(blockValue(crt, "scanlines")));
            // A strength sent in q is clamped to 1..100, while a strength carried over from the
            // file is parsed as stored.
            int strength = q.containsKey("strength") ? clamp(q.get("strength"), 1, 100, 50)
                    : Integer.parseInt(orDefault(crt == null ? null : blockValue(crt, "scanline_strength"), "50"));
            String model = q.getOrDefault("screenModel", crt == null ? "default" : orDefault(blockValue(crt, "screen_model"), "default"));
            if (!model.matches("default|crt|composite|trinitron")) model = "default";
            // The CRT feature is enabled whenever scanlines are on or a non-default screen model
            // is chosen. For example, scanlines false with screenModel crt writes enabled = true
            // with scanlines = "off".
            boolean crtOn = sc || !model.equals("default");

            StringBuilder sb = new StringBuilder();
            for (String b : blocks) {
                String t = b.strip();
                boolean drop = (t.startsWith("[[package]]") && (PKG_RES.equals(blockValue(b, "id")) || PKG_CRT.equals(blockValue(b, "id"))))
                        || (t.startsWith("[[feature]]") && (PKG_RES.equals(blockValue(b, "package_id")) || PKG_CRT.equals(blockValue(b, "package_id"))));
                if (!drop) sb.append(b);
            }
            // If every block was dropped, the format_version header is restored so the file still
            // starts with it.
            if (sb.length() == 0) sb.append("format_version = 2\n");
            // Guarantees a line break before the appended blocks so they don't join the last
            // existing line.
            if (sb.charAt(sb.length() - 1) != '\n') sb.append('\n');
            // Trims the blank lines that the dropped blocks leave behind, so repeated saves don't
            // grow the file by one blank line each.
            while (sb.length() > 1 && sb.charAt(sb.length() - 2) == '\n') sb.setLength(sb.length() - 1);
            sb.append("\n[[package]]\nid = \"").append(PKG_RES).append("\"\n");
            sb.append("\n[[package]]\nid = \"").append(PKG_CRT).append("\"\n");
            // The resolution feature is always written with enabled = true.
            sb.append("\n[[feature]]\npackage_id = \"").append(PKG_RES).append("\"\nid = \"internal-resolution\"\nenabled = true\n")
              .append("[feature.values]\nresolution = \"").append(resV).append("\"\n");
            sb.append("\n[[feature]]\npackage_id = \"").append(PKG_CRT).append("\"\nid = \"crt-filter\"\nenabled = ").append(crtOn).append("\n")
              .append("[feature.values]\nscanline_strength = \"").append(strength).append("\"\n")
              .append("scanlines = \"").append(sc ? "on" : "off").append("\"\n")
              .append("screen_model = \"").append(model).append("\"\n");
            Files.createDirectories(stateFile().getParent());
            atomicWrite(stateFile(), sb.toString());
        }
        }
    }

    /**
     * Parses the trimmed text and clamps it to [lo, hi]. Any failure, including a null v whose
     * trim throws, returns d. For example, clamp(" 75 ", 0, 60, 10) gives 60, and clamp("abc", 0,
     * 60, 10) gives 10.
     */
    static int clamp(String v, int lo, int hi, int d) {
        try { return Math.max(lo, Math.min(hi, Integer.parseInt(v.trim()))); } catch (Exception e) { return d; }
    }

    /**
     * Writes a sibling ".tmp" file and moves it over the target with ATOMIC_MOVE, so a reader sees
     * either the old or the new complete file. The target's folder must already exist, and
     * Files.move throws if the file system cannot move atomically.
     */
    static void atomicWrite(Path f, String s) throws IOException {
        Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
        Files.writeString(tmp, s, StandardCharsets.UTF_8);
        Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * INPUTS, PAD_DEFAULTS and KEY_DEFAULTS are parallel arrays of 24 entries each, where index i
     * of both default arrays belongs to INPUTS[i]. For example, "cross" at index 4 defaults to pad
     * "a" and key "X". Reordering one array without the others mismatches every default after the
     * change.
     */
    static final String[] INPUTS = {"up","down","left","right","cross","circle","square","triangle",
            "l1","r1","l2","r2","l3","r3","start","select",
            "ls_up","ls_down","ls_left","ls_right","rs_up","rs_down","rs_left","rs_right"};
    static final String[] PAD_DEFAULTS = {"dpup","dpdown","dpleft","dpright","a","b","x","y",
            "leftshoulder","rightshoulder","lefttrigger","righttrigger","leftstick","rightstick",
            "start","back","lefty-","lefty+","leftx-","leftx+","righty-","righty+","rightx-","rightx+"};
    static final String[] KEY_DEFAULTS = {"Up","Down","Left","Right","X","S","Z","A","Q","W","E","R","T","Y","Return","Right Shift",
            "Up","Down","Left","Right","None","None","None","None"};
    /**
     * The pad source names writeBind accepts, after lowercasing; "none" is among them.
     */
    static final Set<String> PAD_SOURCES = Set.of("a","b","x","y","back","start","guide","leftshoulder","rightshoulder",
            "lefttrigger","righttrigger","leftstick","rightstick","dpup","dpdown","dpleft","dpright",
            "leftx-","leftx+","lefty-","lefty+","rightx-","rightx+","righty-","righty+","none");

    static Path inputIni() { return game.resolve("input.ini"); }
    static Path keybindsIni() { return game.resolve("keybinds.ini"); }
    /**
     * A missing file reads as empty text, which every parser here treats as having no sections.
     */
    static String readText(Path p) throws IOException { return Files.exists(p) ? Files.readString(p, StandardCharsets.UTF_8) : ""; }

    /**
     * True when the process this launcher started is still alive. Otherwise it scans every OS
     * process for a command path ending in the executable name, so a game started some other way
     * also counts. A process whose command information is unavailable does not match.
     */
    static boolean running() {
        Process p = gameProcess;
        if (p != null && p.isAlive()) return true;
        return ProcessHandle.allProcesses().anyMatch(ph -> ph.info().command()
                .map(c -> c.endsWith(EXE)).orElse(false));
    }

    /**
     * Lists single-bracket header names equal to base or starting with base plus ".", in file
     * order, skipping [[...]] headers. For example, [mapping] and [mapping.pad1] match, while
     * [mappings] does not.
     */
    static List<String> sections(String text, String base) {
        List<String> out = new ArrayList<>();
        for (String raw : text.split("\r?\n")) {
            String s = raw.strip();
            if (!s.startsWith("[") || !s.endsWith("]") || s.startsWith("[[")) continue;
            String n = s.substring(1, s.length() - 1);
            if (n.equals(base) || n.startsWith(base + ".")) out.add(n);
        }
        return out;
    }

    /**
     * Assembles the controls JSON by hand, quoting string values through esc. The deadzone is
     * stored in raw units 0..32767 and reported as a percent: the default 3276 gives round(9.998)
     * = 10. Devices come from "id = name" lines in [gamepads], skipping blanks and ";" comments.
     * Pad bindings are read from the last mapping section in file order and key bindings from
     * [player1], with the defaults filled in for any missing entry.
     */
    static String readControls() throws IOException {
        synchronized (fileLock) {
        String s = readText(settingsFile()), pad = readText(inputIni()), key = readText(keybindsIni());
        StringBuilder sb = new StringBuilder("{");
        sb.append("\"running\":").append(running());
        sb.append(",\"device\":\"").append(esc(orDefault(tomlGet(s, "controller", "p1_device"), "auto"))).append('"');
        sb.append(",\"mode\":\"").append(esc(orDefault(tomlGet(s, "controller", "p1_mode"), "analog"))).append('"');
        int dz = clamp(orDefault(tomlGet(s, "controller", "p1_deadzone"), "3276"), 0, 32767, 3276);
        sb.append(",\"deadzone\":").append(Math.round(dz * 100.0 / 32767.0));
        sb.append(",\"devices\":[");
        boolean first = true;
        String cur = "";
        for (String raw : pad.split("\r?\n")) {
            String t = raw.strip();
            if (t.startsWith("[")) { cur = t; continue; }
            if (!cur.equals("[gamepads]") || t.isEmpty() || t.startsWith(";")) continue;
            int i = t.indexOf('=');
            if (i <= 0) continue;
            sb.append(first ? "" : ",").append("{\"id\":\"").append(esc(t.substring(0, i).strip()))
              .append("\",\"name\":\"").append(esc(t.substring(i + 1).strip())).append("\"}");
            first = false;
        }
        sb.append("],\"pad\":{");
        List<String> psec = sections(pad, "mapping");
        // When several mapping sections exist, the last one listed is the one shown; writeBind
        // updates all of them.
        String psel = psec.isEmpty() ? "mapping" : psec.get(psec.size() - 1);
        for (int i = 0; i < INPUTS.length; i++)
            sb.append(i > 0 ? "," : "").append('"').append(INPUTS[i]).append("\":\"")
              .append(esc(orDefault(tomlGet(pad, psel, INPUTS[i]), PAD_DEFAULTS[i]))).append('"');
        sb.append("},\"key\":{");
        for (int i = 0; i < INPUTS.length; i++)
            sb.append(i > 0 ? "," : "").append('"').append(INPUTS[i]).append("\":\"")
              .append(esc(orDefault(tomlGet(key, "player1", INPUTS[i]), KEY_DEFAULTS[i]))).append('"');
        return sb.append("}}").toString();
        }
    }

    /**
     * Changes only the controller keys present in q. The device must be auto, keyboard, none or 32
     * hex digits, and anything else becomes auto. Mode is digital only for the exact value
     * "digital" and analog otherwise.
     */
    static void writeControls(Map<String, String> q) throws IOException {
        synchronized (fileLock) {
        String s = readText(settingsFile());
        if (q.containsKey("device")) {
            String d = q.get("device").strip();
            if (!d.matches("auto|keyboard|none|[0-9a-fA-F]{32}")) d = "auto";
            s = tomlSet(s, "controller", "p1_device", "\"" + d + "\"");
        }
        if (q.containsKey("mode")) s = tomlSet(s, "controller", "p1_mode", "digital".equals(q.get("mode")) ? "\"digital\"" : "\"analog\"");
        if (q.containsKey("deadzone")) {
            // The percent is clamped to 0..60 (10 when invalid) and converted to units. For
            // example, 10% gives round(3276.7) = 3277, which readControls reports back as 10. The
            // same number is written to both deadzone keys.
            int pct = clamp(q.get("deadzone"), 0, 60, 10);
            int units = (int) Math.round(pct * 32767 / 100.0);
            s = tomlSet(s, "controller", "p1_deadzone", String.valueOf(units));
            s = tomlSet(s, "controller", "deadzone", String.valueOf(units));
        }
        atomicWrite(settingsFile(), s);
        }
    }

    /**
     * Returns the position in INPUTS, or -1 for an unknown name.
     */
    static int inputIndex(String name) {
        for (int i = 0; i < INPUTS.length; i++) if (INPUTS[i].equals(name)) return i;
        return -1;
    }

    /**
     * Unknown input names and any value of which other than pad or key are ignored without writing
     * anything. A pad value is lowercased, must be in PAD_SOURCES, and is written into every
     * mapping section, or a new [mapping] when there is none. A key value must be 1 to 24
     * characters of letters, digits, space or the listed punctuation, so "Right Shift" and "None"
     * pass, and it goes under [player1].
     */
    static void writeBind(String which, String input, String value) throws IOException {
        if (inputIndex(input) < 0) return;
        synchronized (fileLock) {
        if (which.equals("pad")) {
            String v = value.strip().toLowerCase();
            if (!PAD_SOURCES.contains(v)) return;
            String text = readText(inputIni());
            List<String> secs = sections(text, "mapping");
            if (secs.isEmpty()) secs = List.of("mapping");
            for (String sec : secs) text = tomlSet(text, sec, input, v);
            atomicWrite(inputIni(), text);
        } else if (which.equals("key")) {
            String v = value.strip();
            if (!v.matches("[A-Za-z0-9 '\\-=\\[\\];,./`\\\\]{1,24}")) return;
            atomicWrite(keybindsIni(), tomlSet(readText(keybindsIni()), "player1", input, v));
        }
        }
    }

    /**
     * Passes each default through writeBind, so each one is validated and the file is rewritten
     * once per input, each time under its own lock. Any which other than "pad" sends key defaults,
     * which writeBind applies only when which is "key".
     */
    static void resetBinds(String which) throws IOException {
        for (int i = 0; i < INPUTS.length; i++)
            writeBind(which, INPUTS[i], which.equals("pad") ? PAD_DEFAULTS[i] : KEY_DEFAULTS[i]);
    }

    /**
     * Reads the card path from [memcard] cardN, falling back to ../saves/cardN.mcd. Forward
     * slashes are converted, and a relative path is resolved against the game folder. With the
     * default, card 1 ends up in a saves folder beside the game folder.
     */
    static Path cardPath(String settingsText, int n) {
        String rel = orDefault(tomlGet(settingsText, "memcard", "card" + n), "../saves/card" + n + ".mcd");
        Path p = Path.of(rel.replace('/', File.separatorChar));
        return (p.isAbsolute() ? p : game.resolve(p)).normalize();
    }

    /**
     * Returns JSON members without braces, for readCards to embed. An image is examined only when
     * it is exactly 131072 bytes and starts with "MC". Directory frames 1 to 15 lie at a 128-byte
     * stride, and a status byte from 0x51 to 0x53 counts as used. For 0x51 entries it reads a
     * 3-byte little-endian size, a 20-byte id at offset 10, and a title from offset 4 of block
     * i×8192. A size of 16384 shows as 2 blocks, and 0 shows as 1.
     */
    static String cardJson(Path p) {
        StringBuilder sb = new StringBuilder();
        int used = 0;
        boolean valid = false;
        List<String> saves = new ArrayList<>();
        try {
            if (Files.isRegularFile(p) && Files.size(p) == 131072) {
                byte[] d = Files.readAllBytes(p);
                valid = d[0] == 'M' && d[1] == 'C';
                for (int i = 1; i <= 15 && valid; i++) {
                    int st = d[i * 128] & 0xff;
                    if (st >= 0x51 && st <= 0x53) used++;
                    if (st == 0x51) {
                        int size = (d[i*128+4]&0xff) | (d[i*128+5]&0xff)<<8 | (d[i*128+6]&0xff)<<16;
                        String pid = new String(d, i*128+10, 20, StandardCharsets.US_ASCII).replace("\0", "").strip();
                        int off = i*8192 + 4, len = 0;
                        while (len < 64 && d[off + len] != 0) len++;
                        // The title is decoded as MS932 up to the first NUL or 64 bytes. NFKC
                        // folds full-width characters to their plain forms, and whitespace runs
                        // collapse to single spaces. An empty title falls back to the id.
                        String title = Normalizer.normalize(new String(d, off, len, Charset.forName("MS932")), Normalizer.Form.NFKC)
                                .replaceAll("\\s+", " ").strip();
                        saves.add("{\"title\":\"" + esc(title.isEmpty() ? pid : title) + "\",\"file\":\"" + esc(pid)
                                + "\",\"blocks\":" + Math.max(1, size / 8192) + "}");
                    }
                }
            }
        } catch (Exception e) { valid = false; }
        // An exception sets valid to false but keeps whatever used count and saves were gathered
        // before it.
        sb.append("\"exists\":").append(Files.isRegularFile(p)).append(",\"valid\":").append(valid)
          .append(",\"used\":").append(used).append(",\"saves\":[").append(String.join(",", saves)).append(']');
        return sb.toString();
    }

    static String readCards() throws IOException {
        synchronized (fileLock) {
        String s = readText(settingsFile());
        // Reports both slots. A slot counts as enabled unless its enableN key is exactly "false".
        StringBuilder sb = new StringBuilder("{\"running\":").append(running()).append(",\"cards\":[");
        for (int n = 1; n <= 2; n++) {
            Path p = cardPath(s, n);
            sb.append(n > 1 ? "," : "").append("{\"n\":").append(n)
              .append(",\"enabled\":").append(!"false".equals(tomlGet(s, "memcard", "enable" + n)))
              .append(",\"path\":\"").append(esc(p.toString())).append("\",\"name\":\"").append(esc(p.getFileName().toString())).append("\",")
              .append(cardJson(p)).append('}');
        }
        return sb.append("]}").toString();
        }
    }

    /**
     * The slot is clamped to 1 or 2. Only supplied keys change. A path has its backslashes turned
     * into slashes and its quotes removed, so it stays one quoted string. Called by /api/cards and
     * by cardAction.
     */
    static void writeCard(Map<String, String> q) throws IOException {
        int n = clamp(q.getOrDefault("n", "1"), 1, 2, 1);
        synchronized (fileLock) {
        String s = readText(settingsFile());
        if (q.containsKey("enabled")) s = tomlSet(s, "memcard", "enable" + n, "true".equals(q.get("enabled")) ? "true" : "false");
        if (q.containsKey("path")) s = tomlSet(s, "memcard", "card" + n, "\"" + q.get("path").replace('\\', '/').replace("\"", "") + "\"");
        atomicWrite(settingsFile(), s);
        }
    }

    /**
     * Builds a 131072-byte image. Frame 0 starts with "MC"; frames 1 to 15 get 0xA0 at byte 0 and
     * 0xFF at bytes 8 and 9; frames 16 to 35 get 0xFF at bytes 0 to 3, 8 and 9. The last byte of
     * each of these frames is the XOR of its first 127 bytes.
     */
    static byte[] blankCard() {
        byte[] d = new byte[131072];
        d[0] = 'M'; d[1] = 'C';
        IntConsumer cs = b -> {
            int x = 0;
            for (int i = 0; i < 127; i++) x ^= d[b*128 + i];
            d[b*128 + 127] = (byte) x;
        };
        // Each checksum is computed only after its frame's bytes are filled, so moving a cs call
        // earlier would store a wrong value.
        cs.accept(0);
        for (int i = 1; i <= 15; i++) {
            d[i*128] = (byte) 0xA0; d[i*128+8] = (byte) 0xFF; d[i*128+9] = (byte) 0xFF;
            cs.accept(i);
        }
        for (int i = 16; i <= 35; i++) {
            for (int j = 0; j < 4; j++) d[i*128 + j] = (byte) 0xFF;
            d[i*128+8] = (byte) 0xFF; d[i*128+9] = (byte) 0xFF;
            cs.accept(i);
        }
        // Copies the finished header frame to offset 8064, the last 128 bytes of the first
        // 8192-byte block.
        System.arraycopy(d, 0, d, 8064, 128);
        return d;
    }

    /**
     * "open" shows the card, or its folder, in the file explorer and works even while the game
     * runs. Every other action is refused while it runs. "backup" copies the card into a backups
     * folder under a timestamped name such as card1-<yyyyMMdd-HHmmss>.mcd. Because Files.copy does
     * not replace, a second backup within the same second reports an error. "browse" and "new"
     * open a dialog in the card's current folder.
     */
    static String cardAction(Map<String, String> q) {
        try {
            int n = clamp(q.getOrDefault("n", "1"), 1, 2, 1);
            String action = q.getOrDefault("action", "");
            Path cur = cardPath(readText(settingsFile()), n);
            // A path with no parent, such as a bare root, falls back to the game folder.
            Path dir = cur.getParent() != null ? cur.getParent() : game;

            if (action.equals("open")) {
                Files.createDirectories(dir);
                new ProcessBuilder("explorer.exe", Files.exists(cur) ? "/select," + cur : dir.toString()).start();
                return json(Map.of("ok", true));
            }
            if (running()) return json(Map.of("ok", false, "message", "Close the game first"));

            switch (action) {
                case "backup" -> {
                    if (!Files.isRegularFile(cur)) return json(Map.of("ok", false, "message", "This card has no file yet"));
                    Path bdir = dir.resolve("backups");
                    Files.createDirectories(bdir);
                    String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
                    Path backup = bdir.resolve(cur.getFileName().toString().replaceFirst("\\.mcd$", "") + "-" + stamp + ".mcd");
                    Files.copy(cur, backup);
                    return json(Map.of("ok", true, "message", "Backed up to " + backup.getFileName()));
                }
                case "browse", "new" -> {
                    String picked = pickCard(action.equals("new"), dir, n);
                    if (picked.isEmpty()) return json(Map.of("ok", true));
                    Path file = Path.of(picked);
                    if (action.equals("new")) {
                        // A new card gets .mcd appended if its name lacks it, is refused if the
                        // file already exists, and is then written blank.
                        if (!file.getFileName().toString().toLowerCase().endsWith(".mcd")) file = file.resolveSibling(file.getFileName() + ".mcd");
                        if (Files.exists(file)) return json(Map.of("ok", false, "message", "That file already exists - pick a new name"));
                        Files.write(file, blankCard());
                    } else if (!Files.isRegularFile(file) || Files.size(file) != 131072) {
                        return json(Map.of("ok", false, "message", "Not a PS1 memory card image (128 KB .mcd)"));
                    }
                    // writeCard takes fileLock itself, and the slot is switched to enabled along
                    // with the new path.
                    writeCard(Map.of("n", String.valueOf(n), "path", file.toString(), "enabled", "true"));
                    return json(Map.of("ok", true, "message", "Card " + n + ": " + file.getFileName()));
                }
                default -> { return json(Map.of("ok", false, "message", "Unknown action")); }
            }
        } catch (Exception e) {
            // String.valueOf turns a null message into "null", because Map.of rejects null values.
            return json(Map.of("ok", false, "message", String.valueOf(e.getMessage())));
        }
    }

    /**
     * Allows only one native dialog at a time; a second dialog request blocks until the first
     * closes.
     */
    static final Object dialogLock = new Object();

    /**
     * The saved path is tried first, with a relative path resolved against the game folder.
     * Failing that, it takes the alphabetically first .cue in a "disc" folder beside root, then in
     * one beside the game folder. A discovered file is saved through setDisc so later calls find
     * it directly. Returns null when nothing is found.
     */
    static Path findDisc() throws IOException {
        String s = tomlGet(readText(settingsFile()), "disc", "path");
        if (s != null && !s.isBlank()) {
            Path p = Path.of(s.replace('/', File.separatorChar));
            if (!p.isAbsolute()) p = game.resolve(p).normalize();
            if (Files.isRegularFile(p)) return p;
            // saved path is missing - fall back to a .cue in a "disc" folder
        }
        for (Path candidate : new Path[]{root.resolveSibling("disc"), game.resolveSibling("disc")}) {
            if (!Files.isDirectory(candidate)) continue;
            try (Stream<Path> l = Files.list(candidate)) {
                Optional<Path> first = l.filter(p -> p.getFileName().toString().toLowerCase().endsWith(".cue")).sorted().findFirst();
                if (first.isPresent()) { setDisc(first.get()); return first.get(); }
            }
        }
        return null;
    }

    static void setDisc(Path p) throws IOException {
        synchronized (fileLock) {
        String s = readText(settingsFile());
        // Stored as an absolute path with forward slashes inside quotes, a form findDisc and
        // tomlGet read back unchanged.
        atomicWrite(settingsFile(), tomlSet(s, "disc", "path", "\"" + p.toAbsolutePath().toString().replace('\\', '/') + "\""));
        }
    }

    /**
     * invokeAndWait runs the dialog on the event thread and blocks this request thread until the
     * user closes it. An undecorated, always-on-top owner frame is shown so the dialog appears in
     * front of other windows, and the frame is disposed in finally. Returns the absolute path, or
     * "" when cancelled.
     */
    static String pickDisc() throws Exception {
        synchronized (dialogLock) {
        AtomicReference<String> chosen = new AtomicReference<>("");
        SwingUtilities.invokeAndWait(() -> {
            try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); } catch (Exception ignored) {}
            JFrame owner = new JFrame();
            owner.setUndecorated(true);
            owner.setAlwaysOnTop(true);
            owner.setLocationRelativeTo(null);
            owner.setVisible(true);
            owner.toFront();
            try {
                FileDialog dlg = new FileDialog(owner, "Choose your Ghost in the Shell (USA) .cue", FileDialog.LOAD);
                dlg.setFile("*.cue");
                dlg.setFilenameFilter((d, name) -> name.toLowerCase().endsWith(".cue"));
                dlg.setVisible(true);
                if (dlg.getFile() != null) chosen.set(new File(dlg.getDirectory(), dlg.getFile()).getAbsolutePath());
            } finally { owner.dispose(); }
        });
        return chosen.get();
        }
    }

    /**
     * Same dialog pattern as pickDisc. With save true, it opens a SAVE dialog suggesting
     * "cardN-new.mcd"; otherwise a LOAD dialog for .mcd files. Both start in dir.
     */
    static String pickCard(boolean save, Path dir, int n) throws Exception {
        synchronized (dialogLock) {
        AtomicReference<String> chosen = new AtomicReference<>("");
        SwingUtilities.invokeAndWait(() -> {
            try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); } catch (Exception ignored) {}
            JFrame owner = new JFrame();
            owner.setUndecorated(true);
            owner.setAlwaysOnTop(true);
            owner.setLocationRelativeTo(null);
            owner.setVisible(true);
            owner.toFront();
            try {
                FileDialog dlg = new FileDialog(owner, save ? "Name the new memory card for slot " + n
                        : "Choose a memory card for slot " + n, save ? FileDialog.SAVE : FileDialog.LOAD);
                dlg.setDirectory(dir.toString());
                dlg.setFile(save ? "card" + n + "-new.mcd" : "*.mcd");
                dlg.setFilenameFilter((d, name) -> name.toLowerCase().endsWith(".mcd"));
                dlg.setVisible(true);
                if (dlg.getFile() != null) chosen.set(new File(dlg.getDirectory(), dlg.getFile()).getAbsolutePath());
            } finally { owner.dispose(); }
        });
        return chosen.get();
        }
    }

    /**
     * Lists image files in app/assets/backgrounds, sorted by name, as paths relative to the app
     * folder so the page can fetch them through file. The music flag reports whether
     * assets/music.mp3 exists.
     */
    static String backgrounds() throws IOException {
        Path imgs = app.resolve("assets").resolve("backgrounds");
        List<String> imgList = new ArrayList<>();
        if (Files.isDirectory(imgs)) {
            try (Stream<Path> l = Files.list(imgs)) {
                l.filter(Files::isRegularFile).map(p -> p.getFileName().toString())
                        .filter(n -> n.toLowerCase().matches(".*\\.(jpg|jpeg|png|webp|gif)$")).sorted().forEach(imgList::add);
            }
        }
        StringBuilder sb = new StringBuilder("{\"images\":[");
        // Names go through esc so quotes or backslashes in a file name stay valid inside the JSON
        // array.
        for (int i = 0; i < imgList.size(); i++) sb.append(i > 0 ? "," : "").append('"').append(esc("assets/backgrounds/" + imgList.get(i))).append('"');
        sb.append("],\"music\":").append(Files.isRegularFile(app.resolve("assets").resolve("music.mp3"))).append('}');
        return sb.toString();
    }

    /**
     * Refuses while this launcher's own process is alive. Otherwise it saves the submitted
     * settings through writeGame, checks that the executable exists, resolves a disc and builds
     * the command. The environment variables are set from the request: the FPS counter, corner and
     * style, a dev-input flag unless the device is none, and a frontend command pointing to a .bat
     * or .cmd in root's parent folder. The game's output and error streams go to log files in the
     * game folder, truncated on each launch. Requests run on a thread pool, so play is synchronized
     * to keep a double click from passing the alive check twice and starting two games.
     */
    static synchronized String play(Map<String, String> q) {
        try {
            Process p = gameProcess;
            if (p != null && p.isAlive()) return json(Map.of("ok", false, "message", "The game is already running"));
            writeGame(q);
            Path exe = game.resolve(EXE);
            if (!Files.isRegularFile(exe)) return json(Map.of("ok", false, "message", "Game not found in " + game));
            List<String> cmd = new ArrayList<>(List.of(exe.toString(), "--no-launcher"));
            Path disc = findDisc();
            if (disc == null) return json(Map.of("ok", false, "message", "No disc: put your Ghost in the Shell (USA) .bin + .cue in the disc folder, or use Choose disc"));
            cmd.add("--disc"); cmd.add(disc.toString());
            ProcessBuilder pb = new ProcessBuilder(cmd).directory(game.toFile());
            // Only the exact value "true" turns the counter on; anything else, including no value,
            // sends 0.
            pb.environment().put("PSX_FPS_TELEMETRY", "true".equals(q.get("fpsCounter")) ? "1" : "0");
            for (String bat : new String[]{"Ghost in the Shell Launcher.bat", "Ghost in the Shell Launcher.cmd"}) {
                Path l = root.getParent() == null ? null : root.getParent().resolve(bat);
                if (l != null && Files.isRegularFile(l)) { pb.environment().put("PSX_FRONTEND_CMD", l.toString()); break; }
            }
            if (!orDefault(tomlGet(readText(settingsFile()), "controller", "p1_device"), "auto").equals("none"))
                pb.environment().put("PSX_DEV_INPUT", "1");
            String corner = q.getOrDefault("fpsCorner", "tr");
            // Any corner other than tl, tr, bl or br becomes tr.
            pb.environment().put("PSX_FPS_CORNER", corner.matches("tl|tr|bl|br") ? corner : "tr");
            pb.environment().put("PSX_FPS_STYLE", "chroma".equals(q.get("fpsStyle")) ? "chroma" : "full");
            pb.redirectOutput(game.resolve("launcher_game_out.log").toFile());
            pb.redirectError(game.resolve("launcher_game_err.log").toFile());
            // gameProcess is assigned only after start succeeds, so a failed start leaves the
            // previous value in place.
            gameProcess = pb.start();
            return json(Map.of("ok", true));
        } catch (Exception e) {
            return json(Map.of("ok", false, "message", String.valueOf(e.getMessage())));
        }
    }

    /**
     * For POST, the body (read up to 200000 bytes) replaces the query string; GET uses the raw
     * query. Pairs without "=" are skipped, and a repeated key keeps its last value. URLDecoder
     * turns "+" into a space and throws on a malformed % escape, which handle reports as a 500.
     */
    static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        if (ex.getRequestMethod().equals("POST"))
            query = new String(ex.getRequestBody().readNBytes(200000), StandardCharsets.UTF_8);
        if (query == null || query.isEmpty()) return m;
        for (String kv : query.split("&")) {
            int i = kv.indexOf('=');
            if (i < 0) continue;
            m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                  URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    /**
     * Adds a UTF-8 charset unless the type already names one, marks the reply no-store, and sends
     * the exact byte length before writing the body.
     */
    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type.contains("charset") ? type : type + "; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(b); }
    }

    static String esc(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Writes a flat object. Numbers and booleans go out raw, and every other value becomes a
     * quoted string through String.valueOf. Key order follows the map's iteration: a LinkedHashMap
     * keeps insertion order, while Map.of leaves it unspecified.
     */
    static String json(Map<String, ?> m) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, ?> e : m.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            sb.append('"').append(esc(e.getKey())).append("\":");
            Object v = e.getValue();
            if (v instanceof Number || v instanceof Boolean) sb.append(v);
            else sb.append('"').append(esc(String.valueOf(v))).append('"');
        }
        return sb.append('}').toString();
    }
}

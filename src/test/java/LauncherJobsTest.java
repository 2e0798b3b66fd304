/*
 * Runs the launcher as a child JVM over a temporary folder tree and checks each HTTP job end to
 * end through hand-written socket requests. setUp builds the app root, the game folder and the
 * page and asset files, then starts one shared launcher and reads its port and token from its
 * console output. Most tests talk to that instance and share its game and saves folders, so files
 * one test writes stay visible to later ones. The single-start test starts its own launchers with
 * a separate LOCALAPPDATA. tearDown stops the shared launcher's child processes before the
 * launcher itself.
 */
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** One test a job of shared/jobs.md, against the launcher started as its README starts it. */
class LauncherJobsTest {
    @TempDir static Path tmp;
    static Path game, saves;
    static Launcher main;

    /** A launcher in a child JVM with its own APPDATA, LOCALAPPDATA and TMPDIR, stubs/ first on PATH. */
    record Launcher(Process proc, BufferedReader out, int port, String token) {
        /**
         * Builds the request by hand so a test can send any Host and X-Token, wrong ones included;
         * Connection: close makes the server end the stream, which is what lets readAllBytes
         * return.
         */
        String call(String method, String path, String host, String tok, String body) throws Exception {
            try (Socket s = new Socket("127.0.0.1", port)) {
                byte[] b = body.getBytes(StandardCharsets.UTF_8);
                s.getOutputStream().write((method + " " + path + " HTTP/1.1\r\nHost: " + host + "\r\nX-Token: " + tok
                        + "\r\nConnection: close\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: " + b.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                s.getOutputStream().write(b);
                String r = new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                // Characters 9 to 11 are the status code after "HTTP/1.1 ", and the body starts
                // after the first blank line, so a 200 reply with body ok becomes "200 ok".
                return r.substring(9, 12) + " " + r.substring(r.indexOf("\r\n\r\n") + 4);
            }
        }
        /**
         * get and post always send the launcher's own host and token; post puts /api/ before the
         * action name and sends the body as form data.
         */
        String get(String path) throws Exception { return call("GET", path, "127.0.0.1:" + port, token, ""); }
        String post(String action, String body) throws Exception { return call("POST", "/api/" + action, "127.0.0.1:" + port, token, body); }
    }

    /**
     * Merges stderr into stdout so a single reader sees every line, then blocks until the launcher
     * prints its URL or its refusal, or its output ends.
     */
    static Launcher start(Path localAppData) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", "target/classes", "GitsLauncher", tmp.resolve("root").toString(), game.toString(), "--no-window").redirectErrorStream(true);
        pb.environment().put("APPDATA", tmp.resolve("appdata").toString());
        pb.environment().put("LOCALAPPDATA", localAppData.toString());
        pb.environment().put("TMPDIR", tmp.toString());
        // Putting stubs/ first means the commands the launcher runs by name are found there before
        // any system ones; the ':' separator assumes a Unix-like host.
        pb.environment().put("PATH", Path.of("stubs").toAbsolutePath() + ":" + System.getenv("PATH"));
        Process p = pb.start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
        for (String l; (l = out.readLine()) != null; ) {
            if (l.startsWith("A launcher window")) return new Launcher(p, out, 0, l);
            if (l.startsWith("Open: ")) return new Launcher(p, out, Integer.parseInt(l.replaceAll(".*:(\\d+)/.*", "$1")), l.replaceAll(".*\\?t=", ""));
        }
        // Reached when the output ends with neither line, so the child exited before serving.
        throw new AssertionError("no Open: line");
    }

    @BeforeAll
    static void setUp() throws Exception {
        game = Files.createDirectories(tmp.resolve("game"));
        saves = tmp.resolve("saves");
        Files.createDirectories(tmp.resolve("root/app/assets/backgrounds"));
        Files.writeString(tmp.resolve("root/app/index.html"), "<p>launcher page</p>");
        // notes.txt is not an image, so the backgrounds job is expected to list only a.jpg and
        // b.png, sorted by name.
        for (String f : new String[]{"b.png", "a.jpg", "notes.txt"}) Files.writeString(tmp.resolve("root/app/assets/backgrounds/" + f), "x");
        Files.writeString(tmp.resolve("root/app/assets/music.mp3"), "x");
        // secret.txt lies outside the app folder, as the file the encoded .. request must not
        // reach.
        Files.writeString(tmp.resolve("secret.txt"), "secret");
        main = start(tmp.resolve("local-main"));
    }

    @AfterAll
    static void tearDown() {
        // Children go first: destroying only the launcher could leave a game or helper it started
        // still running.
        main.proc.descendants().forEach(ProcessHandle::destroy);
        main.proc.destroy();
    }

    /** Whether the stand-in explorer logs the text within 5 s. */
    static boolean explorerShows(String text) throws Exception {
        Path log = tmp.resolve("explorer.log");
        // Up to 50 checks 100 ms apart; the sleep sits in the update clause, so it runs only after
        // a failed check.
        for (int i = 0; i < 50; i++, Thread.sleep(100)) if (Files.exists(log) && Files.readString(log).contains(text)) return true;
        return false;
    }

    @Test
    void secondStartIsRefusedAndUnpingedLauncherStops() throws Exception {
        // Both launchers here share a LOCALAPPDATA different from main's, so the second finds the
        // first and refuses without involving main.
        Launcher first = start(tmp.resolve("local-single"));
        assertEquals("200 ok", first.post("ping", ""));
        Launcher second = start(tmp.resolve("local-single"));
        // Port 0 shows start() read the refusal line rather than an Open: URL, and the refused
        // process then exits on its own.
        assertEquals(0, second.port);
        assertTrue(second.proc.waitFor(10, TimeUnit.SECONDS));
        // With no more pings, the watchdog ends the first launcher about 25 s later; the shared
        // launcher is kept pinged meanwhile.
        for (int i = 0; i < 40 && !first.proc.waitFor(1, TimeUnit.SECONDS); i++) main.post("ping", "");
        assertFalse(first.proc.isAlive());
        // The first unread line after the Open: URL must be the stop message, so the launcher
        // prints nothing between serving and stopping.
        assertEquals("Window closed - stopping.", first.out.readLine());
    }

    @Test
    void servesAppFilesAndGuardsTheApi() throws Exception {
        assertEquals("200 <p>launcher page</p>", main.get("/"));
        // A wrong Host is refused even with the right token, and a wrong token even with a
        // localhost Host, so each check works alone.
        assertEquals("403 Forbidden", main.call("GET", "/", "evil.example:80", main.token, ""));
        assertEquals("403 Forbidden", main.call("GET", "/api/status", "localhost:" + main.port, "wrong", ""));
        // %2e%2e decodes to .., and the request must still end in 404 rather than serve a file
        // outside the app folder.
        assertEquals("404 Not found", main.get("/%2e%2e/secret.txt"));
        Files.writeString(tmp.resolve("root/app/a+b%.txt"), "plus");
        // The plus stays a plus and %25 becomes %, so paths are decoded as URL paths, not as form
        // data where + would turn into a space.
        assertEquals("200 plus", main.get("/a+b%25.txt"));
        assertEquals("404 Unknown", main.get("/api/nothing"));
    }

    @Test
    void configIsKeptUnderAppData() throws Exception {
        // Expects an empty config, so it relies on no earlier write to this launcher's settings.
        assertEquals("200 {}", main.get("/api/config"));
        // The form body carries json={"music":false}; the reply is {} and the saved text is read
        // back unchanged, both over HTTP and from settings.json under APPDATA/GitsLauncher.
        assertEquals("200 {}", main.post("config", "json=%7B%22music%22%3Afalse%7D"));
        assertEquals("200 {\"music\":false}", main.get("/api/config"));
        assertEquals("{\"music\":false}", Files.readString(tmp.resolve("appdata/GitsLauncher/settings.json")));
    }

    @Test
    void backgroundsListImagesAndMusic() throws Exception {
        assertEquals("200 {\"images\":[\"assets/backgrounds/a.jpg\",\"assets/backgrounds/b.png\"],\"music\":true}", main.get("/api/backgrounds"));
    }

    @Test
    void videoSettingsAreSavedAndReadBack() throws Exception {
        // fullscreen=5 comes back as "2", so out-of-range values are clamped; renderThread,
        // scanlines and strength return as JSON true and 70, the rest as strings.
        String reply = main.post("game", "fullscreen=5&windowWidth=1280&vsync=adaptive&renderThread=true&resolution=2x&scanlines=true&strength=70&screenModel=crt");
        assertTrue(reply.contains("\"fullscreen\":\"2\",\"windowWidth\":\"1280\",\"vsync\":\"adaptive\",\"renderThread\":true,\"resolution\":\"2x\",\"scanlines\":true,\"strength\":70,\"screenModel\":\"crt\""), reply);
        assertEquals(reply, main.get("/api/game"));
        // Saving also writes skip_launcher into the game's settings.toml and the strength, quoted,
        // into mods/state.toml.
        assertTrue(Files.readString(game.resolve("settings.toml")).contains("[launcher]\nskip_launcher = true"));
        assertTrue(Files.readString(game.resolve("mods/state.toml")).contains("scanline_strength = \"70\""));
    }

    @Test
    void playStartsTheGameWithDiscAndBindsWaitWhileItRuns() throws Exception {
        Path cue = Files.createDirectories(tmp.resolve("disc")).resolve("game.cue");
        Files.writeString(cue, "FILE \"game.bin\" BINARY");
        String disc = main.get("/api/disc");
        // The disc job must report the exact path of the .cue file under tmp/disc.
        assertTrue(disc.contains("\"path\":\"" + cue + "\"") && disc.contains("\"found\":true"), disc);
        // Copies the executable from stubs/game into the game folder so play has something to
        // start; finally deletes it again.
        Files.copy(Path.of("stubs/game/Ghost_in_the_Shell_USA_Recompiled.exe"), game.resolve("Ghost_in_the_Shell_USA_Recompiled.exe"));
        try {
            // A double click: the two requests arrive together, and only one starts the game.
            ExecutorService pool = Executors.newFixedThreadPool(2);
            List<Future<String>> plays = pool.invokeAll(Collections.nCopies(2, () -> main.post("play", "fpsCounter=true&fpsCorner=bl&fpsStyle=chroma")));
            pool.shutdown();
            String replies = plays.get(0).get() + plays.get(1).get();
            // Whichever thread wins, one reply is success and the other the already-running
            // refusal.
            assertTrue(replies.contains("200 {\"ok\":true}") && replies.contains("The game is already running"), replies);
            assertEquals("200 {\"running\":true}", main.get("/api/status"));
            // While the game runs a key bind is answered with running:true and keybinds.ini stays
            // absent, so binds wait for the game to exit.
            assertTrue(main.post("bind", "which=key&input=cross&value=K").contains("\"running\":true"));
            assertFalse(Files.exists(game.resolve("keybinds.ini")));
            Path log = game.resolve("launcher_game_out.log");
            // Waits up to 5 s for the started program to write its arguments and environment into
            // launcher_game_out.log.
            for (int i = 0; i < 50 && !Files.readString(log).contains("PSX_FRONTEND_CMD"); i++) Thread.sleep(100);
            String out = Files.readString(log);
            assertTrue(out.contains("args: --no-launcher --disc " + cue) && out.contains("PSX_FPS_TELEMETRY=1")
                    && out.contains("PSX_FPS_CORNER=bl") && out.contains("PSX_FPS_STYLE=chroma") && out.contains("PSX_DEV_INPUT=1"), out);
        } finally {
            // Stopping the launcher's children ends the game, which the status poll below waits to
            // see.
            main.proc.descendants().forEach(ProcessHandle::destroy);
            Files.delete(game.resolve("Ghost_in_the_Shell_USA_Recompiled.exe"));
        }
        for (int i = 0; i < 50 && main.get("/api/status").contains("true"); i++) Thread.sleep(100);
        assertEquals("200 {\"running\":false}", main.get("/api/status"));
    }

    @Test
    void openShowsTheGameFolder() throws Exception {
        // open answers at once with {}, and the folder then appears in the explorer log.
        assertEquals("200 {}", main.post("open", ""));
        assertTrue(explorerShows(game.toString()));
    }

    @Test
    void controlsAndBindingsAreWritten() throws Exception {
        // The [gamepads] section of input.ini supplies the device list, so the chosen id is echoed
        // back with its name Test Pad.
        Files.writeString(game.resolve("input.ini"), "[gamepads]\n0123456789abcdef0123456789abcdef = Test Pad\n");
        String c = main.post("controls", "device=0123456789abcdef0123456789abcdef&mode=digital&deadzone=25");
        assertTrue(c.contains("\"device\":\"0123456789abcdef0123456789abcdef\",\"mode\":\"digital\",\"deadzone\":25,\"devices\":[{\"id\":\"0123456789abcdef0123456789abcdef\",\"name\":\"Test Pad\"}]"), c);
        // Pad values come back lowercase, Y as y, while key names keep their case, as Space.
        assertTrue(main.post("bind", "which=pad&input=cross&value=Y").contains("\"cross\":\"y\""));
        assertTrue(main.post("bind", "which=key&input=start&value=Space").contains("\"start\":\"Space\""));
        assertTrue(Files.readString(game.resolve("input.ini")).contains("[mapping]\ncross = y"));
        // Resetting restores the defaults: cross to a for the pad, start to Return for the
        // keyboard.
        assertTrue(main.post("bindreset", "which=pad").contains("\"cross\":\"a\""));
        assertTrue(main.post("bindreset", "which=key").contains("\"start\":\"Return\""));
    }

    @Test
    void cardSlotsAreListedAndSwitched() throws Exception {
        Files.createDirectories(saves);
        Files.write(saves.resolve("card1.mcd"), RulesTest.card());
        String r = main.get("/api/cards");
        // used is 2 because the one save in the crafted card spans two blocks.
        assertTrue(r.contains("\"n\":1,\"enabled\":true,\"path\":\"" + saves.resolve("card1.mcd") + "\",\"name\":\"card1.mcd\",\"exists\":true,\"valid\":true,\"used\":2"), r);
        assertTrue(r.contains("\"title\":\"GHOST SAVE\""), r);
        // Switching slot 2 off needs no card file.
        assertTrue(main.post("cards", "n=2&enabled=false").contains("\"n\":2,\"enabled\":false"));
    }

    @Test
    void cardActionsBackUpAndOpen() throws Exception {
        Files.createDirectories(saves);
        Files.write(saves.resolve("card1.mcd"), RulesTest.card());
        assertTrue(main.post("cardaction", "n=1&action=backup").contains("\"ok\":true"));
        // The backup name is the card name, eight digits, a dash and six digits.
        try (var l = Files.list(saves.resolve("backups"))) { assertTrue(l.anyMatch(p -> p.getFileName().toString().matches("card1-\\d{8}-\\d{6}\\.mcd"))); }
        assertEquals("200 {\"ok\":true}", main.post("cardaction", "n=1&action=open"));
        // open logs the card file after /select, so the explorer is asked to highlight it.
        assertTrue(explorerShows("/select," + saves.resolve("card1.mcd")));
    }
}

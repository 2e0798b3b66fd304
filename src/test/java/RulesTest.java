/*
 * Checks the launcher's rules directly through GitsLauncher's static methods, with no server
 * started. Before each test the shared statics root, game and gameProcess are reset to fresh temp
 * folders and no running game, since every method called reads them. Tests that set gameProcess
 * destroy that process in finally so later tests see no game running. card() builds the
 * memory-card image that LauncherJobsTest also writes into its saves folder.
 */
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The rules the jobs rest on, through GitsLauncher's static methods on temp folders. */
class RulesTest {
    /**
     * A new folder for each test, unlike the single static folder in LauncherJobsTest.
     */
    @TempDir Path tmp;

    @BeforeEach
    void folders() throws Exception {
        GitsLauncher.root = tmp.resolve("root");
        GitsLauncher.game = Files.createDirectories(tmp.resolve("game"));
        // null means no game is running, so play and cardAction do not refuse for that reason.
        GitsLauncher.gameProcess = null;
    }

    /** A card with one 2-block save (full-width title) and its continuation frame. */
    static byte[] card() {
        // Only the bytes set below are non-zero in the 131072-byte image, and the readers must
        // report one 2-block save from them.
        byte[] d = new byte[131072];
        d[0] = 'M'; d[1] = 'C';
        d[128] = 0x51; d[128 + 5] = 0x40;
        byte[] id = "BASLUS-00552GITS".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(id, 0, d, 128 + 10, id.length);
        // MS932 stores each full-width character in two bytes; cardJson must return the title as
        // "GHOST SAVE", half-width and with the two wide spaces reduced to one.
        byte[] title = "ＧＨＯＳＴ　　ＳＡＶＥ".getBytes(Charset.forName("MS932"));
        System.arraycopy(title, 0, d, 8192 + 4, title.length);
        d[256] = 0x52;
        return d;
    }

    @Test
    void tomlGetAndSetFollowTheirRules() {
        // The vsync value carries a trailing # comment, which tomlGet strips and tomlSet drops
        // when it replaces the value.
        String t = "[video]\nvsync = \"off\" # note\n[other]\nwidth = 1\n";
        assertEquals("off", GitsLauncher.tomlGet(t, "video", "vsync"));
        // Lookups are per section: width exists only under [other], and a missing section gives
        // null.
        assertNull(GitsLauncher.tomlGet(t, "video", "width"));
        assertNull(GitsLauncher.tomlGet(t, "audio", "vsync"));
        assertEquals("[video]\nvsync = \"on\"\n[other]\nwidth = 1\n", GitsLauncher.tomlSet(t, "video", "vsync", "\"on\""));
        // A new key goes after the last key of its section, before the blank line that leads into
        // the next section.
        assertEquals("[a]\nx = 1\ny = 2\n\n[b]", GitsLauncher.tomlSet("[a]\nx = 1\n\n[b]", "a", "y", "2"));
        // A missing section is appended after a blank line, and the result ends with a newline.
        assertEquals("x = 1\n\n[c]\nk = v\n", GitsLauncher.tomlSet("x = 1", "c", "k", "v"));
    }

    @Test
    void writeGameKeepsOtherBlocksAndNeverDuplicatesItsOwn() throws Exception {
        String other = "format_version = 2\n\n[[package]]\nid = \"other.mod\"\n\n[[feature]]\npackage_id = \"other.mod\"\nid = \"x\"\nenabled = true\n";
        Files.createDirectories(GitsLauncher.stateFile().getParent());
        Files.writeString(GitsLauncher.stateFile(), other);
        GitsLauncher.writeGame(Map.of("resolution", "2x"));
        String once = Files.readString(GitsLauncher.stateFile());
        GitsLauncher.writeGame(Map.of("resolution", "2x"));
        // Writing twice gives identical text: the launcher's own blocks are replaced, not
        // appended, and the other mod's blocks stay first.
        assertEquals(once, Files.readString(GitsLauncher.stateFile()));
        assertTrue(once.startsWith(other), once);
        // split gives exactly 2 parts only when the id occurs once.
        assertEquals(2, once.split("id = \"internal-resolution\"").length);
    }

    @Test
    void valuesAreClampedAndWhitelisted() throws Exception {
        // Every value is out of range or not allowed: 5 becomes "2", width 500 becomes 640, fast
        // becomes on, 100x becomes 4x, strength 0 becomes 1 and lcd becomes default.
        GitsLauncher.writeGame(Map.of("fullscreen", "5", "windowWidth", "500", "vsync", "fast", "resolution", "100x",
                "strength", "0", "screenModel", "lcd", "scanlines", "false"));
        String g = GitsLauncher.readGame();
        assertTrue(g.contains("\"fullscreen\":\"2\",\"windowWidth\":\"640\",\"vsync\":\"on\",\"renderThread\":false,"
                + "\"resolution\":\"4x\",\"scanlines\":false,\"strength\":1,\"screenModel\":\"default\""), g);
        // A non-default screen model turns the CRT feature on even with scanlines off.
        GitsLauncher.writeGame(Map.of("screenModel", "crt"));
        assertTrue(Files.readString(GitsLauncher.stateFile()).contains("enabled = true\n[feature.values]\nscanline_strength = \"1\"\nscanlines = \"off\"\nscreen_model = \"crt\""));
        GitsLauncher.writeControls(Map.of("device", "pad1", "mode", "x", "deadzone", "75"));
        // pad1 is not a known device and becomes auto, mode x becomes analog, and deadzone 75 is
        // clamped to 60.
        assertTrue(GitsLauncher.readControls().startsWith("{\"running\":false,\"device\":\"auto\",\"mode\":\"analog\",\"deadzone\":60,"));
        // Each bind is rejected: an unknown pad value, a key value outside allowed names, an
        // unknown input and an unknown device kind, so neither file is created.
        GitsLauncher.writeBind("pad", "cross", "trigger");
        GitsLauncher.writeBind("key", "cross", "<>");
        GitsLauncher.writeBind("pad", "jump", "a");
        GitsLauncher.writeBind("mouse", "cross", "a");
        assertFalse(Files.exists(GitsLauncher.inputIni()) || Files.exists(GitsLauncher.keybindsIni()));
    }

    @Test
    void deadzonePercentRoundTrips() throws Exception {
        GitsLauncher.writeControls(Map.of("deadzone", "10"));
        // 10 percent is stored as 3277 under both keys and read back as 10.
        assertTrue(Files.readString(GitsLauncher.settingsFile()).contains("p1_deadzone = 3277\ndeadzone = 3277"));
        assertTrue(GitsLauncher.readControls().contains("\"deadzone\":10,"));
    }

    @Test
    void cardJsonReadsCraftedBlankAndForeignImages() throws Exception {
        Path p = tmp.resolve("c.mcd");
        Files.write(p, card());
        assertEquals("\"exists\":true,\"valid\":true,\"used\":2,\"saves\":[{\"title\":\"GHOST SAVE\",\"file\":\"BASLUS-00552GITS\",\"blocks\":2}]", GitsLauncher.cardJson(p));
        Files.write(p, GitsLauncher.blankCard());
        assertEquals("\"exists\":true,\"valid\":true,\"used\":0,\"saves\":[]", GitsLauncher.cardJson(p));
        Files.write(p, new byte[100]);
        // 100 zero bytes count as an existing file but not a valid card.
        assertEquals("\"exists\":true,\"valid\":false,\"used\":0,\"saves\":[]", GitsLauncher.cardJson(p));
    }

    @Test
    void playRefusesWithoutGameOrDiscAndWhileRunning() throws Exception {
        // With no executable the game-not-found message comes first; with it present and no disc,
        // the disc message follows.
        assertTrue(GitsLauncher.play(Map.of()).contains("Game not found in " + GitsLauncher.game));
        Files.writeString(GitsLauncher.game.resolve(GitsLauncher.EXE), "");
        assertTrue(GitsLauncher.play(Map.of()).contains("No disc"));
        // sleep 10 gives a process alive throughout the call; the running refusal wins even with
        // no disc, so that check comes before the disc check.
        GitsLauncher.gameProcess = new ProcessBuilder("sleep", "10").start();
        try { assertTrue(GitsLauncher.play(Map.of()).contains("The game is already running")); }
        finally { GitsLauncher.gameProcess.destroy(); }
    }

    @Test
    void cardActionRefusesUnknownMissingAndWhileRunning() throws Exception {
        // An unknown action is refused before any slot is looked at; slot 2 has no card file in a
        // fresh game folder.
        assertTrue(GitsLauncher.cardAction(Map.of("action", "erase")).contains("Unknown action"));
        assertTrue(GitsLauncher.cardAction(Map.of("n", "2", "action", "backup")).contains("This card has no file yet"));
        GitsLauncher.gameProcess = new ProcessBuilder("sleep", "10").start();
        // With a game running the backup is refused before the missing file is noticed, so the
        // running check comes first.
        try { assertTrue(GitsLauncher.cardAction(Map.of("action", "backup")).contains("Close the game first")); }
        finally { GitsLauncher.gameProcess.destroy(); }
    }
}

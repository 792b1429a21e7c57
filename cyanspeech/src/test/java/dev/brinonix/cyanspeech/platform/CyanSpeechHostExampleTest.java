/*
 * Runs the host game's Main in a separate JVM for each scripted session, writes the script's lines
 * to its standard input and asserts on the tagged lines it prints ([chat], [screen],
 * [suggestions], [actionbar], [voicechat]) and on the settings.json it leaves in the game
 * directory. Each test gets an empty game directory from freshGame, named after the test and
 * loader so the Fabric and Quilt runs never share files. A directory can be passed to run more
 * than once, and a later process then reads what an earlier one saved. CyanSpeechModernHostTest
 * reuses run and freshGame with other loaders and versions.
 */
package dev.brinonix.cyanspeech.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.main.Main;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Runs the host example (the stand-in game's main) on Fabric and Quilt 1.21.10 with scripted input,
 * as a player would type it, and checks what the game prints and what the mod saves.
 */
class CyanSpeechHostExampleTest {
    /**
     * Relative, so it resolves against the working directory; every directory freshGame empties
     * lies under it.
     */
    private static final Path GAMES = Path.of("target", "host-games");

    /** J1, J2: the universal entrypoint starts the loader's client with commands, chat, keys and tick. */
    @ParameterizedTest
    @ValueSource(strings = {"fabric", "quilt"})
    void startsTheLoadersClientThroughTheUniversalEntrypoint(String loader) throws Exception {
        Path game = freshGame("start-" + loader);
        // All lines go to one process in order, so later lines see the state left by earlier ones,
        // such as the chat setting turned off before the toggle key is pressed.
        String output = run(loader, game, "/cyanspeech", "/cyanspeech say hello world", "/cyanspeech voice",
                "complete /cyanspeech voice piper-00", "/cyanspeech:settings chat off", "/cyanspeech voice nobody",
                "chat good game", "key key.keyboard.v");
        assertTrue(output.contains("Started " + loader + " 1.21.10"), output);
        assertTrue(output.contains("[chat] cyanspeech 0.1.4\n[chat] cyancore 0.1.4\n"), output);
        // "hello world" is 5 + 1 + 5 = 11 characters.
        assertTrue(output.contains("[chat] cyanspeech speaking 11 chars"), output);
        assertTrue(output.contains("[chat] voice=piper-000 available=904"), output);
        // The trailing newline pins the end of the list, so exactly these ten completions of
        // "piper-00" must be printed on that line.
        assertTrue(output.contains("[suggestions] piper-000 piper-001 piper-002 piper-003 piper-004 piper-005 piper-006 piper-007 piper-008 piper-009\n"), output);
        assertTrue(output.contains("[actionbar] Usage: voice <voice>"), output);
        assertTrue(output.contains("[chat] cyanspeech disabled"), output);
        // Read only after run returns, when the host has exited and its last save is on disk.
        JsonObject settings = settings(game);
        assertFalse(settings.get("speakChatMessages").getAsBoolean());
        assertFalse(settings.get("enabled").getAsBoolean());
    }

    /** J5: Mod Menu opens the loader's config screen through the universal entry; Done goes back. */
    @ParameterizedTest
    @ValueSource(strings = {"fabric", "quilt"})
    void modMenuOpensTheConfigScreen(String loader) throws Exception {
        String output = run(loader, freshGame("menu-" + loader), "menu", "click 55 344");
        // The two screen lines must be adjacent, so nothing else may be printed between opening
        // the screen and the click.
        assertTrue(output.contains("[screen] " + screenName(loader) + "\n[screen] none\n"), output);
    }

    /** J12: the open-settings key opens the config screen and the toggle key flips speech. */
    @ParameterizedTest
    @ValueSource(strings = {"fabric", "quilt"})
    void keysOpenTheScreenAndToggleSpeech(String loader) throws Exception {
        String output = run(loader, freshGame("keys-" + loader), "key key.keyboard.v", "key key.keyboard.v",
                "key key.keyboard.grave.accent");
        // Two presses of v leave speech enabled again; the three lines must appear in this order
        // with nothing between them.
        assertTrue(output.contains("[chat] cyanspeech disabled\n[chat] cyanspeech enabled\n[screen] " + screenName(loader)), output);
    }

    /** J13: clicks and typing on the config screen change the settings. */
    @ParameterizedTest
    @ValueSource(strings = {"fabric", "quilt"})
    void configScreenControlsChangeTheSettings(String loader) throws Exception {
        Path game = freshGame("screen-" + loader);
        // Kept inside the game directory, so the next freshGame for this test removes it.
        Path screenshot = game.resolve("screen.png");
        // Clicks are screen coordinates, so moving a control on the config screen changes what
        // each click hits. The script starts and ends with /cyanspeech so that two status reports
        // bracket the screen actions.
        String output = run(loader, game, "menu", "/cyanspeech",
                "click 473 229",
                "click 320 87", "click 320 112", "click 320 137", "click 320 162",
                "click 116 89", "type speaker 1", "click 505 102", "click 52 123", "click 52 123 1", "click 109 165",
                "click 300 147",
                "click 92 228", "wait 200", "scroll 320 200 -10", "click 376 169", "wait 100", "click 376 231", "wait 100",
                "scroll 320 200 -10", "click 98 257", "type afk", "click 265 257", "type away from keyboard", "click 385 258",
                "click 98 137", "type x", "click 385 161", "wait 1200",
                "scroll 320 200 -100", "click 180 83",
                "screenshot " + screenshot, "click 55 344", "/cyanspeech");
        assertTrue(output.contains("[screen] none"), output);
        assertTrue(Files.size(screenshot) > 0);
        // Install / Repair All and the rows' last actions (download or cancel) change the downloads.
        String[] status = output.split("\\[chat] cyanspeech 0\\.1\\.4");
        assertFalse(downloads(status[1]).equals(downloads(status[2])), output);
        JsonObject settings = settings(game);
        assertFalse(settings.get("enabled").getAsBoolean());
        assertFalse(settings.get("simpleVoiceChat").getAsBoolean());
        assertFalse(settings.get("localPlayback").getAsBoolean());
        assertFalse(settings.get("speakChatMessages").getAsBoolean());
        assertEquals("piper-891", settings.get("voice").getAsString());
        // JsonElement.toString is compact, so the expected text has no spaces, unlike the
        // pretty-printed file.
        assertEquals("{\"piper-901\":\"#FF6F91\"}", settings.getAsJsonObject("voicePreferences").get("starredVoiceColors").toString());
        String shorthands = settings.get("shorthands").toString();
        // Only the start of the entry is matched, so its translation is not checked.
        assertTrue(shorthands.contains("{\"phrase\":\"idkx\""), shorthands);
        assertTrue(shorthands.contains("{\"phrase\":\"afk\",\"translation\":\"away from keyboard\"}"), shorthands);
        assertFalse(shorthands.contains("brb"), shorthands);
        assertTrue(settings.getAsJsonObject("effects").get("brightness").getAsDouble() > 0, settings.toString());
    }

    /** J14: settings are saved on each change and read at the next start; a lone keybinds.json is migrated. */
    @ParameterizedTest
    @ValueSource(strings = {"fabric", "quilt"})
    void settingsPersistAndTheOldKeybindFileIsMigrated(String loader) throws Exception {
        Path game = freshGame("persist-" + loader);
        run(loader, game, "/cyanspeech:settings chat off");
        // A second process reads what the first one saved; chat=false here shows that the setting
        // survived the restart.
        assertTrue(run(loader, game, "/cyanspeech").contains("enabled=true voice=piper-000 svc=true local=true chat=false"));

        // Only keybinds.json exists in this directory, with no settings.json, so the values must
        // come from the old file.
        Path old = freshGame("migrate-" + loader);
        Files.createDirectories(old.resolve("config/cyanspeech"));
        Files.writeString(old.resolve("config/cyanspeech/keybinds.json"),
                "{\"enabled\": false, \"menuKey\": \"key.keyboard.m\", \"toggleKey\": \"key.keyboard.k\"}");
        // k and m only work if the old toggleKey and menuKey were taken over.
        String output = run(loader, old, "/cyanspeech", "key key.keyboard.k", "key key.keyboard.m");
        assertTrue(output.contains("[chat] enabled=false"), output);
        assertTrue(output.contains("[chat] cyanspeech enabled\n[screen] " + screenName(loader)), output);
    }

    /** J17: with voice chat on, spoken frames reach the voice chat and the host counts them. */
    @ParameterizedTest
    @ValueSource(strings = {"fabric", "quilt"})
    void speechReachesTheVoiceChat(String loader) throws Exception {
        String output = run(loader, freshGame("voicechat-" + loader), "/cyanspeech:settings local off",
                "/cyanspeech say good game", "wait 4500");
        // (?s) lets . match line breaks, so the whole output is replaced by the captured count,
        // and the greedy prefix picks the last such line. If no line matches, the output stays
        // unchanged and parseInt throws, which fails the test.
        int frames = Integer.parseInt(output.replaceAll("(?s).*\\[voicechat] (\\d+) frames arrived.*", "$1"));
        assertTrue(frames > 10, output);
    }

    private static String downloads(String output) {
        // Compared as text; for example, no download lines gives "[]".
        return output.lines().filter(line -> line.startsWith("[chat] download ")).toList().toString();
    }

    private static String screenName(String loader) {
        // Any loader other than "fabric" maps to the Quilt screen.
        return "fabric".equals(loader) ? "dev.brinonix.cyanspeech.platform.fabric.CyanSpeechConfigScreen"
                : "dev.brinonix.cyanspeech.platform.quilt.CyanSpeechQuiltConfigScreen";
    }

    private static String run(String loader, Path game, String... lines) throws Exception {
        // Fixes the version at 1.21.10 for the tests in this class.
        return run(loader, "1.21.10", game, lines);
    }

    /**
     * Starts the host example in a JVM of its own, as a real game runs one mod and so one Piper
     * runtime a process, with the test's class path and system properties; feeds it the lines.
     */
    static String run(String loader, String version, Path game, String... lines) throws Exception {
        // Starts the same JDK that runs the tests. The class path comes from
        // surefire.test.class.path when Maven Surefire sets it, otherwise from java.class.path.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))));
        // Only these four properties are passed on, and only when they are set here.
        for (String property : List.of("java.io.tmpdir", "cyanspeech.voiceRuntimeDir", "https.proxyHost", "https.proxyPort")) {
            if (System.getProperty(property) != null) {
                command.add("-D" + property + "=" + System.getProperty(property));
            }
        }
        // The host's Main takes the loader, the version and the game directory as its three
        // arguments.
        command.addAll(List.of(Main.class.getName(), loader, version, game.toString()));
        // The child's errors go to this process's stderr, while its stdout is kept for the
        // assertions.
        Process host = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        try (OutputStream input = host.getOutputStream()) {
            // Lines are joined with "\n" and no trailing newline; closing the stream ends the
            // host's input.
            input.write(String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        }
        // Blocks until the host closes its output, normally on exit.
        String output = new String(host.getInputStream().readAllBytes(), Charset.defaultCharset());
        // A non-zero exit fails the test, with the captured output as the message.
        assertEquals(0, host.waitFor(), output);
        return output;
    }

    private static JsonObject settings(Path game) throws IOException {
        // Throws NoSuchFileException if the host never saved settings.
        return JsonParser.parseString(Files.readString(game.resolve("config/cyanspeech/settings.json"))).getAsJsonObject();
    }

    static Path freshGame(String name) throws IOException {
        Path game = GAMES.resolve(name);
        if (Files.exists(game)) {
            try (Stream<Path> files = Files.walk(game)) {
                // Reverse order puts deeper paths first, so files and subfolders are deleted
                // before the folders that hold them.
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        // Also creates GAMES itself on the first run.
        return Files.createDirectories(game);
    }
}

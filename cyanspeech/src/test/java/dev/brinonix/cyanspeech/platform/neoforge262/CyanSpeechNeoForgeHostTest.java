package dev.brinonix.cyanspeech.platform.neoforge262;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;

/**
 * NeoForge through the host example: the game builds the @Mod class CyanSpeechNeoForgeEntrypoint,
 * which hands over to CyanSpeechNeoForgeMod whatever version the game reports.
 */
class CyanSpeechNeoForgeHostTest {
    private static final String SCREEN = "[screen] dev.brinonix.cyanspeech.platform.neoforge262.CyanSpeechNeoForgeConfigScreen";

    static String run(String loader, String version, Path game, String... lines) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (PrintStream output = new PrintStream(bytes, true, StandardCharsets.UTF_8)) {
            Main.run(new String[] {loader, version, game.toString()}, new BufferedReader(new StringReader(String.join("\n", lines))), output);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    static Path game(String name) throws Exception {
        Path game = Path.of("target", "host", name);
        if (Files.exists(game)) {
            try (Stream<Path> paths = Files.walk(game)) {
                paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        return game;
    }

    @Test
    void startsThroughTheModClassOn262And261AndOtherVersionsWithCommands() throws Exception {
        for (String version : new String[] {"26.2", "26.1.2", "1.21.10"}) {
            String output = run("neoforge", version, game("neoforge-" + version), "/cyanspeech:settings chat off",
                    "complete /cyanspeech:settings chat o", "/cyanspeech voice nobody");
            assertTrue(output.contains("Started neoforge " + version), output);
            assertTrue(output.contains("[chat] enabled=true voice=piper-000 svc=true local=true chat=false"), output);
            assertTrue(output.contains("[suggestions] on off"), output);
            assertTrue(output.contains("[actionbar] Usage: voice <voice>"), output);
        }
    }

    @Test
    void configScreenFactoryOpensTheConfigScreen() throws Exception {
        String output = run("neoforge", "26.2", game("neoforge-menu"), "menu", "click 50 343");
        assertTrue(output.contains(SCREEN + "\n[screen] none"), output);
    }

    @Test
    void toggleKeyFlipsSpeechAndSettingsKeyOpensTheScreen() throws Exception {
        String output = run("neoforge", "1.21.10", game("neoforge-keys"), "key key.keyboard.v", "key key.keyboard.v", "key key.keyboard.grave.accent");
        assertTrue(output.contains("[chat] cyanspeech disabled\n[chat] cyanspeech enabled\n" + SCREEN), output);
    }

    /**
     * Coordinates are those of the screen laid out at the host's 640x360: the playback toggle for
     * chat, the voice popup (search, sort by speaker descending, star, star colour, choose) and the shorthand
     * draft row after collapsing Downloads and scrolling.
     */
    @Test
    void screenControlsChangeAndSaveTheSettings() throws Exception {
        Path game = game("neoforge-screen");
        run("neoforge", "26.2", game, "menu", "click 300 162", "click 100 88", "type piper-01", "click 500 101",
                "click 50 122", "click 50 122 1", "click 107 164", "click 200 122", "click 100 205", "scroll 300 200 -12", "tick", "click 60 268", "type afk",
                "click 250 268", "type away from keyboard", "click 385 269", "click 50 343");
        String settings = Files.readString(game.resolve("config/cyanspeech/settings.json"));
        assertTrue(settings.contains("\"voice\": \"piper-019\""), settings);
        assertTrue(settings.contains("\"speakChatMessages\": false"), settings);
        assertTrue(settings.contains("\"piper-019\": \"#FF6F91\""), settings);
        assertTrue(settings.contains("\"phrase\": \"afk\",\n      \"translation\": \"away from keyboard\""), settings);
    }

    @Test
    void settingsAreWrittenAndReadBackAtTheNextStartAndLegacyKeybindsAreRead() throws Exception {
        Path game = game("neoforge-settings");
        run("neoforge", "26.2", game, "/cyanspeech:voice piper-007", "/cyanspeech:settings local off");
        assertTrue(Files.isRegularFile(game.resolve("config/cyanspeech/settings.json")));
        String output = run("neoforge", "26.2", game, "/cyanspeech:settings");
        assertTrue(output.contains("[chat] enabled=true voice=piper-007 svc=true local=false"), output);
        // Without settings.json, the older keybinds.json is read.
        Path legacy = game("neoforge-legacy");
        Files.createDirectories(legacy.resolve("config/cyanspeech"));
        Files.writeString(legacy.resolve("config/cyanspeech/keybinds.json"), "{\"enabled\": false}");
        assertTrue(run("neoforge", "26.2", legacy, "/cyanspeech:settings").contains("[chat] enabled=false"));
    }
}

package dev.brinonix.cyanspeech.platform;

import static dev.brinonix.cyanspeech.platform.CyanSpeechHostExampleTest.freshGame;
import static dev.brinonix.cyanspeech.platform.CyanSpeechHostExampleTest.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The 26.x game through the host example: on Fabric the universal entrypoints listed in
 * fabric.mod.json hand over to CyanSpeechFabric26Client and CyanSpeechFabric26ModMenu; on NeoForge
 * the game builds the @Mod class CyanSpeechNeoForgeEntrypoint, which hands over to
 * CyanSpeechNeoForgeMod whatever version the game reports.
 */
class CyanSpeechModernHostTest {
    /**
     * Any loader other than "fabric" expects the NeoForge screen's class name.
     */
    private static String screen(String loader) {
        return "fabric".equals(loader)
                ? "[screen] dev.brinonix.cyanspeech.platform.fabric26.CyanSpeechFabric26ConfigScreen"
                : "[screen] dev.brinonix.cyanspeech.platform.neoforge262.CyanSpeechNeoForgeConfigScreen";
    }

    /** J3, J4: each version the loader serves starts with its commands and suggestions. */
    @ParameterizedTest
    @ValueSource(strings = {"fabric", "neoforge"})
    void startsEachVersionWithCommands(String loader) throws Exception {
        // NeoForge also gets 1.21.10 because its entrypoint hands over whatever version the game
        // reports; Fabric runs only the 26.x versions.
        String[] versions = "fabric".equals(loader) ? new String[] {"26.1.2", "26.2"} : new String[] {"26.2", "26.1.2", "1.21.10"};
        for (String version : versions) {
            // Each version gets its own named game directory, so one run's "chat off" is not read
            // by the next.
            String output = run(loader, version, freshGame(loader + "-" + version), "/cyanspeech:settings chat off",
                    "complete /cyanspeech:settings chat o", "/cyanspeech voice nobody");
            assertTrue(output.contains("Started " + loader + " " + version), output);
            assertTrue(output.contains("[chat] enabled=true voice=piper-000 svc=true local=true chat=false"), output);
            // Completing "o" must offer both words: "on" and "off" each start with it.
            assertTrue(output.contains("[suggestions] on off"), output);
            // An unknown voice name answers with the usage on the action bar.
            assertTrue(output.contains("[actionbar] Usage: voice <voice>"), output);
        }
    }

    /** J5: Mod Menu (Fabric) or IConfigScreenFactory (NeoForge) opens the config screen; Done goes back. */
    @ParameterizedTest
    @ValueSource(strings = {"fabric", "neoforge"})
    void menuOpensTheConfigScreen(String loader) throws Exception {
        // "click 50 343" is Done at the host's 640x360 layout.
        String output = run(loader, "26.2", freshGame(loader + "-menu"), "menu", "click 50 343");
        assertTrue(output.contains(screen(loader) + "\n[screen] none"), output);
    }

    /** J12: the toggle key flips speech and the settings key opens the screen. */
    @ParameterizedTest
    @ValueSource(strings = {"fabric", "neoforge"})
    void toggleKeyFlipsSpeechAndSettingsKeyOpensTheScreen(String loader) throws Exception {
        String output = run(loader, "26.1.2", freshGame(loader + "-keys"), "key key.keyboard.v", "key key.keyboard.v",
                "key key.keyboard.grave.accent");
        // One contains over all three lines fixes the order: disable, enable, then the settings
        // screen.
        assertTrue(output.contains("[chat] cyanspeech disabled\n[chat] cyanspeech enabled\n" + screen(loader)), output);
    }

    /**
     * J13: coordinates are those of the screen laid out at the host's 640x360: the playback toggle
     * for chat, the voice popup (search, sort by speaker descending, star, star colour, choose) and
     * the shorthand draft row after collapsing Downloads and scrolling.
     */
    @ParameterizedTest
    @ValueSource(strings = {"fabric", "neoforge"})
    void screenControlsChangeAndSaveTheSettings(String loader) throws Exception {
        Path game = freshGame(loader + "-screen");
        // Order matters: each click assumes the layout left by the step before, and settings.json
        // is read only after the final Done.
        run(loader, "26.2", game, "menu", "click 300 162", "click 100 88", "type piper-01", "click 500 101",
                "click 50 122", "click 50 122 1", "click 107 164", "click 200 122", "click 100 205", "scroll 300 200 -12", "tick",
                "click 60 268", "type afk", "click 250 268", "type away from keyboard", "click 385 269", "click 50 343");
        String settings = Files.readString(game.resolve("config/cyanspeech/settings.json"));
        assertTrue(settings.contains("\"voice\": \"piper-019\""), settings);
        assertTrue(settings.contains("\"speakChatMessages\": false"), settings);
        assertTrue(settings.contains("\"piper-019\": \"#FF6F91\""), settings);
        // The exact pretty-printed layout is asserted, so changing the JSON indentation breaks
        // this.
        assertTrue(settings.contains("\"phrase\": \"afk\",\n      \"translation\": \"away from keyboard\""), settings);
    }

    /** J14: settings are written and read back at the next start; without them the old keybinds.json is read. */
    @ParameterizedTest
    @ValueSource(strings = {"fabric", "neoforge"})
    void settingsAreReadBackAndLegacyKeybindsAreRead(String loader) throws Exception {
        Path game = freshGame(loader + "-settings");
        run(loader, "26.2", game, "/cyanspeech:voice piper-007", "/cyanspeech:settings local off");
        // A second start on the same directory only reads, so these values come from the saved
        // settings.
        String output = run(loader, "26.2", game, "/cyanspeech:settings");
        assertTrue(output.contains("[chat] enabled=true voice=piper-007 svc=true local=false"), output);
        Path legacy = freshGame(loader + "-legacy");
        Files.createDirectories(legacy.resolve("config/cyanspeech"));
        // Only keybinds.json exists here, so its enabled=false must be picked up.
        Files.writeString(legacy.resolve("config/cyanspeech/keybinds.json"), "{\"enabled\": false}");
        assertTrue(run(loader, "26.2", legacy, "/cyanspeech:settings").contains("[chat] enabled=false"));
    }
}

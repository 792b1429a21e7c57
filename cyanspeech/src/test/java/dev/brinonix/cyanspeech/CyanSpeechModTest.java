/*
 * Drives the whole mod through the runtime that the NeoForge harness's generated metadata builds.
 * Tests feed in command input and key actions, then read back the info and warning lines, the
 * saved settings and the texts handed to the renderer. Each test gets a fresh runtime and a
 * renderer that records its text and returns a tiny clip. The audio sink accepts every clip unless
 * a test swaps in the default sink. Speech runs through the mod's engine, so the command helper
 * waits for it to go idle before anything is asserted, and the process-wide playback failure
 * record is cleared after each test.
 */
package dev.brinonix.cyanspeech;

import dev.brinonix.cyancore.platform.DefaultCyanRuntime;
import dev.brinonix.cyancore.platform.bootstrap.CyanPlatformBootstrap;
import dev.brinonix.cyanspeech.audio.CyanSpeechAudio;
import dev.brinonix.cyanspeech.audio.CyanSpeechAudioDiagnostics;
import dev.brinonix.cyanspeech.audio.CyanSpeechAudioSink;
import dev.brinonix.cyanspeech.audio.CyanSpeechEngine;
import dev.brinonix.cyanspeech.audio.CyanSpeechRenderer;
import dev.brinonix.cyanspeech.platform.fabric26.CyanSpeechFabric26Harness;
import dev.brinonix.cyanspeech.platform.neoforge.CyanSpeechNeoForgeHarness;
import dev.brinonix.cyanspeech.platform.quilt.CyanSpeechQuiltHarness;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The mod's commands, keys and chat on the runtime the NeoForge harness builds, with a renderer
 * that records what it is asked to say (or, for routing, the real default sink).
 */
class CyanSpeechModTest {
    /**
     * Feedback lines are kept in order and read by index, so a test's first message is at index 0.
     */
    private final List<String> infos = new ArrayList<>();
    private final List<String> warnings = new ArrayList<>();
    /**
     * The renderer appends here from the engine's speech work, which the helper waits for rather
     * than running inline, so a thread-safe list is used.
     */
    private final List<String> rendered = new CopyOnWriteArrayList<>();
    /**
     * Gets one entry per settings write; the enable test makes six changes and expects six saves.
     */
    private final List<CyanSpeechSettings> saved = new ArrayList<>();
    private final CyanSpeechMod mod = new CyanSpeechMod();
    private DefaultCyanRuntime runtime;
    /**
     * Not final: the renderer reads this field at each render, so a test that replaces it (as the
     * failed-playback test does with a nine-channel clip) changes what the engine plays from then
     * on.
     */
    private CyanSpeechAudio clip = new CyanSpeechAudio(new byte[4], 48000, 1);

    @BeforeEach
    void start() {
        // Built anew for each test so registered commands, keybinds and feedback sinks do not
        // carry over between tests.
        runtime = CyanPlatformBootstrap.fromGeneratedMetadata(CyanSpeechNeoForgeHarness.class).buildRuntime();
        runtime.memoryFeedback().infoSink(infos::add).warnSink(warnings::add);
        // Preparation does nothing and each text asked for is recorded, so tests can compare the
        // spoken text after shorthands without a real voice.
        mod.engine(new CyanSpeechEngine(new CyanSpeechRenderer() {
            @Override
            public void prepare(CyanSpeechSettings settings) {
            }

            @Override
            public void prepareDependency(String id) {
            }

            @Override
            public CyanSpeechAudio render(String text, CyanSpeechSettings settings) {
                rendered.add(text);
                return clip;
            }
        }));
        // Accepts every clip, so no test sees a playback failure unless it installs another sink.
        mod.audioSink((audio, settings) -> true);
        mod.settingsWriter(saved::add);
        // Called last so the mod registers its commands and keys with the engine, sink and writer
        // already in place.
        mod.init(runtime);
    }

    @AfterEach
    void stop() {
        // The failure record is static, so a failure from one test would otherwise appear in the
        // next test's status output.
        CyanSpeechAudioDiagnostics.clearFailure();
    }

    /**
     * Runs the registered command with the given argument text and returns its result, which the
     * tests read as 1 for handled and 0 for rejected with a warning. It then waits up to ten
     * seconds for queued speech, so the rendered list and info lines are complete.
     */
    private int run(String command, String input) {
        int result = runtime.memoryCommands().registeredCommands().get(command).run(() -> input);
        assertTrue(mod.awaitSpeech(Duration.ofSeconds(10)));
        return result;
    }

    /**
     * Throws when no warning was written, so a test that expects one fails at once.
     */
    private String lastWarning() {
        return warnings.get(warnings.size() - 1);
    }

    @Test
    void harnessesStart() {
        // Standard output is swapped to capture the three harnesses' start lines, and restored in
        // finally even if a harness throws.
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            CyanSpeechQuiltHarness.main(new String[0]);
            CyanSpeechFabric26Harness.main(new String[0]);
            CyanSpeechNeoForgeHarness.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // Three lines in call order, one per harness, each naming the mod, the loader and its
        // version.
        assertEquals(List.of("Started cyanspeech on quilt 1.21.10", "Started cyanspeech on fabric 26.1.2",
                "Started cyanspeech on neoforge 26.2"), captured.toString(StandardCharsets.UTF_8).lines().toList());
    }

    @Test
    void statusShowsVersionsSettingsDownloadsAndLastFailure() {
        // Recorded before the status command, so this failure is the only warning the status
        // output gives.
        CyanSpeechAudioDiagnostics.recordFailure("local", new IllegalStateException("no line"));
        // An empty argument shows status: the mod and core versions, the settings line, then one
        // line per dependency download.
        assertEquals(1, run("cyanspeech", ""));
        assertEquals("cyanspeech 0.1.4", infos.get(0));
        assertEquals("cyancore 0.1.4", infos.get(1));
        assertTrue(infos.get(2).startsWith("enabled=true voice=" + CyanSpeechSettings.DEFAULT_VOICE_MODEL
                + " svc=true local=true chat=true effects=default"), infos.get(2));
        assertTrue(infos.get(3).startsWith("download piper-jni-runtime "), infos.get(3));
        assertTrue(infos.get(4).startsWith("download piper-voice-model "), infos.get(4));
        assertTrue(infos.get(5).startsWith("download piper-voice-model-config "), infos.get(5));
        assertEquals(List.of("last cyanspeech local failure: no line"), warnings);
    }

    @Test
    void enableDisableAndToggleThroughCommandsAndKey() {
        // disable, enable and toggle work both as words after cyanspeech and as commands of their
        // own, and the keybind action toggles too.
        run("cyanspeech", "disable");
        assertFalse(mod.settings().enabled());
        run("cyanspeech:enable", "");
        run("cyanspeech", "toggle");
        run("cyanspeech:toggle", "");
        assertTrue(mod.settings().enabled());
        run("cyanspeech:disable", "");
        runtime.memoryKeybinds().registeredActions().get("toggle_enable").action().run();
        assertTrue(mod.settings().enabled());
        // One info line per change: disable, enable, toggle to disabled, toggle to enabled,
        // disable, then the key back to enabled.
        assertEquals(List.of("cyanspeech disabled", "cyanspeech enabled", "cyanspeech disabled",
                "cyanspeech enabled", "cyanspeech disabled", "cyanspeech enabled"), infos);
        assertEquals(6, saved.size());
    }

    @Test
    void sayAppliesShorthandsAndWarnsOnEmptyTextOrDisabledMod() {
        // Text after say, or bare text with no subcommand, is spoken after whole-word shorthands:
        // brb and gg expand, giving 24 characters.
        run("cyanspeech", "say brb, gg");
        run("cyanspeech", "hello there");
        run("cyanspeech:say", "ty " + "x".repeat(300));
        assertEquals(List.of("be right back, good game", "hello there", "thank you " + "x".repeat(300)), rendered);
        // The renderer is handed the whole 310-character third text, while the info line reports
        // 240, so the reported count stops at 240.
        assertEquals(List.of("cyanspeech speaking 24 chars", "cyanspeech speaking 11 chars",
                "cyanspeech speaking 240 chars"), infos);

        // Blank text and a disabled mod both return 0 with a warning and render nothing, which
        // leaves three rendered entries.
        assertEquals(0, run("cyanspeech:say", "  "));
        assertEquals("Usage: cyanspeech say <text>", lastWarning());
        run("cyanspeech", "disable");
        assertEquals(0, run("cyanspeech", "say hi"));
        assertEquals("cyanspeech is disabled", lastWarning());
        assertEquals(3, rendered.size());
    }

    @Test
    void voicesAreListedChosenAndUnknownOnesWarn() {
        // With no argument the voice command reports the current voice, how many the catalog holds
        // and the first ids.
        run("cyanspeech", "voice");
        assertTrue(infos.get(0).startsWith("voice=" + CyanSpeechSettings.DEFAULT_VOICE_MODEL + " available="
                + CyanSpeechVoiceCatalog.voiceIds().size() + " first="), infos.get(0));
        String chosen = CyanSpeechVoiceCatalog.voiceIds().get(5);
        // Voice ids match regardless of case and in other spellings such as voice-7.
        assertEquals(1, run("cyanspeech", "voice " + chosen.toUpperCase()));
        assertEquals(chosen, mod.settings().voiceModel());
        assertEquals(1, run("cyanspeech:voice", "voice-7"));
        assertEquals(CyanSpeechVoiceCatalog.find("7").orElseThrow().id(), mod.settings().voiceModel());
        // An unknown voice returns 0 and keeps the previous choice.
        assertEquals(0, run("cyanspeech:voice", "nobody"));
        assertTrue(lastWarning().startsWith("Usage: voice <voice>"), lastWarning());
        assertEquals(CyanSpeechVoiceCatalog.find("7").orElseThrow().id(), mod.settings().voiceModel());
    }

    @Test
    void settingsChangeAndWarnOnUnknownNamesAndBadValues() {
        // settings and options are aliases in both command forms, and off, no and 0 all switch a
        // flag off.
        run("cyanspeech", "settings svc off");
        run("cyanspeech:options", "local no");
        run("cyanspeech:settings", "chat 0");
        run("cyanspeech", "options effect pitch -0.5");
        run("cyanspeech", "settings voice piper-3");
        CyanSpeechSettings settings = mod.settings();
        assertFalse(settings.simpleVoiceChatEnabled() || settings.localPlaybackEnabled() || settings.speakChatMessages());
        assertEquals(-0.5, settings.effects().pitch());
        assertEquals(CyanSpeechVoiceCatalog.find("3").orElseThrow().id(), settings.voiceModel());
        // Each settings change ends with the settings line; effects reads custom once pitch is
        // moved off its default.
        assertTrue(infos.get(infos.size() - 1).endsWith("svc=false local=false chat=false effects=custom"));

        // Every rejected input returns 0 with its own warning and leaves the settings equal to the
        // copy taken above.
        assertEquals(0, run("cyanspeech", "settings volume 3"));
        assertEquals("Unknown cyanspeech setting: volume", lastWarning());
        assertEquals(0, run("cyanspeech", "settings svc maybe"));
        assertEquals("Usage: settings svc <on|off>", lastWarning());
        assertEquals(0, run("cyanspeech", "settings effect loudness 1"));
        assertEquals("Unknown cyanspeech voice effect: loudness", lastWarning());
        assertEquals(0, run("cyanspeech", "settings effect pitch high"));
        assertEquals("Usage: settings effect pitch <-1.0..1.0>", lastWarning());
        assertEquals(0, run("cyanspeech", "settings effect echo -0.1"));
        assertEquals("Usage: settings effect echo <0.0..1.0>", lastWarning());
        assertEquals(0, run("cyanspeech", "settings effect pitch"));
        assertEquals("Usage: settings effect <name> <value>", lastWarning());
        assertEquals(settings, mod.settings());
    }

    @Test
    void chatIsSpokenUnlessDisabledSilencedEmptyOrACommand() {
        List<Throwable> errors = new ArrayList<>();
        mod.speakChatMessage("  idk  ", errors::add);
        mod.speakChatMessage("/cyanspeech say hi", errors::add);
        mod.speakChatMessage("   ", errors::add);
        mod.updateSettings(mod.settings().withSpeakChatMessages(false));
        mod.speakChatMessage("quiet", errors::add);
        mod.updateSettings(mod.settings().withSpeakChatMessages(true).withEnabled(false));
        mod.speakChatMessage("off", errors::add);
        assertTrue(mod.awaitSpeech(Duration.ofSeconds(10)));
        assertEquals(List.of("I don't know"), rendered);
        assertTrue(errors.isEmpty());
    }

    @Test
    void failedLocalPlaybackIsRecordedAndShownByStatus() {
        // No output line takes nine channels at 1 Hz, so the local route fails on any machine.
        clip = new CyanSpeechAudio(new byte[36], 1, 9);
        // The real default sink replaces the accepting one, and svc off leaves the local line as
        // the only route.
        mod.audioSink(CyanSpeechAudioSink.defaultSink());
        run("cyanspeech", "settings svc off");
        run("cyanspeech", "say hello");
        // The engine's warning is generic, while the diagnostics keep the route, which the status
        // command repeats.
        assertEquals("cyanspeech playback failed: no audio route accepted the rendered speech", lastWarning());
        assertEquals("local", CyanSpeechAudioDiagnostics.lastFailure().route());
        run("cyanspeech", "");
        assertTrue(lastWarning().startsWith("last cyanspeech local failure: "), lastWarning());
    }
}

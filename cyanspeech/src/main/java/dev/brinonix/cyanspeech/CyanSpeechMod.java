/*
 * Wires speech features into the host runtime: init registers commands and two keybinds, then
 * starts preparing the engine with the settings current at that moment. Command text is trimmed,
 * split into a first word and the remainder, and routed to toggling, speaking, voice selection or
 * setting changes, each returning 1 on success and 0 on a usage or validation problem. Every
 * change made through commands or the toggle key goes through setSettings, which replaces the
 * shared settings field and passes it to the settings writer. Speech requests apply shorthands,
 * then hand the text, one settings snapshot, the audio sink and an error callback to the engine.
 */
package dev.brinonix.cyanspeech;

import dev.brinonix.cyancore.api.CyanMod;
import dev.brinonix.cyancore.api.CyanModMetadata;
import dev.brinonix.cyancore.api.CyanRuntime;
import dev.brinonix.cyancore.api.config.CyanConfigScreenProvider;
import dev.brinonix.cyancore.api.screen.CyanScreen;
import dev.brinonix.cyancore.ui.CyanUiControl;
import dev.brinonix.cyancore.ui.CyanUiDocument;
import dev.brinonix.cyancore.ui.CyanUiSection;
import dev.brinonix.cyancore.ui.CyanUiTheme;
import dev.brinonix.cyanspeech.audio.CyanSpeechAudioDiagnostics;
import dev.brinonix.cyanspeech.audio.CyanSpeechAudioSink;
import dev.brinonix.cyanspeech.audio.CyanSpeechDownloads;
import dev.brinonix.cyanspeech.audio.CyanSpeechEngine;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;

public final class CyanSpeechMod implements CyanMod, CyanConfigScreenProvider {
    public static final String MOD_ID = "cyanspeech";

    /**
     * Mutable state shared by commands, keybinds and the public entry points; the setters below
     * let the host replace each of these fields, and each one refuses null.
     */
    private CyanSpeechSettings settings = CyanSpeechSettings.defaults();
    private CyanSpeechEngine engine = new CyanSpeechEngine();
    private CyanSpeechAudioSink audioSink = CyanSpeechAudioSink.defaultSink();
    /**
     * Starts as a no-op, so settings stored before settingsWriter is called go to the field and
     * nowhere else.
     */
    private Consumer<CyanSpeechSettings> settingsWriter = value -> {
    };

    @Override
    public void init(CyanRuntime runtime) {
        // The bare mod id takes free text and dispatches on its first word; each suffixed id below
        // maps to one action, and only say, voice, settings and options use the command input.
        runtime.commands().register(runtime.modId(), context -> handleRootCommand(runtime, context.input()));
        runtime.commands().register(runtime.modId() + ":enable", context -> setEnabled(runtime, true));
        runtime.commands().register(runtime.modId() + ":disable", context -> setEnabled(runtime, false));
        // The lambda reads settings when the command runs, so it flips the value stored at that
        // time, not the one seen during init.
        runtime.commands().register(runtime.modId() + ":toggle", context -> setEnabled(runtime, !settings.enabled()));
        runtime.commands().register(runtime.modId() + ":say", context -> speak(runtime, context.input()));
        runtime.commands().register(runtime.modId() + ":voice", context -> handleVoice(runtime, context.input()));
        runtime.commands().register(runtime.modId() + ":settings", context -> handleSettings(runtime, context.input()));
        runtime.commands().register(runtime.modId() + ":options", context -> handleSettings(runtime, context.input()));
        // The key codes are read from settings once, here, so a later change to menuKey or
        // toggleKey does not re-register these bindings in this code; null is passed as the
        // screen's parent.
        runtime.keybinds().register("open_settings", settings.menuKey(),
                () -> runtime.screens().open(createConfigScreen(null)));
        // Does the same as the toggle command through setSettings and reports the new state, but
        // yields no status code.
        runtime.keybinds().register("toggle_enable", settings.toggleKey(), () -> {
            setSettings(settings.withEnabled(!settings.enabled()));
            runtime.feedback().info(MOD_ID + " " + (settings.enabled() ? "enabled" : "disabled"));
        });
        // Preparation uses the settings as they are at init; any error it reports becomes a
        // warning and does not stop init.
        engine.prepare(settings, error -> runtime.feedback().warn(MOD_ID + " Piper voice model is still starting: "
                + error.getMessage()));
    }

    @Override
    public String modId() {
        return MOD_ID;
    }

    @Override
    public CyanScreen createConfigScreen(CyanScreen parent) {
        // One decimal control per effect, with its id converted by uiId and its current value
        // written through Double.toString, e.g. 1.0 becomes "1.0".
        java.util.List<CyanUiControl> effectControls = new java.util.ArrayList<>();
        for (CyanSpeechVoiceEffects.Control control : CyanSpeechVoiceEffects.controls()) {
            effectControls.add(control(CyanSpeechMod.uiId(control.id()), control.label(),
                    CyanUiControl.Kind.DECIMAL,
                    Double.toString(settings.effects().value(control.id())), java.util.List.of()));
        }
        // Each control value is the setting as a string at the moment this runs, so the screen has
        // to be rebuilt to show later changes. The download section shows how many download
        // snapshots exist, not their states.
        return new CyanUiDocument(MOD_ID, CyanUiTheme.cyan(), java.util.List.of(
                new CyanUiSection("voice", "Voice", java.util.List.of(
                        control("enabled", "Enabled", CyanUiControl.Kind.BOOLEAN,
                                Boolean.toString(settings.enabled()), java.util.List.of()),
                        control("voice_model", "Voice", CyanUiControl.Kind.CHOICE,
                                settings.voiceModel(), CyanSpeechSettings.voiceModels()),
                        control("speak_chat", "Speak chat messages", CyanUiControl.Kind.BOOLEAN,
                                Boolean.toString(settings.speakChatMessages()), java.util.List.of()))),
                new CyanUiSection("playback", "Playback", java.util.List.of(
                        control("simple_voice_chat", "Simple Voice Chat", CyanUiControl.Kind.BOOLEAN,
                                Boolean.toString(settings.simpleVoiceChatEnabled()), java.util.List.of()),
                        control("local_fallback", "Local fallback", CyanUiControl.Kind.BOOLEAN,
                                Boolean.toString(settings.localFallbackEnabled()), java.util.List.of()),
                        control("sample_rate", "Sample rate", CyanUiControl.Kind.INTEGER,
                                Integer.toString(settings.sampleRate()), java.util.List.of()))),
                new CyanUiSection("downloads", "Downloads", java.util.List.of(
                        control("download_status", "Dependency status", CyanUiControl.Kind.STATUS,
                                Integer.toString(CyanSpeechDownloads.snapshots().size()), java.util.List.of()))),
                new CyanUiSection("preview", "Preview", java.util.List.of(
                        control("preview_voice", "Preview current voice", CyanUiControl.Kind.ACTION,
                                "", java.util.List.of()))),
                new CyanUiSection("shorthands", "Shorthands", java.util.List.of(
                        control("shorthand_count", "Configured shorthands", CyanUiControl.Kind.STATUS,
                                Integer.toString(settings.shorthands().size()), java.util.List.of()))),
                new CyanUiSection("license", "License", java.util.List.of(
                        control("model_licenses", "Voice model licenses", CyanUiControl.Kind.ACTION,
                                "", java.util.List.of()))),
                new CyanUiSection("effects", "Effects", effectControls),
                new CyanUiSection("keys", "Keys", java.util.List.of(
                        control("menu_key", "Open settings", CyanUiControl.Kind.KEY_INPUT,
                                settings.menuKey().code(), java.util.List.of()),
                        control("toggle_key", "Toggle speech", CyanUiControl.Kind.KEY_INPUT,
                                settings.toggleKey().code(), java.util.List.of())))));
    }

    /**
     * Every control gets the same trailing arguments, so changing them here changes all controls
     * on the screen.
     */
    private static CyanUiControl control(String id, String label, CyanUiControl.Kind kind,
                                         String value, java.util.List<String> choices) {
        return new CyanUiControl(id, label, kind, value, choices, true, "", 160, 20);
    }

    /**
     * Puts an underscore before each upper-case letter and lowers it, e.g. "pitchShift" becomes
     * "pitch_shift"; a leading capital yields a leading underscore, as "Echo" becomes "_echo".
     */
    private static String uiId(String commandId) {
        StringBuilder out = new StringBuilder(commandId.length() + 4);
        for (int i = 0; i < commandId.length(); i++) {
            char ch = commandId.charAt(i);
            if (Character.isUpperCase(ch)) {
                out.append('_').append(Character.toLowerCase(ch));
            } else {
                out.append(ch);
            }
        }
        return out.toString();
    }

    public CyanSpeechSettings settings() {
        return settings;
    }

    /**
     * Replaces settings without calling the settings writer, unlike updateSettings, so the value
     * is stored but not passed on.
     */
    public void settings(CyanSpeechSettings settings) {
        this.settings = Objects.requireNonNull(settings, "settings");
    }

    public void updateSettings(CyanSpeechSettings settings) {
        setSettings(settings);
    }

    /**
     * The writer receives every settings value stored through setSettings, after the field has
     * been replaced.
     */
    public void settingsWriter(Consumer<CyanSpeechSettings> settingsWriter) {
        this.settingsWriter = Objects.requireNonNull(settingsWriter, "settingsWriter");
    }

    public void audioSink(CyanSpeechAudioSink audioSink) {
        this.audioSink = Objects.requireNonNull(audioSink, "audioSink");
    }

    public void engine(CyanSpeechEngine engine) {
        this.engine = Objects.requireNonNull(engine, "engine");
    }

    /**
     * Returns whatever the engine reports for waiting up to the timeout; no logic is added here.
     */
    public boolean awaitSpeech(Duration timeout) {
        return engine.awaitIdle(timeout);
    }

    /**
     * Prepares with the settings current at call time, which may differ from those used during
     * init.
     */
    public void prepareDownloads(Consumer<Throwable> errorSink) {
        Objects.requireNonNull(errorSink, "errorSink");
        engine.prepare(settings, errorSink);
    }

    public void prepareDownload(String id, Consumer<Throwable> errorSink) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(errorSink, "errorSink");
        engine.prepareDependency(id, errorSink);
    }

    /**
     * Returns silently when speech or chat speaking is off, when the trimmed text is empty, or
     * when it starts with a slash, so "  /help " is never spoken; a null message counts as empty.
     */
    public void speakChatMessage(String message, Consumer<Throwable> errorSink) {
        Objects.requireNonNull(errorSink, "errorSink");
        String text = message == null ? "" : message.trim();
        if (!settings.enabled() || !settings.speakChatMessages() || text.isEmpty() || text.startsWith("/")) {
            return;
        }
        // Settings are read once into a local so shorthand expansion and the engine use the same
        // object even if the field is replaced meanwhile.
        CyanSpeechSettings currentSettings = settings;
        engine.speak(applyShorthands(text, currentSettings), currentSettings, audioSink, errorSink);
    }

    /**
     * Unlike the command path this ignores the enabled flag and does no trimming or empty check;
     * it overrides the voice, turns the svc flag off and local fallback on for this call only,
     * leaving the stored settings unchanged.
     */
    public void previewVoice(String voiceModel, String text, Consumer<Throwable> errorSink) {
        Objects.requireNonNull(errorSink, "errorSink");
        CyanSpeechSettings previewSettings = settings.withVoiceModel(voiceModel)
                .withSimpleVoiceChatEnabled(false)
                .withLocalFallbackEnabled(true);
        engine.speak(applyShorthands(text, previewSettings), previewSettings, audioSink, errorSink);
    }

    /**
     * Only the first word is lower-cased, so "SAY Hello" speaks "Hello" with its case kept. An
     * unknown first word speaks the whole text, e.g. "hello there" speaks "hello there", and empty
     * input prints the status instead.
     */
    private int handleRootCommand(CyanRuntime runtime, String input) {
        String text = input == null ? "" : input.trim();
        if (text.isEmpty()) {
            printStatus(runtime);
            return 1;
        }
        String first = firstToken(text).toLowerCase(Locale.ROOT);
        String rest = rest(text);
        return switch (first) {
            case "enable" -> setEnabled(runtime, true);
            case "disable" -> setEnabled(runtime, false);
            case "toggle" -> setEnabled(runtime, !settings.enabled());
            case "say", "speak" -> speak(runtime, rest);
            case "voice", "model" -> handleVoice(runtime, rest);
            case "settings", "setting", "options", "option" -> handleSettings(runtime, rest);
            default -> speak(runtime, text);
        };
    }

    /**
     * Feedback reads the field after setSettings, so it reports the value actually stored.
     */
    private int setEnabled(CyanRuntime runtime, boolean enabled) {
        setSettings(settings.withEnabled(enabled));
        runtime.feedback().info(MOD_ID + " " + (settings.enabled() ? "enabled" : "disabled"));
        return 1;
    }

    private int speak(CyanRuntime runtime, String input) {
        String text = input == null ? "" : input.trim();
        // The empty check comes before the enabled check, so an empty command while disabled shows
        // usage, not the disabled warning.
        if (text.isEmpty()) {
            runtime.feedback().warn("Usage: " + runtime.modId() + " say <text>");
            return 0;
        }
        if (!settings.enabled()) {
            runtime.feedback().warn(MOD_ID + " is disabled");
            return 0;
        }
        CyanSpeechSettings currentSettings = settings;
        String translated = applyShorthands(text, currentSettings);
        engine.speak(translated, currentSettings, audioSink, error -> runtime.feedback()
                .warn(MOD_ID + " playback failed: " + error.getMessage()));
        // The reported count is capped by maxCharacters, so 500 translated characters with a limit
        // of 200 report 200; playback errors arrive separately through the callback as warnings.
        runtime.feedback().info(MOD_ID + " speaking " + Math.min(translated.length(), currentSettings.maxCharacters()) + " chars");
        return 1;
    }

    private int handleSettings(CyanRuntime runtime, String input) {
        String text = input == null ? "" : input.trim();
        if (text.isEmpty()) {
            printSettings(runtime);
            return 1;
        }
        // The key is lower-cased but the value keeps its case; "SVC On" still sets the svc flag
        // true because parseSwitch lower-cases its own input.
        String key = firstToken(text).toLowerCase(Locale.ROOT);
        String value = rest(text);
        try {
            // Parsers throw IllegalArgumentException on bad values before setSettings is reached,
            // so bad input leaves settings unchanged and becomes a warning with status 0.
            switch (key) {
                case "voice", "model" -> setSettings(settings.withVoiceModel(parseVoiceModel(value)));
                case "svc", "simplevoicechat", "voicechat" ->
                        setSettings(settings.withSimpleVoiceChatEnabled(parseSwitch(value, "svc")));
                case "local", "playback" ->
                        setSettings(settings.withLocalFallbackEnabled(parseSwitch(value, "local")));
                case "chat", "chatmessages", "autospeak" ->
                        setSettings(settings.withSpeakChatMessages(parseSwitch(value, "chat")));
                case "effect", "effects" -> setSettings(settings.withEffects(parseEffects(value)));
                // An unknown key returns 0 without printing settings, while successful changes
                // fall through to printSettings.
                default -> {
                    runtime.feedback().warn("Unknown " + MOD_ID + " setting: " + key);
                    return 0;
                }
            }
        } catch (IllegalArgumentException error) {
            runtime.feedback().warn(error.getMessage());
            return 0;
        }
        printSettings(runtime);
        return 1;
    }

    /**
     * An empty argument lists voices rather than failing; otherwise the name is checked and
     * normalized before it is stored.
     */
    private int handleVoice(CyanRuntime runtime, String input) {
        String voiceModel = input == null ? "" : input.trim();
        if (voiceModel.isEmpty()) {
            printVoiceModels(runtime);
            return 1;
        }
        try {
            setSettings(settings.withVoiceModel(parseVoiceModel(voiceModel)));
        } catch (IllegalArgumentException error) {
            runtime.feedback().warn(error.getMessage());
            return 0;
        }
        printSettings(runtime);
        return 1;
    }

    /**
     * Version lines come first, then settings, downloads, and the last playback failure if one is
     * recorded.
     */
    private void printStatus(CyanRuntime runtime) {
        CyanModMetadata metadata = runtime.metadata();
        runtime.feedback().info(MOD_ID + " " + metadata.modVersion());
        runtime.feedback().info("cyancore " + metadata.cyancoreVersion());
        printSettings(runtime);
        printDownloads(runtime);
        printPlaybackDiagnostics(runtime);
    }

    private void printSettings(CyanRuntime runtime) {
        runtime.feedback().info("enabled=" + settings.enabled()
                + " voice=" + settings.voiceModel()
                + " svc=" + settings.simpleVoiceChatEnabled()
                + " local=" + settings.localPlaybackEnabled()
                + " chat=" + settings.speakChatMessages()
                + " effects=" + (settings.effects().isDefault() ? "default" : "custom"));
    }

    private void printDownloads(CyanRuntime runtime) {
        for (CyanSpeechDownloads.Snapshot download : CyanSpeechDownloads.snapshots()) {
            runtime.feedback().info("download " + download.id()
                    + " " + download.state().label()
                    + " " + download.targetName()
                    + " - " + download.message());
        }
    }

    private void printPlaybackDiagnostics(CyanRuntime runtime) {
        CyanSpeechAudioDiagnostics.Failure failure = CyanSpeechAudioDiagnostics.lastFailure();
        // Nothing is printed when no failure has been recorded.
        if (failure != null) {
            runtime.feedback().warn("last " + MOD_ID + " " + failure.route()
                    + " failure: " + failure.message());
        }
    }

    private void printVoiceModels(CyanRuntime runtime) {
        List<String> voices = CyanSpeechSettings.voiceModels();
        // At most 40 names are shown, e.g. 120 voices give the first 40 plus the hint line; with
        // 40 or fewer the hint is skipped.
        int previewSize = Math.min(40, voices.size());
        runtime.feedback().info("voice=" + settings.voiceModel()
                + " available=" + voices.size()
                + " first=" + String.join(",", voices.subList(0, previewSize)));
        if (voices.size() > previewSize) {
            runtime.feedback().info("Use TAB after voice to browse the full " + MOD_ID + " voice catalog.");
        }
    }

    /**
     * Splits at the first space only, so tabs are not separators; for "effect pitch 2" this
     * returns "effect".
     */
    private static String firstToken(String input) {
        int split = input.indexOf(' ');
        return split < 0 ? input : input.substring(0, split);
    }

    /**
     * Returns everything after the first space, trimmed, so "a   b c" gives "b c", and input
     * without a space gives "".
     */
    private static String rest(String input) {
        int split = input.indexOf(' ');
        return split < 0 ? "" : input.substring(split + 1).trim();
    }

    /**
     * Matches only the listed words after trimming and lower-casing; null or anything else throws
     * with a usage message naming the given setting, which callers turn into a warning.
     */
    private static boolean parseSwitch(String input, String name) {
        String value = input == null ? "" : input.trim().toLowerCase(Locale.ROOT);
        return switch (value) {
            case "on", "true", "yes", "enable", "enabled", "1" -> true;
            case "off", "false", "no", "disable", "disabled", "0" -> false;
            default -> throw new IllegalArgumentException("Usage: settings " + name + " <on|off>");
        };
    }

    /**
     * Validation runs on the trimmed input and the stored id is the catalog's normalized form, so
     * the saved value may differ in form from what was typed.
     */
    private static String parseVoiceModel(String input) {
        String value = input == null ? "" : input.trim();
        if (CyanSpeechSettings.isVoiceModel(value)) {
            return CyanSpeechVoiceCatalog.normalizeVoiceId(value);
        }
        throw new IllegalArgumentException("Usage: voice <voice>; run voice to list available " + MOD_ID + " voices");
    }

    /**
     * Expects "<effect> <value>", e.g. "pitch 1.5" looks up the pitch control and parses 1.5; a
     * missing part, an unknown name or an unparsable number each throw IllegalArgumentException.
     */
    private CyanSpeechVoiceEffects parseEffects(String input) {
        String text = input == null ? "" : input.trim();
        String effectId = firstToken(text);
        String rawValue = rest(text);
        if (effectId.isEmpty() || rawValue.isEmpty()) {
            throw new IllegalArgumentException("Usage: settings effect <name> <value>");
        }
        CyanSpeechVoiceEffects.Control control = CyanSpeechVoiceEffects.control(effectId)
            .orElseThrow(() -> new IllegalArgumentException("Unknown " + MOD_ID + " voice effect: " + effectId));
        double value;
        try {
            value = Double.parseDouble(rawValue);
        } catch (NumberFormatException error) {
            throw new IllegalArgumentException("Usage: settings effect " + control.id() + " <"
                    + control.min() + ".." + control.max() + ">");
        }
        // The bounds are inclusive, and NaN is refused.
        if (Double.isNaN(value) || value < control.min() || value > control.max()) {
            throw new IllegalArgumentException("Usage: settings effect " + control.id() + " <"
                    + control.min() + ".." + control.max() + ">");
        }
        // The result starts from the current effects, and the caller stores it through
        // setSettings.
        return settings.effects().with(control.id(), value);
    }

    private static String applyShorthands(String text, CyanSpeechSettings settings) {
        return CyanSpeechShorthand.applyAll(text, settings.shorthands());
    }

    /**
     * The null check runs before assignment, so the field never holds null; the writer runs after
     * the field is replaced, so if it throws the new settings stay stored.
     */
    private void setSettings(CyanSpeechSettings settings) {
        this.settings = Objects.requireNonNull(settings, "settings");
        settingsWriter.accept(this.settings);
    }
}

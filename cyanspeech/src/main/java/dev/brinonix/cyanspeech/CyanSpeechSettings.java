/*
 * Holds the speech feature's settings as an immutable record whose compact constructor repairs or
 * fills in fields, so an instance built through it has non-null keys, effects, preferences and
 * shorthand list, a positive sample rate and a character limit of at least one. Each with-method
 * rebuilds the whole record through the canonical constructor, so the same normalization runs
 * again on every change. toShared and fromShared convert to and from the shared keybind settings,
 * which carry only the enabled flag, the two keys and the bindings. Voice ids are listed, checked
 * and normalized through CyanSpeechVoiceCatalog.
 */
package dev.brinonix.cyanspeech;

import dev.brinonix.cyancore.api.keybind.CyanKey;
import dev.brinonix.cyancore.api.keybind.CyanKeyInput;
import dev.brinonix.cyancore.keybind.macro.CyanMacroBinding;
import dev.brinonix.cyancore.keybind.settings.CyanKeybindSettings;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public record CyanSpeechSettings(
		boolean enabled,
		CyanKeyInput menuKey,
		CyanKeyInput toggleKey,
		String voiceModel,
		boolean simpleVoiceChatEnabled,
		boolean localFallbackEnabled,
		boolean speakChatMessages,
		int sampleRate,
		int maxCharacters,
		CyanSpeechVoiceEffects effects,
		CyanSpeechVoicePreferences voicePreferences,
		List<CyanSpeechShorthand> shorthands,
		List<CyanMacroBinding> bindings
) {
	public static final String DEFAULT_VOICE_MODEL = CyanSpeechVoiceCatalog.DEFAULT_VOICE_ID;
	static final int DEFAULT_SAMPLE_RATE = 48000;
	static final int DEFAULT_MAX_CHARACTERS = 240;

	/**
	 * Keeps the given flag, keys and bindings and sets every speech-specific field to its default,
	 * with all three playback and chat flags on; fromShared builds records through this
	 * constructor.
	 */
	public CyanSpeechSettings(boolean enabled, CyanKeyInput menuKey, CyanKeyInput toggleKey, List<CyanMacroBinding> bindings) {
		this(enabled, menuKey, toggleKey, DEFAULT_VOICE_MODEL,
				true, true, true,
				DEFAULT_SAMPLE_RATE, DEFAULT_MAX_CHARACTERS, CyanSpeechVoiceEffects.defaults(),
				CyanSpeechVoicePreferences.defaults(), CyanSpeechShorthand.defaults(), bindings);
	}

	/**
	 * Runs for every construction path, including the with-methods and the codec, so any value
	 * reaching a field has passed these rules.
	 */
	public CyanSpeechSettings {
		if (menuKey == null) menuKey = CyanKey.GRAVE.input();
		if (toggleKey == null) toggleKey = CyanKeyInput.keyboard("key.keyboard.v");
		voiceModel = normalizeVoiceModel(voiceModel);
		// Non-positive rates fall back to the default, so 0 or -1 becomes 48000, while the
		// character limit is clamped rather than reset, so 0 or -5 becomes 1.
		sampleRate = sampleRate <= 0 ? DEFAULT_SAMPLE_RATE : sampleRate;
		maxCharacters = Math.max(1, maxCharacters);
		effects = effects == null ? CyanSpeechVoiceEffects.defaults() : effects;
		voicePreferences = voicePreferences == null ? CyanSpeechVoicePreferences.defaults() : voicePreferences;
		// A null list gives the default shorthands, but an empty list stays empty; null entries
		// are dropped and each remaining pair is rebuilt so its own constructor trims both
		// strings, and toList returns an unmodifiable list.
		shorthands = shorthands == null ? CyanSpeechShorthand.defaults()
				: shorthands.stream().filter(java.util.Objects::nonNull)
						.map(shorthand -> new CyanSpeechShorthand(shorthand.phrase(), shorthand.translation()))
						.toList();
		// Null bindings throw NullPointerException instead of defaulting; List.copyOf also rejects
		// null elements and stores an unmodifiable copy, so later changes to the caller's list do
		// not reach the record.
		bindings = List.copyOf(java.util.Objects.requireNonNull(bindings, "bindings"));
	}

	public static CyanSpeechSettings defaults() {
		return new CyanSpeechSettings(true, CyanKey.GRAVE.input(), CyanKeyInput.keyboard("key.keyboard.v"),
				DEFAULT_VOICE_MODEL, true, true, true,
				DEFAULT_SAMPLE_RATE, DEFAULT_MAX_CHARACTERS, CyanSpeechVoiceEffects.defaults(),
				CyanSpeechVoicePreferences.defaults(), CyanSpeechShorthand.defaults(), Collections.emptyList());
	}

	/**
	 * The five scalar with-methods all go through copy, which passes every other field through
	 * unchanged.
	 */
	public CyanSpeechSettings withEnabled(boolean enabled) {
		return copy(enabled, voiceModel, simpleVoiceChatEnabled, localFallbackEnabled, speakChatMessages);
	}

	public CyanSpeechSettings withVoiceModel(String voiceModel) {
		return copy(enabled, voiceModel, simpleVoiceChatEnabled, localFallbackEnabled, speakChatMessages);
	}

	public CyanSpeechSettings withSimpleVoiceChatEnabled(boolean simpleVoiceChatEnabled) {
		return copy(enabled, voiceModel, simpleVoiceChatEnabled, localFallbackEnabled, speakChatMessages);
	}

	public CyanSpeechSettings withLocalFallbackEnabled(boolean localFallbackEnabled) {
		return copy(enabled, voiceModel, simpleVoiceChatEnabled, localFallbackEnabled, speakChatMessages);
	}

	public CyanSpeechSettings withSpeakChatMessages(boolean speakChatMessages) {
		return copy(enabled, voiceModel, simpleVoiceChatEnabled, localFallbackEnabled, speakChatMessages);
	}

	public CyanSpeechSettings withEffects(CyanSpeechVoiceEffects effects) {
		return new CyanSpeechSettings(enabled, menuKey, toggleKey, voiceModel,
				simpleVoiceChatEnabled, localFallbackEnabled, speakChatMessages,
				sampleRate, maxCharacters, effects, voicePreferences, shorthands, bindings);
	}

	public CyanSpeechSettings withVoiceEffect(String effectId, double value) {
		return withEffects(effects.with(effectId, value));
	}

	public CyanSpeechSettings withVoicePreferences(CyanSpeechVoicePreferences voicePreferences) {
		return new CyanSpeechSettings(enabled, menuKey, toggleKey, voiceModel,
				simpleVoiceChatEnabled, localFallbackEnabled, speakChatMessages,
				sampleRate, maxCharacters, effects, voicePreferences, shorthands, bindings);
	}

	public CyanSpeechSettings withStarredVoice(String voiceId, boolean starred) {
		return withVoicePreferences(voicePreferences.withStarred(voiceId, starred));
	}

	public CyanSpeechSettings withVoiceStarColor(String voiceId, int color) {
		return withVoicePreferences(voicePreferences.withStarColor(voiceId, color));
	}

	public CyanSpeechSettings withShorthands(List<CyanSpeechShorthand> shorthands) {
		return new CyanSpeechSettings(enabled, menuKey, toggleKey, voiceModel,
				simpleVoiceChatEnabled, localFallbackEnabled, speakChatMessages,
				sampleRate, maxCharacters, effects, voicePreferences, shorthands, bindings);
	}

	/**
	 * Reports localFallbackEnabled under the playback name; the codec stores it as localPlayback.
	 */
	public boolean localPlaybackEnabled() {
		return localFallbackEnabled;
	}

	public CyanSpeechSettings withBindings(List<CyanMacroBinding> bindings) {
		return new CyanSpeechSettings(enabled, menuKey, toggleKey, voiceModel,
				simpleVoiceChatEnabled, localFallbackEnabled, speakChatMessages,
				sampleRate, maxCharacters, effects, voicePreferences, shorthands, bindings);
	}

	/**
	 * Drops every speech-specific field, so a round trip through fromShared keeps the keys and
	 * bindings but resets voice, effects, shorthands and the rest to defaults.
	 */
	public CyanKeybindSettings toShared() {
		return new CyanKeybindSettings(enabled, menuKey, toggleKey, bindings);
	}

	public static CyanSpeechSettings fromShared(CyanKeybindSettings settings) {
		Objects.requireNonNull(settings, "settings");
		return new CyanSpeechSettings(
				settings.enabled(),
				settings.menuKey(),
				settings.toggleKey(),
				settings.bindings()
		);
	}

	/**
	 * Single place that rebuilds the record with the five scalar fields replaced; record
	 * components not passed in are read from this instance.
	 */
	private CyanSpeechSettings copy(boolean enabled, String voiceModel,
									boolean simpleVoiceChatEnabled, boolean localFallbackEnabled,
									boolean speakChatMessages) {
		return new CyanSpeechSettings(enabled, menuKey, toggleKey, voiceModel,
				simpleVoiceChatEnabled, localFallbackEnabled, speakChatMessages,
				sampleRate, maxCharacters, effects, voicePreferences, shorthands, bindings);
	}

	public static List<String> voiceModels() {
		return CyanSpeechVoiceCatalog.voiceIds();
	}

	public static boolean isVoiceModel(String voiceModel) {
		return CyanSpeechVoiceCatalog.find(voiceModel).isPresent();
	}

	private static String normalizeVoiceModel(String voiceModel) {
		return CyanSpeechVoiceCatalog.normalizeVoiceId(voiceModel);
	}
}

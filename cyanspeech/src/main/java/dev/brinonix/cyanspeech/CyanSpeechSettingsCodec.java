/*
 * Converts CyanSpeechSettings to and from plain DTO classes with public mutable fields, suited to
 * field-by-field serialization. The keybind part (enabled flag, keys and bindings) goes through
 * CyanKeybindSettingsCodec in both directions, and the speech fields are copied alongside it, with
 * effects, starred voice colors and shorthands each mapped by their own private helper. Writing
 * stamps the current version, and reading uses the stored version to migrate older data. Missing
 * nested objects fall back to defaults, and the record's constructor then normalizes whatever
 * values remain.
 */
package dev.brinonix.cyanspeech;

import dev.brinonix.cyancore.keybind.settings.CyanKeybindSettings;
import dev.brinonix.cyancore.keybind.settings.CyanKeybindSettingsCodec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class CyanSpeechSettingsCodec {
	/**
	 * Written into each DTO by toDto; fromDto compares the stored number against 3 to decide
	 * whether to reset the playback routes.
	 */
	private static final int CURRENT_SETTINGS_VERSION = 4;

	private CyanSpeechSettingsCodec() {
	}

	/**
	 * Reuses the shared keybind codec's DTO so the enabled flag, keys and bindings are encoded
	 * exactly as that codec encodes them.
	 */
	public static SettingsDto toDto(CyanSpeechSettings settings) {
		SettingsDto dto = new SettingsDto();
		dto.version = CURRENT_SETTINGS_VERSION;
		CyanKeybindSettingsCodec.SettingsDto keybinds = CyanKeybindSettingsCodec.toDto(settings.toShared());
		dto.enabled = keybinds.enabled;
		dto.menuKey = keybinds.menuKey;
		dto.toggleKey = keybinds.toggleKey;
		dto.bindings = keybinds.bindings;
		dto.voice = settings.voiceModel();
		dto.simpleVoiceChat = settings.simpleVoiceChatEnabled();
		dto.localPlayback = settings.localPlaybackEnabled();
		dto.speakChatMessages = settings.speakChatMessages();
		dto.sampleRate = settings.sampleRate();
		dto.maxCharacters = settings.maxCharacters();
		dto.effects = toDto(settings.effects());
		dto.voicePreferences = toDto(settings.voicePreferences());
		dto.shorthands = toDto(settings.shorthands());
		return dto;
	}

	/**
	 * Returns null rather than defaults both for a null DTO and when the shared keybind codec
	 * cannot decode its part, so callers must handle a null result.
	 */
	public static CyanSpeechSettings fromDto(SettingsDto dto) {
		if (dto == null) return null;
		CyanKeybindSettingsCodec.SettingsDto keybinds = new CyanKeybindSettingsCodec.SettingsDto();
		keybinds.enabled = dto.enabled;
		keybinds.menuKey = dto.menuKey;
		keybinds.toggleKey = dto.toggleKey;
		keybinds.bindings = dto.bindings;
		CyanKeybindSettings shared = CyanKeybindSettingsCodec.fromDto(keybinds);
		if (shared == null) return null;
		// Settings saved before version 3 get both playback routes switched back on
		boolean resetPlaybackRoutes = dto.version < 3;
		// For example, a DTO with version 2 and simpleVoiceChat false reads back with it true,
		// while version 3 or 4 keeps the stored false; a blank or missing voice becomes the
		// default id before the record normalizes it.
		return new CyanSpeechSettings(
				shared.enabled(),
				shared.menuKey(),
				shared.toggleKey(),
				defaulted(dto.voice, CyanSpeechSettings.DEFAULT_VOICE_MODEL),
				resetPlaybackRoutes || dto.simpleVoiceChat,
				resetPlaybackRoutes || dto.localPlayback,
				dto.speakChatMessages,
				dto.sampleRate,
				dto.maxCharacters,
				fromDto(dto.effects),
				fromDto(dto.voicePreferences),
				fromShorthandsDto(dto.shorthands),
				shared.bindings()
		);
	}

	/**
	 * Reads data that holds only keybind fields; every speech setting comes out at its default
	 * through fromShared.
	 */
	public static CyanSpeechSettings fromLegacyKeybindDto(CyanKeybindSettingsCodec.SettingsDto dto) {
		CyanKeybindSettings shared = CyanKeybindSettingsCodec.fromDto(dto);
		return shared == null ? null : CyanSpeechSettings.fromShared(shared);
	}

	/**
	 * Whitespace-only text counts as missing, just like null.
	 */
	private static String defaulted(String value, String fallback) {
		return value == null || value.isBlank() ? fallback : value;
	}

	/**
	 * Copies each effect one to one; a new effect needs a field here, in EffectsDto and in the
	 * positional constructor call of fromDto, kept in the same order.
	 */
	private static EffectsDto toDto(CyanSpeechVoiceEffects effects) {
		EffectsDto dto = new EffectsDto();
		dto.pitch = effects.pitch();
		dto.speed = effects.speed();
		dto.volume = effects.volume();
		dto.brightness = effects.brightness();
		dto.warmth = effects.warmth();
		dto.nasality = effects.nasality();
		dto.breathiness = effects.breathiness();
		dto.roughness = effects.roughness();
		dto.urgency = effects.urgency();
		dto.fear = effects.fear();
		dto.anger = effects.anger();
		dto.amusement = effects.amusement();
		dto.sadness = effects.sadness();
		dto.tired = effects.tired();
		dto.outOfBreath = effects.outOfBreath();
		dto.injured = effects.injured();
		dto.cold = effects.cold();
		dto.whisper = effects.whisper();
		dto.robot = effects.robot();
		dto.chorus = effects.chorus();
		dto.echo = effects.echo();
		dto.reverb = effects.reverb();
		dto.distortion = effects.distortion();
		dto.tremolo = effects.tremolo();
		dto.vibrato = effects.vibrato();
		dto.radio = effects.radio();
		dto.bitcrush = effects.bitcrush();
		return dto;
	}

	/**
	 * Only a null DTO yields the default effects; a freshly built EffectsDto holds 0.0 in every
	 * field and those zeros are passed to the constructor as they are.
	 */
	private static CyanSpeechVoiceEffects fromDto(EffectsDto dto) {
		if (dto == null) return CyanSpeechVoiceEffects.defaults();
		return new CyanSpeechVoiceEffects(
				dto.pitch,
				dto.speed,
				dto.volume,
				dto.brightness,
				dto.warmth,
				dto.nasality,
				dto.breathiness,
				dto.roughness,
				dto.urgency,
				dto.fear,
				dto.anger,
				dto.amusement,
				dto.sadness,
				dto.tired,
				dto.outOfBreath,
				dto.injured,
				dto.cold,
				dto.whisper,
				dto.robot,
				dto.chorus,
				dto.echo,
				dto.reverb,
				dto.distortion,
				dto.tremolo,
				dto.vibrato,
				dto.radio,
				dto.bitcrush
		);
	}

	/**
	 * Writes each color as "#RRGGBB" with the alpha byte masked off, so 0xFFFF8800 becomes
	 * "#FF8800"; Locale.ROOT keeps the hex output independent of the default locale, and the
	 * LinkedHashMap keeps the stored order.
	 */
	private static VoicePreferencesDto toDto(CyanSpeechVoicePreferences preferences) {
		VoicePreferencesDto dto = new VoicePreferencesDto();
		dto.starredVoiceColors = new LinkedHashMap<>();
		for (Map.Entry<String, Integer> entry : preferences.starredVoiceColors().entrySet()) {
			dto.starredVoiceColors.put(entry.getKey(), String.format(
					Locale.ROOT,
					"#%06X",
					entry.getValue() & 0x00FFFFFF
			));
		}
		return dto;
	}

	/**
	 * Entries whose color cannot be parsed are dropped silently instead of failing the whole read.
	 */
	private static CyanSpeechVoicePreferences fromDto(VoicePreferencesDto dto) {
		if (dto == null || dto.starredVoiceColors == null) return CyanSpeechVoicePreferences.defaults();
		Map<String, Integer> starredVoiceColors = new LinkedHashMap<>();
		for (Map.Entry<String, String> entry : dto.starredVoiceColors.entrySet()) {
			Integer color = parseColor(entry.getValue());
			if (color != null) starredVoiceColors.put(entry.getKey(), color);
		}
		return new CyanSpeechVoicePreferences(starredVoiceColors);
	}

	/**
	 * Accepts an optional leading '#' and surrounding spaces, keeps the low 24 bits and forces
	 * full alpha, so "#ff8800" gives 0xFFFF8800 and "12345678" gives 0xFF345678; text past int
	 * range such as "FFFFFFFF" throws inside parseInt and returns null.
	 */
	private static Integer parseColor(String value) {
		if (value == null || value.isBlank()) return null;
		String text = value.trim();
		if (text.startsWith("#")) text = text.substring(1);
		try {
			return 0xFF000000 | (Integer.parseInt(text, 16) & 0x00FFFFFF);
		} catch (NumberFormatException ignored) {
			return null;
		}
	}

	/**
	 * Writes every pair as it is, including incomplete ones that applyAll would skip.
	 */
	private static List<ShorthandDto> toDto(List<CyanSpeechShorthand> shorthands) {
		List<ShorthandDto> dto = new ArrayList<>();
		for (CyanSpeechShorthand shorthand : shorthands) {
			ShorthandDto entry = new ShorthandDto();
			entry.phrase = shorthand.phrase();
			entry.translation = shorthand.translation();
			dto.add(entry);
		}
		return dto;
	}

	/**
	 * A null list means no shorthands were stored and gives the defaults, but an empty list stays
	 * empty; null entries are skipped, and null strings become empty in the record's constructor.
	 */
	private static List<CyanSpeechShorthand> fromShorthandsDto(List<ShorthandDto> dto) {
		if (dto == null) return CyanSpeechShorthand.defaults();
		List<CyanSpeechShorthand> shorthands = new ArrayList<>();
		for (ShorthandDto entry : dto) {
			if (entry != null) shorthands.add(new CyanSpeechShorthand(entry.phrase, entry.translation));
		}
		return shorthands;
	}

	/**
	 * The field initializers give a freshly constructed DTO its starting values; version starts at
	 * 0, which takes the pre-3 migration path on reading, and shorthands starts null, which reads
	 * back as the default shorthands.
	 */
	public static final class SettingsDto {
		public int version = 0;
		public boolean enabled = true;
		public String menuKey;
		public String toggleKey;
		public List<CyanKeybindSettingsCodec.BindingDto> bindings = List.of();
		public String voice = CyanSpeechSettings.DEFAULT_VOICE_MODEL;
		public boolean simpleVoiceChat = true;
		public boolean localPlayback = true;
		public boolean speakChatMessages = false;
		public int sampleRate = CyanSpeechSettings.DEFAULT_SAMPLE_RATE;
		public int maxCharacters = CyanSpeechSettings.DEFAULT_MAX_CHARACTERS;
		public EffectsDto effects = new EffectsDto();
		public VoicePreferencesDto voicePreferences = new VoicePreferencesDto();
		public List<ShorthandDto> shorthands;
	}

	public static final class EffectsDto {
		public double pitch;
		public double speed;
		public double volume;
		public double brightness;
		public double warmth;
		public double nasality;
		public double breathiness;
		public double roughness;
		public double urgency;
		public double fear;
		public double anger;
		public double amusement;
		public double sadness;
		public double tired;
		public double outOfBreath;
		public double injured;
		public double cold;
		public double whisper;
		public double robot;
		public double chorus;
		public double echo;
		public double reverb;
		public double distortion;
		public double tremolo;
		public double vibrato;
		public double radio;
		public double bitcrush;
	}

	public static final class VoicePreferencesDto {
		/**
		 * Maps voice id to a "#RRGGBB" color string.
		 */
		public Map<String, String> starredVoiceColors = new LinkedHashMap<>();
	}

	public static final class ShorthandDto {
		public String phrase = "";
		public String translation = "";
	}
}

/*
 * Carries settings through the codec's DTO and Gson as they are stored on disk. A fully changed
 * settings record must come back equal, and older shapes must migrate. A keybind-only file keeps
 * its enabled flag and keys and gets the default voice and shorthands, while the version field
 * decides whether stored playback routes are honoured.
 */
package dev.brinonix.cyanspeech;

import com.google.gson.Gson;
import dev.brinonix.cyancore.api.keybind.CyanKeyInput;
import dev.brinonix.cyancore.keybind.settings.CyanKeybindSettingsCodec;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Settings through JSON as the settings stores write them, and the older files they read.
 */
class CyanSpeechSettingsCodecTest {
    private static final Gson GSON = new Gson();

    @Test
    void settingsSurviveAJsonRoundTrip() {
        // Every kind of field is moved off its default, so any field the round trip drops would
        // show up as a difference.
        CyanSpeechSettings settings = CyanSpeechSettings.defaults()
                .withEnabled(false)
                .withVoiceModel("piper-12")
                .withSimpleVoiceChatEnabled(false)
                .withSpeakChatMessages(false)
                .withVoiceEffect("echo", 0.25)
                .withVoiceStarColor("piper-012", 0x8012AB34)
                .withShorthands(List.of(new CyanSpeechShorthand("afk", "away from keyboard")));
        String json = GSON.toJson(CyanSpeechSettingsCodec.toDto(settings));
        // The settings are written to a JSON string and read back through the DTO, the same path
        // the settings stores take.
        CyanSpeechSettings read = CyanSpeechSettingsCodec.fromDto(GSON.fromJson(json, CyanSpeechSettingsCodec.SettingsDto.class));
        // Star colours are stored without alpha and read back opaque.
        assertEquals(settings.withVoiceStarColor("piper-012", 0xFF12AB34), read);
    }

    @Test
    void olderFilesMigrate() {
        // A file in the shared keybind shape, holding only enabled and two key names.
        CyanKeybindSettingsCodec.SettingsDto legacy = GSON.fromJson(
                "{\"enabled\":false,\"menuKey\":\"key.keyboard.f6\",\"toggleKey\":\"key.keyboard.j\"}",
                CyanKeybindSettingsCodec.SettingsDto.class);
        CyanSpeechSettings migrated = CyanSpeechSettingsCodec.fromLegacyKeybindDto(legacy);
        assertFalse(migrated.enabled());
        assertEquals(CyanKeyInput.keyboard("key.keyboard.f6"), migrated.menuKey());
        assertEquals(CyanKeyInput.keyboard("key.keyboard.j"), migrated.toggleKey());
        assertEquals(CyanSpeechSettings.DEFAULT_VOICE_MODEL, migrated.voiceModel());
        assertEquals(CyanSpeechShorthand.defaults(), migrated.shorthands());

        // Before version 3 both playback routes are switched back on; from version 3 they are kept.
        String old = "{\"version\":2,\"simpleVoiceChat\":false,\"localPlayback\":false}";
        CyanSpeechSettings reset = CyanSpeechSettingsCodec.fromDto(GSON.fromJson(old, CyanSpeechSettingsCodec.SettingsDto.class));
        assertTrue(reset.simpleVoiceChatEnabled() && reset.localPlaybackEnabled());
        CyanSpeechSettings kept = CyanSpeechSettingsCodec.fromDto(GSON.fromJson(old.replace("2", "3"),
                CyanSpeechSettingsCodec.SettingsDto.class));
        assertFalse(kept.simpleVoiceChatEnabled() || kept.localPlaybackEnabled());
    }
}

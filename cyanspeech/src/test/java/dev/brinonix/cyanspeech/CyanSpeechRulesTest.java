/*
 * Checks the rules beneath the commands. It covers how voice ids in many spellings resolve to a
 * catalog id or fall back to the default, how shorthands rewrite whole words in list order, and
 * how the settings record clamps or fills in the values it is given.
 */
package dev.brinonix.cyanspeech;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rules under the say, voice and settings commands: voice lookup, shorthands and the limits
 * the settings keep.
 */
class CyanSpeechRulesTest {

    @Test
    void voiceIdsResolveInEveryAcceptedSpelling() {
        String seven = CyanSpeechVoiceCatalog.find("7").orElseThrow().id();
        // Case, prefix (piper or voice), separator, leading zeros and surrounding spaces are all
        // ignored.
        for (String spelling : List.of("piper-7", "Piper_007", " voice7 ", "VOICE-7")) {
            assertEquals(seven, CyanSpeechVoiceCatalog.normalizeVoiceId(spelling), spelling);
        }
        assertEquals(7, CyanSpeechVoiceCatalog.find(seven).orElseThrow().speakerSeed());
        assertTrue(CyanSpeechVoiceCatalog.find("903").isPresent());
        // 903 is found but 904 is not. An id too large for a number, a blank id and a bare prefix
        // are all unknown and fall back to the default.
        for (String unknown : List.of("904", "piper-0904", "99999999999", "", "voice")) {
            assertFalse(CyanSpeechSettings.isVoiceModel(unknown), unknown);
            assertEquals(CyanSpeechVoiceCatalog.DEFAULT_VOICE_ID, CyanSpeechVoiceCatalog.normalizeVoiceId(unknown));
        }
        // An unknown LibriTTS speaker keeps its id rather than becoming the default voice.
        assertEquals("libritts-99999", CyanSpeechSettings.defaults().withVoiceModel("LibriTTS_99999").voiceModel());
        assertEquals(CyanSpeechVoiceCatalog.DEFAULT_VOICE_ID, CyanSpeechSettings.defaults().withVoiceModel(null).voiceModel());
    }

    @Test
    void shorthandsReplaceWholeWordsInListOrder() {
        assertEquals("thank you for the empty good game!",
                CyanSpeechShorthand.applyAll("TY for the empty gg!", CyanSpeechShorthand.defaults()));
        List<CyanSpeechShorthand> chained = List.of(new CyanSpeechShorthand(" a ", "b c"),
                new CyanSpeechShorthand("c", "d"), new CyanSpeechShorthand("d", " "));
        // " a " matches as the trimmed word a, so a becomes "b c" but ab is untouched; c then
        // becomes d in the new text; the last pair's blank replacement leaves d in place, giving
        // "b d, ab".
        assertEquals("b d, ab", CyanSpeechShorthand.applyAll("a, ab", chained));
        // Replacements are literal: $1 and a backslash are not read as regex group references or
        // escapes.
        assertEquals("$1 \\", CyanSpeechShorthand.applyAll("x y", List.of(new CyanSpeechShorthand("x", "$1"),
                new CyanSpeechShorthand("y", "\\"))));
    }

    @Test
    void settingsKeepTheirLimits() {
        // A sample rate of -1 falls back to 48000 and a limit of 0 rises to 1. Null shorthands
        // become the defaults, while an empty list stays empty.
        var settings = new CyanSpeechSettings(true, null, null, null, true, true, true, -1, 0, null, null, null, List.of());
        assertEquals(48000, settings.sampleRate());
        assertEquals(1, settings.maxCharacters());
        assertEquals(CyanSpeechShorthand.defaults(), settings.shorthands());
        assertEquals(List.of(), settings.withShorthands(List.of()).shorthands());
        // Pitch is clamped to its top of 1.0.
        assertEquals(1.0, settings.withVoiceEffect("pitch", 3.0).effects().pitch());
    }
}

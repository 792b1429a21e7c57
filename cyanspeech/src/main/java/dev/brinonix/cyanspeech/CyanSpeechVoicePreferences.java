/*
 * Keeps the set of starred voices, each mapped to an opaque ARGB star color and keyed by the id
 * that CyanSpeechVoiceCatalog.find resolves for the given voice id. The compact constructor
 * rebuilds the map on every construction and drops entries whose voice the catalog does not
 * resolve or whose color is null. Each with method therefore just edits a copy and constructs
 * again, and instances stay immutable.
 */
package dev.brinonix.cyanspeech;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public record CyanSpeechVoicePreferences(
        Map<String, Integer> starredVoiceColors
) {
    public static final int DEFAULT_STAR_COLOR = 0xFFFFD166;

    /**
     * Keys that resolve to the same catalog id collapse to one entry, and the one iterated last
     * wins. A null map yields an empty one.
     */
    public CyanSpeechVoicePreferences {
        Map<String, Integer> normalized = new LinkedHashMap<>();

        if (starredVoiceColors != null) {
            for (Map.Entry<String, Integer> entry : starredVoiceColors.entrySet()) {
                String voiceId = normalizeVoiceId(entry.getKey());

                if (voiceId != null && entry.getValue() != null) {
                    normalized.put(voiceId, normalizeColor(entry.getValue()));
                }
            }
        }

        starredVoiceColors = Collections.unmodifiableMap(normalized);
    }

    public static CyanSpeechVoicePreferences defaults() {
        return new CyanSpeechVoicePreferences(Map.of());
    }

    public boolean isStarred(String voiceId) {
        String normalized = normalizeVoiceId(voiceId);
        return normalized != null && starredVoiceColors.containsKey(normalized);
    }

    public int starColor(String voiceId) {
        String normalized = normalizeVoiceId(voiceId);

        if (normalized == null) {
            return DEFAULT_STAR_COLOR;
        }

        return starredVoiceColors.getOrDefault(normalized, DEFAULT_STAR_COLOR);
    }

    /**
     * Starring an already starred voice uses putIfAbsent, so its custom color survives. An id the
     * catalog does not resolve returns this unchanged.
     */
    public CyanSpeechVoicePreferences withStarred(String voiceId, boolean starred) {
        String normalized = normalizeVoiceId(voiceId);

        if (normalized == null) {
            return this;
        }

        Map<String, Integer> next = new LinkedHashMap<>(starredVoiceColors);

        if (starred) {
            next.putIfAbsent(normalized, DEFAULT_STAR_COLOR);
        } else {
            next.remove(normalized);
        }

        return new CyanSpeechVoicePreferences(next);
    }

    public CyanSpeechVoicePreferences toggleStarred(String voiceId) {
        return withStarred(voiceId, !isStarred(voiceId));
    }
    /**
     * put also stars the voice if it was not already starred.
     */
    public CyanSpeechVoicePreferences withStarColor(String voiceId, int color) {
        String normalized = normalizeVoiceId(voiceId);

        if (normalized == null) {
            return this;
        }

        Map<String, Integer> next = new LinkedHashMap<>(starredVoiceColors);
        next.put(normalized, normalizeColor(color));
        return new CyanSpeechVoicePreferences(next);
    }


    private static String normalizeVoiceId(String voiceId) {
        return CyanSpeechVoiceCatalog.find(voiceId)
                .map(CyanSpeechVoiceCatalog.Voice::id)
                .orElse(null);
    }

    /**
     * Forces full alpha and keeps only the RGB bits: 0x80123456 becomes 0xFF123456.
     */
    private static int normalizeColor(int color) {
        return 0xFF000000 | (color & 0x00FFFFFF);
    }
}

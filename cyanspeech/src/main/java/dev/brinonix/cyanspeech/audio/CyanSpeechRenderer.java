package dev.brinonix.cyanspeech.audio;

import dev.brinonix.cyanspeech.CyanSpeechSettings;

/**
 * Turns text into audio; the engine calls it on its own thread, one request at a time.
 */
public interface CyanSpeechRenderer {
    /**
     * Makes every dependency the settings need ready, installing what is missing.
     */
    void prepare(CyanSpeechSettings settings) throws Exception;

    /**
     * Installs or repairs the one dependency with this manifest id.
     */
    void prepareDependency(String id) throws Exception;

    /**
     * Turns the text into one clip for these settings, and throws when rendering fails.
     */
    CyanSpeechAudio render(String text, CyanSpeechSettings settings) throws Exception;
}

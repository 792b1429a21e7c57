package dev.brinonix.cyanspeech.audio;

import dev.brinonix.cyanspeech.CyanSpeechSettings;

/**
 * The engine's default renderer. (Skeleton: being filled in.)
 */
final class CyanSpeechLocalVoiceRenderer implements CyanSpeechRenderer, AutoCloseable {
    private final CyanSpeechSynthesizer synthesizer = new CyanSpeechSynthesizer();

    @Override
    public void prepare(CyanSpeechSettings settings) {
    }

    @Override
    public void prepareDependency(String id) {
    }

    @Override
    public CyanSpeechAudio render(String text, CyanSpeechSettings settings) {
        return synthesizer.synthesize(text, settings);
    }

    @Override
    public void close() {
    }
}

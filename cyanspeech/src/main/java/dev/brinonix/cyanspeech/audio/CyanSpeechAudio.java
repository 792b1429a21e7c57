package dev.brinonix.cyanspeech.audio;

import java.util.Objects;

/**
 * One rendered clip: signed 16-bit little-endian PCM with its sample rate and channel count.
 */
public record CyanSpeechAudio(byte[] pcmS16le, int sampleRate, int channels) {
    /**
     * Empty PCM is accepted; only a null array, a non-positive rate or a non-positive channel
     * count is rejected.
     */
    public CyanSpeechAudio {
        Objects.requireNonNull(pcmS16le, "pcmS16le");
        if (sampleRate <= 0 || channels <= 0) {
            throw new IllegalArgumentException("sampleRate and channels must be positive");
        }
    }
}

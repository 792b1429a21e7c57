/*
 * Applies a fixed chain of voice effects to signed 16-bit little-endian PCM. Bytes are decoded to
 * doubles in [-1, 1), passed through each stage in the order listed in apply, then clamped and
 * encoded again with the original sample rate and channel count. Resampling and vibrato return new
 * arrays, and resampling can change the length. The stages after them change the array in place.
 * Each stage returns early when its amount is near zero.
 */
package dev.brinonix.cyanspeech.audio;

import dev.brinonix.cyanspeech.CyanSpeechVoiceEffects;

public final class CyanSpeechAudioEffects {
    private CyanSpeechAudioEffects() {
    }

    public static CyanSpeechAudio apply(CyanSpeechAudio audio, CyanSpeechVoiceEffects effects) {
        // Returns the same instance untouched, so default settings or empty clips cost nothing.
        if (effects == null || effects.isDefault() || audio.pcmS16le().length == 0) {
            return audio;
        }

        int sampleRate = audio.sampleRate();
        double[] samples = decode(audio.pcmS16le());
        samples = resample(samples, effects.pitch(), effects.speed());
        samples = applyVibrato(samples, sampleRate, effects.vibrato());
        applySpectralColor(samples, effects);
        applyTexture(samples, sampleRate, effects);
        applyChorus(samples, sampleRate, effects.chorus());
        applyEcho(samples, sampleRate, effects.echo());
        applyReverb(samples, sampleRate, effects.reverb());
        applyModulation(samples, sampleRate, effects);
        applyDistortion(samples, effects.distortion());
        applyRadio(samples, effects.radio());
        applyBitcrush(samples, effects.bitcrush());
        applyVolume(samples, effects.volume());
        return new CyanSpeechAudio(encode(samples), sampleRate, audio.channels());
    }

    private static double[] decode(byte[] pcmS16le) {
        // An odd trailing byte is dropped by the integer division.
        double[] samples = new double[pcmS16le.length / 2];
        for (int sampleIndex = 0; sampleIndex < samples.length; sampleIndex++) {
            int byteIndex = sampleIndex * 2;
            int low = pcmS16le[byteIndex] & 0xff;
            int high = pcmS16le[byteIndex + 1];
            // The low byte is masked to stop sign extension, and the high byte keeps its sign. For
            // example, bytes 0x00,0x80 give -32768, which decodes to -1.0.
            short value = (short) ((high << 8) | low);
            samples[sampleIndex] = value / 32768.0;
        }
        return samples;
    }

    private static byte[] encode(double[] samples) {
        byte[] pcmS16le = new byte[samples.length * 2];
        for (int sampleIndex = 0; sampleIndex < samples.length; sampleIndex++) {
            // Clamping to ±0.98 keeps the value inside the short range. For example, 0.5 × 32767
            // rounds to 16384 and is written as 0x00,0x40.
            int value = (int) Math.round(clamp(samples[sampleIndex], -0.98, 0.98) * Short.MAX_VALUE);
            int byteIndex = sampleIndex * 2;
            pcmS16le[byteIndex] = (byte) (value & 0xff);
            pcmS16le[byteIndex + 1] = (byte) ((value >>> 8) & 0xff);
        }
        return pcmS16le;
    }

    private static double[] resample(double[] source, double pitch, double speed) {
        // Pitch is in octaves scaled by 0.55 and combined with speed. For example, pitch 1 and
        // speed 0 give 2^0.55 ≈ 1.46, so 1000 samples become 683 read at that stride. Pitch and
        // duration always change together.
        double factor = Math.pow(2.0, pitch * 0.55) * (1.0 + speed * 0.45);
        factor = clamp(factor, 0.45, 1.9);
        // A factor within 1% of unity is treated as no change and returns the input array itself.
        if (Math.abs(factor - 1.0) < 0.01) {
            return source;
        }

        // Keeps at least one output sample, even for very short input.
        int outputLength = Math.max(1, (int) Math.round(source.length / factor));
        double[] output = new double[outputLength];
        for (int sampleIndex = 0; sampleIndex < output.length; sampleIndex++) {
            output[sampleIndex] = interpolate(source, sampleIndex * factor);
        }
        return output;
    }

    private static double[] applyVibrato(double[] source, int sampleRate, double amount) {
        if (amount <= 0.001 || source.length < 2) {
            return source;
        }

        double[] output = new double[source.length];
        // At 22050 Hz with amount 1, the read position swings ±132 samples at 8 Hz. Positions
        // outside the clip are clamped by interpolate.
        double depthSamples = sampleRate * (0.0015 + 0.0045 * amount);
        double frequency = 4.5 + 3.5 * amount;
        for (int sampleIndex = 0; sampleIndex < output.length; sampleIndex++) {
            double time = sampleIndex / (double) sampleRate;
            double readIndex = sampleIndex + Math.sin(2.0 * Math.PI * frequency * time) * depthSamples;
            output[sampleIndex] = interpolate(source, readIndex);
        }
        return output;
    }

    private static void applySpectralColor(double[] samples, CyanSpeechVoiceEffects effects) {
        // The radio amount also brightens the sound and removes warmth, ahead of the radio filter
        // that runs later.
        double brightness = effects.brightness() + effects.radio() * 0.55;
        double warmth = effects.warmth() - effects.radio() * 0.35;
        double nasality = effects.nasality();
        double previousLow = 0.0;
        // The delay is a fixed count of samples, so the delay time depends on the sample rate.
        int nasalDelay = 96;

        for (int sampleIndex = 0; sampleIndex < samples.length; sampleIndex++) {
            double input = samples[sampleIndex];
            // Uses a one-pole low-pass with coefficient 0.08. The high band is the remainder, so
            // low plus high equals the input before weighting.
            previousLow = previousLow + 0.08 * (input - previousLow);
            double high = input - previousLow;
            double colored = previousLow * (1.0 + warmth * 0.55) + high * (1.0 + brightness * 0.75);

            if (nasality > 0.001 && sampleIndex >= nasalDelay) {
                // samples[sampleIndex - 96] has already been overwritten with its colored value,
                // so positive nasality mixes in processed output.
                colored = colored * (1.0 - nasality * 0.25) + samples[sampleIndex - nasalDelay] * nasality * 0.45;
            } else if (nasality < -0.001) {
                // Negative nasality instead thickens the low band and slightly lowers the overall
                // level.
                colored = colored * (1.0 + nasality * 0.25) + previousLow * (-nasality) * 0.45;
            }

            samples[sampleIndex] = colored;
        }
    }

    private static void applyTexture(double[] samples, int sampleRate, CyanSpeechVoiceEffects effects) {
        // The strongest of the three breath sources wins rather than adding up. The same holds for
        // roughness.
        double breath = Math.max(effects.breathiness(), Math.max(effects.whisper(), effects.outOfBreath() * 0.55));
        double roughness = Math.max(effects.roughness(), Math.max(effects.injured() * 0.45, effects.cold() * 0.35));
        if (breath <= 0.001 && roughness <= 0.001) {
            return;
        }

        // Deterministic linear congruential noise seeded from the clip length.
        long noiseState = 0x9e3779b97f4a7c15L ^ samples.length;
        double previousNoise = 0.0;
        for (int sampleIndex = 0; sampleIndex < samples.length; sampleIndex++) {
            noiseState = noiseState * 6364136223846793005L + 1442695040888963407L;
            // The top 31 bits of the state divided by 2^31 give a value in [0, 1), which is then
            // mapped to [-1, 1).
            double noise = ((noiseState >>> 33) / 2147483648.0) * 2.0 - 1.0;
            previousNoise += 0.35 * (noise - previousNoise);
            // The envelope has a floor of 0.08, so some noise stays in silence. It saturates at 1
            // once |sample| ≥ 0.23.
            double envelope = Math.min(1.0, Math.abs(samples[sampleIndex]) * 4.0 + 0.08);
            double breathMix = previousNoise * envelope * breath * 0.22;
            double crackle = Math.sin(2.0 * Math.PI * (34.0 + roughness * 46.0) * sampleIndex / sampleRate)
                    * roughness * 0.08 * envelope;
            // Whisper lowers the dry signal by up to 65% while the noise replaces it.
            double whisperScale = 1.0 - effects.whisper() * 0.65;
            samples[sampleIndex] = samples[sampleIndex] * whisperScale + breathMix + crackle;
        }
    }

    private static void applyChorus(double[] samples, int sampleRate, double amount) {
        if (amount <= 0.001) {
            return;
        }

        // Delayed reads come from the dry copy, so the chorus does not feed back on its own
        // output.
        double[] source = samples.clone();
        double baseDelay = sampleRate * 0.018;
        double depth = sampleRate * 0.006 * amount;
        for (int sampleIndex = 0; sampleIndex < samples.length; sampleIndex++) {
            double time = sampleIndex / (double) sampleRate;
            // The delay is 18 ms ± 6 ms×amount, swept at 0.8 Hz. Near the start the read index is
            // negative and returns source[0]. At amount 1 the mix is 72% dry and 28% delayed.
            double readIndex = sampleIndex - baseDelay - Math.sin(2.0 * Math.PI * 0.8 * time) * depth;
            samples[sampleIndex] = samples[sampleIndex] * (1.0 - amount * 0.28)
                    + interpolate(source, readIndex) * amount * 0.28;
        }
    }

    private static void applyEcho(double[] samples, int sampleRate, double amount) {
        if (amount <= 0.001) {
            return;
        }

        int delaySamples = Math.max(1, (int) (sampleRate * 0.16));
        // The echo works in place, so each sample read is already echoed. Repeats every 160 ms
        // decay by amount×0.42 each time.
        for (int sampleIndex = delaySamples; sampleIndex < samples.length; sampleIndex++) {
            samples[sampleIndex] += samples[sampleIndex - delaySamples] * amount * 0.42;
        }
    }

    private static void applyReverb(double[] samples, int sampleRate, double amount) {
        if (amount <= 0.001) {
            return;
        }

        int[] delaySamples = {
                Math.max(1, (int) (sampleRate * 0.027)),
                Math.max(1, (int) (sampleRate * 0.041)),
                Math.max(1, (int) (sampleRate * 0.063))
        };
        // The 27, 41 and 63 ms taps run one after another in place, so later passes also copy
        // earlier reflections.
        double[] gains = {0.20, 0.14, 0.09};
        for (int delayIndex = 0; delayIndex < delaySamples.length; delayIndex++) {
            int delay = delaySamples[delayIndex];
            double gain = gains[delayIndex] * amount;
            for (int sampleIndex = delay; sampleIndex < samples.length; sampleIndex++) {
                samples[sampleIndex] += samples[sampleIndex - delay] * gain;
            }
        }
    }

    private static void applyModulation(double[] samples, int sampleRate, CyanSpeechVoiceEffects effects) {
        double robot = effects.robot();
        double tremolo = effects.tremolo();
        if (robot <= 0.001 && tremolo <= 0.001) {
            return;
        }

        for (int sampleIndex = 0; sampleIndex < samples.length; sampleIndex++) {
            double time = sampleIndex / (double) sampleRate;
            if (tremolo > 0.001) {
                // The gain swings at 8 Hz between 1 and 1 − 0.45×tremolo.
                double tremoloGain = 1.0 - tremolo * 0.45 * (0.5 + 0.5 * Math.sin(2.0 * Math.PI * 8.0 * time));
                samples[sampleIndex] *= tremoloGain;
            }
            if (robot > 0.001) {
                double ring = Math.sin(2.0 * Math.PI * (52.0 + robot * 38.0) * time);
                // This is a ring modulator at 52–90 Hz. At robot 1 the output is sample × (0.28 +
                // 0.72×ring).
                samples[sampleIndex] = samples[sampleIndex] * (1.0 - robot * 0.72)
                        + samples[sampleIndex] * ring * robot * 0.72;
            }
        }
    }

    private static void applyDistortion(double[] samples, double amount) {
        if (amount <= 0.001) {
            return;
        }

        double drive = 1.0 + amount * 7.0;
        for (int sampleIndex = 0; sampleIndex < samples.length; sampleIndex++) {
            // Dividing by tanh(drive) maps an input of 1.0 back to 1.0. At amount 1 the drive is
            // 8.
            samples[sampleIndex] = Math.tanh(samples[sampleIndex] * drive) / Math.tanh(drive);
        }
    }

    private static void applyRadio(double[] samples, double amount) {
        if (amount <= 0.001) {
            return;
        }

        double previousInput = 0.0;
        double previousHigh = 0.0;
        double previousBand = 0.0;
        // At amount 1 the high-pass coefficient is 0.80 and the low-pass coefficient is 0.42. The
        // output is then fully the band-passed signal boosted by 1.35.
        double highPassAlpha = 0.92 - amount * 0.12;
        double lowPassAlpha = 0.18 + amount * 0.24;
        for (int sampleIndex = 0; sampleIndex < samples.length; sampleIndex++) {
            double highPassed = highPassAlpha * (previousHigh + samples[sampleIndex] - previousInput);
            previousInput = samples[sampleIndex];
            previousHigh = highPassed;
            previousBand += lowPassAlpha * (highPassed - previousBand);
            samples[sampleIndex] = samples[sampleIndex] * (1.0 - amount) + previousBand * amount * 1.35;
        }
    }

    private static void applyBitcrush(double[] samples, double amount) {
        if (amount <= 0.001) {
            return;
        }

        // At amount 1 there are 16 levels and each value is held for 8 samples. At amount 0.5
        // there are 136 levels and a hold of 5.
        double levels = 256.0 - amount * 240.0;
        int holdSamples = Math.max(1, (int) Math.round(1.0 + amount * 7.0));
        double held = 0.0;
        for (int sampleIndex = 0; sampleIndex < samples.length; sampleIndex++) {
            if (sampleIndex % holdSamples == 0) {
                held = Math.round(samples[sampleIndex] * levels) / levels;
            }
            samples[sampleIndex] = held;
        }
    }

    private static void applyVolume(double[] samples, double volume) {
        // Volume is in doublings: 1 gives gain 2 and −1 gives 0.5.
        double gain = Math.pow(2.0, volume);
        if (Math.abs(gain - 1.0) < 0.001) {
            return;
        }
        for (int sampleIndex = 0; sampleIndex < samples.length; sampleIndex++) {
            samples[sampleIndex] *= gain;
        }
    }

    /**
     * Uses linear interpolation. Indexes before the start or past the last pair return the edge
     * sample.
     */
    private static double interpolate(double[] source, double readIndex) {
        if (source.length == 0) {
            return 0.0;
        }
        if (readIndex <= 0.0) {
            return source[0];
        }
        int floorIndex = (int) readIndex;
        if (floorIndex >= source.length - 1) {
            return source[source.length - 1];
        }
        double fraction = readIndex - floorIndex;
        return source[floorIndex] * (1.0 - fraction) + source[floorIndex + 1] * fraction;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}

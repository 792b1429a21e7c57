/*
 * Turns text into 16-bit little-endian PCM samples with a small rule-based formant synthesizer.
 * The input is normalized to lowercase ASCII letters and punctuation. Each remaining character
 * then becomes one segment in a single output buffer: silence for spaces, pauses and other
 * symbols, a three-formant tone for vowels, a tone for voiced consonants or an enveloped noise
 * burst for the rest. A voice profile chosen by model name scales speaking rate, pitch, formant
 * frequencies and loudness.
 */
package dev.brinonix.cyanspeech.audio;

import dev.brinonix.cyanspeech.CyanSpeechSettings;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

final class CyanSpeechSynthesizer
{
    CyanSpeechAudio synthesize(String input, CyanSpeechSettings settings)
    {
        // An empty or null input still produces the 80 ms of trailing silence written at the end.
        String text = normalize(input, settings.maxCharacters());
        ByteArrayOutputStream output = new ByteArrayOutputStream(text.length() * 4096);
        int sampleRate = settings.sampleRate();
        VoiceProfile voice = VoiceProfile.forModel(settings.voiceModel());
        // Segment lengths assume a 150 words-per-minute base; the default profile gives 150/152 ≈
        // 0.987, so a space takes ms(83.9) = 84 ms, which is 4032 samples at 48000 Hz.
        double speedScale = 150.0D / voice.wordsPerMinute();

        for (int index = 0; index < text.length(); index++)
        {
            char ch = text.charAt(index);
            if (Character.isWhitespace(ch))
            {
                writeSilence(output, sampleRate, ms(85 * speedScale));
            }
            else if (isPause(ch))
            {
                writeSilence(output, sampleRate, ms(150 * speedScale));
            }
            else if (isVowel(ch))
            {
                writeVoiced(output, sampleRate, ms(95 * speedScale), formants(ch), voice.fundamental(), voice);
            }
            else if (Character.isLetterOrDigit(ch))
            {
                writeConsonant(output, sampleRate, ms(52 * speedScale), ch, voice);
            }
            else
            {
                writeSilence(output, sampleRate, ms(45 * speedScale));
            }
        }

        writeSilence(output, sampleRate, ms(80));
        return new CyanSpeechAudio(output.toByteArray(), sampleRate, 1);
    }

    private static String normalize(String input, int maxCharacters)
    {
        String text = input == null ? "" : input.toLowerCase(Locale.ROOT);
        // Encoding to US-ASCII replaces each non-ASCII character with '?', which survives the
        // filter below and so is voiced as a pause.
        text = new String(text.getBytes(StandardCharsets.US_ASCII), StandardCharsets.US_ASCII);
        // Digits become look-alike letters, so "l33t" turns into "leet" and no digit reaches the
        // synthesis loop.
        text = text.replace('0', 'o')
                .replace('1', 'i')
                .replace('2', 'z')
                .replace('3', 'e')
                .replace('4', 'a')
                .replace('5', 's')
                .replace('6', 'g')
                .replace('7', 't')
                .replace('8', 'a')
                .replace('9', 'g');
        text = text.replaceAll("[^a-z .,!?;:'-]", " ");
        text = text.replaceAll("\\s+", " ").trim();
        // Truncates after whitespace is collapsed, so the limit counts normalized characters; "Hi!
        // 2U" becomes "hi! zu" before the limit applies.
        return text.length() <= maxCharacters ? text : text.substring(0, maxCharacters);
    }

    private static boolean isVowel(char ch)
    {
        return "aeiouy".indexOf(ch) >= 0;
    }

    private static boolean isPause(char ch)
    {
        return ".,!?;:".indexOf(ch) >= 0;
    }

    private static int ms(double value)
    {
        // Sets a 12 ms floor so fast profiles never produce empty or near-empty segments.
        return Math.max(12, (int) Math.round(value));
    }

    private static double[] formants(char ch)
    {
        return switch (ch)
        {
            case 'a' -> new double[] { 730.0D, 1090.0D, 2440.0D };
            case 'e' -> new double[] { 530.0D, 1840.0D, 2480.0D };
            case 'i', 'y' -> new double[] { 270.0D, 2290.0D, 3010.0D };
            case 'o' -> new double[] { 570.0D, 840.0D, 2410.0D };
            case 'u' -> new double[] { 300.0D, 870.0D, 2240.0D };
            default -> new double[] { 500.0D, 1500.0D, 2500.0D };
        };
    }

    private static void writeVoiced(ByteArrayOutputStream output, int sampleRate, int durationMs, double[] formants, double fundamental, VoiceProfile voice)
    {
        int samples = sampleRate * durationMs / 1000;
        for (int i = 0; i < samples; i++)
        {
            double t = i / (double) sampleRate;
            // A half-sine envelope that starts and ends at zero, which keeps neighbouring segments
            // from clicking; the max guard avoids division by zero for one-sample segments.
            double envelope = Math.sin(Math.PI * i / Math.max(1, samples - 1));
            double formantShift = voice.formantShift();
            // The weights sum to 0.95, so before the profile's volume the wave stays inside the
            // clipping range.
            double wave = 0.32D * Math.sin(2.0D * Math.PI * fundamental * t)
                    + 0.34D * Math.sin(2.0D * Math.PI * formants[0] * formantShift * t)
                    + 0.20D * Math.sin(2.0D * Math.PI * formants[1] * formantShift * t)
                    + 0.09D * Math.sin(2.0D * Math.PI * formants[2] * formantShift * t);
            writeSample(output, wave * envelope * voice.volume());
        }
    }

    private static void writeConsonant(ByteArrayOutputStream output, int sampleRate, int durationMs, char ch, VoiceProfile voice)
    {
        if ("lmnrwvzbdg".indexOf(ch) >= 0)
        {
            double base = switch (ch)
            {
                case 'l' -> 180.0D;
                case 'r' -> 210.0D;
                case 'm', 'n' -> 140.0D;
                case 'w' -> 160.0D;
                default -> 120.0D;
            };
            // Voiced consonants reuse the vowel generator with formants at fixed multiples of a
            // per-letter base, e.g. 'l' gives 432, 918 and 1656 Hz, played at 62% of the profile
            // volume.
            writeVoiced(output, sampleRate, durationMs, new double[] { base * 2.4D, base * 5.1D, base * 9.2D }, base * voice.consonantPitch(), voice.withVolumeScale(0.62D));
            return;
        }

        int samples = sampleRate * durationMs / 1000;
        // Seeding from the character makes each unvoiced consonant produce identical noise every
        // time it appears.
        long state = 0x9E3779B97F4A7C15L ^ ch;
        double hiss = "sfhxzc".indexOf(ch) >= 0 ? 0.30D : 0.16D;
        for (int i = 0; i < samples; i++)
        {
            state = state * 6364136223846793005L + 1442695040888963407L;
            // The top 31 bits of the state give a value in [0, 1), which is mapped to [-1, 1).
            double noise = ((state >>> 33) / 2147483648.0D) * 2.0D - 1.0D;
            double t = i / (double) sampleRate;
            double click = Math.sin(2.0D * Math.PI * (700.0D + ch * 2.0D) * t) * 0.12D;
            double envelope = Math.sin(Math.PI * i / Math.max(1, samples - 1));
            writeSample(output, (noise * hiss + click) * envelope * voice.volume());
        }
    }

    private static void writeSilence(ByteArrayOutputStream output, int sampleRate, int durationMs)
    {
        int samples = sampleRate * durationMs / 1000;
        for (int i = 0; i < samples; i++)
        {
            output.write(0);
            output.write(0);
        }
    }

    private static void writeSample(ByteArrayOutputStream output, double value)
    {
        double clipped = Math.max(-1.0D, Math.min(1.0D, value));
        // Clips to [-1, 1] and scales to a signed 16-bit sample, written low byte first.
        short sample = (short) Math.round(clipped * Short.MAX_VALUE);
        output.write(sample & 0xFF);
        output.write((sample >>> 8) & 0xFF);
    }

    private record VoiceProfile(double wordsPerMinute, double fundamental, double consonantPitch, double formantShift, double volume)
    {
        static VoiceProfile forModel(String voiceModel)
        {
            // Unknown model names get the default profile; a null name throws, as any switch on a
            // String does.
            return switch (voiceModel)
            {
                case "warm" -> new VoiceProfile(145.0D, 112.0D, 0.90D, 0.94D, 0.46D);
                case "bright" -> new VoiceProfile(158.0D, 136.0D, 1.08D, 1.06D, 0.44D);
                default -> new VoiceProfile(152.0D, 122.0D, 1.0D, 1.0D, 0.45D);
            };
        }

        VoiceProfile withVolumeScale(double scale)
        {
            // Returns a new profile with only the volume scaled, so the caller's profile is left
            // unchanged.
            return new VoiceProfile(this.wordsPerMinute, this.fundamental, this.consonantPitch, this.formantShift, this.volume * scale);
        }
    }
}

package dev.brinonix.cyanspeech.audio;

import dev.brinonix.cyanspeech.CyanSpeechSettings;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * Plays the clip on the default Java Sound output of this computer.
 */
final class CyanSpeechLocalAudioSink implements CyanSpeechAudioSink {
    /**
     * Blocks until the clip has played; returns false on any failure instead of throwing.
     */
    @Override
    public boolean play(CyanSpeechAudio audio, CyanSpeechSettings settings) {
        // Signed 16-bit PCM, and the final false selects little-endian order, to match the
        // pcmS16le bytes.
        AudioFormat format = new AudioFormat(audio.sampleRate(), 16, audio.channels(), true, false);
        try (SourceDataLine line = AudioSystem.getSourceDataLine(format)) {
            line.open(format);
            line.start();
            line.write(audio.pcmS16le(), 0, audio.pcmS16le().length);
            // drain waits for the queued bytes to finish playing, so the line is not closed over
            // unplayed audio.
            line.drain();
            return true;
        } catch (Exception | LinkageError failure) {
            // Headless machines and busy devices land here; the failure is shown by the status command.
            CyanSpeechAudioDiagnostics.recordFailure("local", failure);
            return false;
        }
    }
}

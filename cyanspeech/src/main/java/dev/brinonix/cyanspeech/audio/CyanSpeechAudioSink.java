/*
 * Defines a playback target that reports whether it accepted a clip. The default sink combines a
 * voice-chat sink and a local sink in a composite.
 */
package dev.brinonix.cyanspeech.audio;

import dev.brinonix.cyanspeech.CyanSpeechSettings;

@FunctionalInterface
public interface CyanSpeechAudioSink {
    boolean play(CyanSpeechAudio audio, CyanSpeechSettings settings);

    static CyanSpeechAudioSink defaultSink() {
        return new CyanSpeechCompositeAudioSink(
                new CyanSpeechSimpleVoiceChatSink(),
                new CyanSpeechLocalAudioSink()
        );
    }
}

/*
 * Sends one clip to a voice-chat sink and a local sink, each only when its settings flag is on. It
 * reports success if either enabled sink accepted the clip, and false when both flags are off.
 */
package dev.brinonix.cyanspeech.audio;

import dev.brinonix.cyanspeech.CyanSpeechSettings;

import java.util.Objects;

final class CyanSpeechCompositeAudioSink implements CyanSpeechAudioSink {
    private final CyanSpeechAudioSink simpleVoiceChat;
    private final CyanSpeechAudioSink local;

    CyanSpeechCompositeAudioSink(CyanSpeechAudioSink simpleVoiceChat, CyanSpeechAudioSink local) {
        this.simpleVoiceChat = Objects.requireNonNull(simpleVoiceChat, "simpleVoiceChat");
        this.local = Objects.requireNonNull(local, "local");
    }

    @Override
    public boolean play(CyanSpeechAudio audio, CyanSpeechSettings settings) {
        boolean accepted = false;
        if (settings.simpleVoiceChatEnabled()) {
            accepted = simpleVoiceChat.play(audio, settings);
        }
        if (settings.localFallbackEnabled()) {
            // The local sink is called first in this expression, so it still plays when voice chat
            // has already accepted the clip.
            accepted = local.play(audio, settings) || accepted;
        }
        return accepted;
    }
}

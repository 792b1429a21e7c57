// Stand-in for Simple Voice Chat's MicThread (not the real class): takes the audio frames meant for the voice
// channel and counts them; the stand-in has no microphone of its own, so locking it changes nothing.
package de.maxhenkel.voicechat.voice.client;

import java.util.concurrent.atomic.AtomicInteger;

public final class MicThread {
    private final AtomicInteger framesSent = new AtomicInteger();
    private volatile boolean closed;

    public void setMicrophoneLocked(boolean locked) {
    }

    public boolean isClosed() {
        return closed;
    }

    /** One frame of 16-bit mono samples for the voice channel. */
    private void sendAudioPacket(short[] frame, boolean whispering) {
        framesSent.incrementAndGet();
    }

    public int framesSent() {
        return framesSent.get();
    }
}

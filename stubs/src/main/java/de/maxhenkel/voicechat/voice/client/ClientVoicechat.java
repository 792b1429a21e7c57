// Stand-in for Simple Voice Chat's ClientVoicechat (not the real class): the connected voice chat client.
package de.maxhenkel.voicechat.voice.client;

public final class ClientVoicechat {
    private final MicThread micThread = new MicThread();

    public MicThread getMicThread() {
        return micThread;
    }
}

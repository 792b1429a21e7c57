// Stand-in for Simple Voice Chat's ClientManager (not the real class): holds the voice chat client while one is
// connected; the host example connects one when it starts the game.
package de.maxhenkel.voicechat.voice.client;

public final class ClientManager {
    private static final ClientManager INSTANCE = new ClientManager();

    private volatile ClientVoicechat client;

    private ClientManager() {
    }

    public static ClientManager instance() {
        return INSTANCE;
    }

    public ClientVoicechat getClient() {
        return client;
    }

    /** Connects a fresh client (null disconnects) and returns it. */
    public ClientVoicechat connect(boolean connected) {
        client = connected ? new ClientVoicechat() : null;
        return client;
    }
}

package dev.brinonix.cyancore.api.feedback;

/**
 * Sink for messages a mod shows to the player: info, warnings and errors.
 */
public interface CyanFeedback {
    void info(String message);

    void warn(String message);

    void error(String message);

    /**
     * Drops every message.
     */
    static CyanFeedback noop() {
        // Each call returns a new instance. Every method does nothing with any message, null
        // included.
        return new CyanFeedback() {
            @Override
            public void info(String message) {
            }

            @Override
            public void warn(String message) {
            }

            @Override
            public void error(String message) {
            }
        };
    }
}

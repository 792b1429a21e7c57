// Stand-in for Minecraft 1.21's ClientPlayerEntity, intermediary class_746 (not the real class): the player,
// whose messages the host example prints.
package net.minecraft;

import java.io.PrintStream;

import net.minecraft.client.main.HostGame;

public final class class_746 {
    private final PrintStream output;

    public class_746(PrintStream output) {
        this.output = output;
    }

    /** Shows a message in chat, or on the action bar when overlay is true. */
    public void method_7353(class_2561 message, boolean overlay) {
        HostGame.message(output, message.getString(), overlay);
    }
}

// Stand-in for Minecraft's command source (not the real class): who runs a command; on the client, the player.
package net.minecraft.commands;

public final class CommandSourceStack {
}

// Stand-in for Fabric API's FabricClientCommandSource (not the real class): who runs a client command.
package net.fabricmc.fabric.api.client.command.v2;

/**
 * No methods here; Fabric API's declares sendFeedback, sendError, getClient and more.
 */
public interface FabricClientCommandSource {
}

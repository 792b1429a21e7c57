// Stand-in for Fabric Loader's ModMetadata (not the real class): a loaded mod's id and version.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

public record ModMetadata(String getId, Version getVersion) {
}

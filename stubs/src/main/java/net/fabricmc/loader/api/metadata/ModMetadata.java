// Stand-in for Fabric Loader's ModMetadata (not the real class): a loaded mod's version.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

public record ModMetadata(Version getVersion) {
}

// Stand-in for Fabric Loader's Version (not the real class): a mod's version as written.
package net.fabricmc.loader.api;

public record Version(String getFriendlyString) {
}

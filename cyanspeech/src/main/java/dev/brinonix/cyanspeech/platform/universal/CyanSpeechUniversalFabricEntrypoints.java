/*
 * Picks and reflectively builds the version-specific client initializer or Mod Menu integration,
 * so that one jar can run on several Minecraft lines. Both package-level methods read the running
 * Minecraft version from the loader, map it to a class name, and instantiate that class through
 * its no-argument constructor. For 1.21 releases, the presence of the Quilt loader chooses between
 * the Quilt and Fabric classes; for 26.1 and 26.2 only Fabric classes are used. Each call repeats
 * the lookup and creates a fresh instance, with nothing cached.
 */
package dev.brinonix.cyanspeech.platform.universal;

import com.terraformersmc.modmenu.api.ModMenuApi;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;

final class CyanSpeechUniversalFabricEntrypoints {
    private static final String FABRIC_1_21_CLIENT = "dev.brinonix.cyanspeech.platform.fabric.CyanSpeechFabricClient";
    private static final String FABRIC_1_21_MOD_MENU = "dev.brinonix.cyanspeech.platform.fabric.CyanSpeechModMenu";
    private static final String QUILT_1_21_CLIENT = "dev.brinonix.cyanspeech.platform.quilt.CyanSpeechQuiltClient";
    private static final String QUILT_1_21_MOD_MENU = "dev.brinonix.cyanspeech.platform.quilt.CyanSpeechQuiltModMenu";
    private static final String FABRIC_26_1_CLIENT = "dev.brinonix.cyanspeech.platform.fabric26.CyanSpeechFabric26Client";
    private static final String FABRIC_26_1_MOD_MENU = "dev.brinonix.cyanspeech.platform.fabric26.CyanSpeechFabric26ModMenu";
    /**
     * Both 26.x constant pairs name the same classes, so 26.1 and 26.2 share one implementation.
     */
    private static final String FABRIC_26_2_CLIENT = "dev.brinonix.cyanspeech.platform.fabric26.CyanSpeechFabric26Client";
    private static final String FABRIC_26_2_MOD_MENU = "dev.brinonix.cyanspeech.platform.fabric26.CyanSpeechFabric26ModMenu";

    private CyanSpeechUniversalFabricEntrypoints() {
    }

    static ClientModInitializer client() {
        return instantiate(clientClassName(), ClientModInitializer.class);
    }

    static ModMenuApi modMenu() {
        return instantiate(modMenuClassName(), ModMenuApi.class);
    }

    private static String clientClassName() {
        String version = minecraftVersion();
        if (isMinecraft121(version)) {
            if (isQuilt()) return QUILT_1_21_CLIENT;
            return FABRIC_1_21_CLIENT;
        }
        // These checks run after the 1.21 test, so the Quilt check never applies to 26.x; any
        // other version, including unknown, throws.
        if (version.startsWith("26.1")) return FABRIC_26_1_CLIENT;
        if (version.startsWith("26.2")) return FABRIC_26_2_CLIENT;
        throw unsupported(version);
    }

    private static String modMenuClassName() {
        String version = minecraftVersion();
        if (isMinecraft121(version)) {
            if (isQuilt()) return QUILT_1_21_MOD_MENU;
            return FABRIC_1_21_MOD_MENU;
        }
        if (version.startsWith("26.1")) return FABRIC_26_1_MOD_MENU;
        if (version.startsWith("26.2")) return FABRIC_26_2_MOD_MENU;
        throw unsupported(version);
    }

    private static String minecraftVersion() {
        // When no minecraft mod container is found, unknown is returned, and both class-name
        // lookups then throw the unsupported-version error.
        return FabricLoader.getInstance()
                .getModContainer("minecraft")
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse("unknown");
    }

    private static boolean isMinecraft121(String version) {
        // Matches an exact 1.21 or a 1.21. prefix, so 1.21.4 matches while 1.210 does not.
        return "1.21".equals(version) || version.startsWith("1.21.");
    }

    private static boolean isQuilt() {
        return FabricLoader.getInstance().isModLoaded("quilt_loader");
    }

    private static IllegalStateException unsupported(String version) {
        return new IllegalStateException(
                "Unsupported Minecraft version for the cyanspeech universal Fabric jar: "
                        + version + ". Supported Fabric/Quilt versions: 1.21.x, 26.1.x, and 26.2.x.");
    }

    private static <T> T instantiate(String className, Class<T> expectedType) {
        try {
            // Loads the class through this class's own loader and initializes it; the target needs
            // an accessible no-argument constructor.
            Class<?> entrypointClass = Class.forName(
                    className,
                    true,
                    CyanSpeechUniversalFabricEntrypoints.class.getClassLoader());
            return expectedType.cast(entrypointClass.getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException | ClassCastException e) {
            // Missing classes, constructor failures and type mismatches all surface as
            // IllegalStateException carrying the class name.
            throw new IllegalStateException("Failed to load cyanspeech universal Fabric entrypoint " + className, e);
        }
    }
}

/*
 * Checks the platform layer in four parts. Mod metadata is built from a generated class or from
 * properties, and read problems are reported separately from conversion problems. Loader ids are
 * parsed with trimming, ignored case and aliases. Mod bundles give each named mod a child runtime,
 * which prefixes command and keybind ids, screen titles and feedback with its name. The task
 * scheduler runs queued tasks only on tickTasks, keeps submission order, honours cancel and stops
 * at the first failing task.
 */
package dev.brinonix.cyancore.platform;

import dev.brinonix.cyancore.api.CyanMod;
import dev.brinonix.cyancore.api.CyanModBundle;
import dev.brinonix.cyancore.api.CyanModMetadata;
import dev.brinonix.cyancore.api.CyanNamedMod;
import dev.brinonix.cyancore.api.CyanRuntime;
import dev.brinonix.cyancore.api.keybind.CyanKey;
import dev.brinonix.cyancore.api.keybind.CyanKeyInput;
import dev.brinonix.cyancore.api.task.CyanTaskHandle;
import dev.brinonix.cyancore.common.config.CyanConfigScreen;
import dev.brinonix.cyancore.platform.bootstrap.CyanPlatformBootstrap;
import dev.brinonix.cyancore.platform.blank.CyanGeneratedMetadata;
import dev.brinonix.cyancore.platform.javaagent.CyanJavaAgent;
import dev.brinonix.cyancore.platform.metadata.PropertiesCyanGeneratedMetadata;
import org.junit.jupiter.api.Test;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CyanPlatformRulesTest {
    /**
     * Shared metadata for the in-memory runtimes built in the bundle and scheduler tests.
     */
    private static final CyanModMetadata METADATA = CyanModMetadata.of("host", "1.0.0", "0.1.4", "fabric", "1.21.10");

    @Test
    void metadataFromGeneratedClassAndProperties() throws Exception {
        // The artifact name joins mod id, mod version, cyancore version, loader and Minecraft
        // version with hyphens.
        CyanModMetadata agent = CyanPlatformBootstrap.fromGeneratedMetadata(CyanJavaAgent.class).metadata().toCyanModMetadata();
        assertEquals("cyanhello-1.0.0-0.1.4-javaagent-26.1.2", agent.artifactName());
        // The fixture class in the blank package has a LOADER made only of spaces, so bootstrap
        // refuses it, and the message ends with the failing constant's name.
        IllegalStateException blank = assertThrows(IllegalStateException.class,
                () -> CyanPlatformBootstrap.fromGeneratedMetadata(CyanGeneratedMetadata.class));
        assertTrue(blank.getMessage().endsWith("CyanGeneratedMetadata.LOADER"), blank.getMessage());

        // Values are trimmed, so " demo " is read as "demo", and a version with a suffix such as
        // "-beta" is accepted.
        var read = PropertiesCyanGeneratedMetadata.fromReader(new StringReader(
                "modId= demo \nmodVersion=2.0.1-beta\ncyancoreVersion=0.1.4\nloader=quilt\nminecraftVersion=1.21.10\n"));
        assertEquals("demo-2.0.1-beta-0.1.4-quilt-1.21.10", read.toCyanModMetadata().artifactName());
        Properties properties = new Properties();
        // A loader made only of a space counts as missing, and the message names the property.
        properties.putAll(Map.of("modId", "demo", "modVersion", "1.0", "cyancoreVersion", "0.1.4", "loader", " "));
        assertEquals("Missing required cyancore generated metadata property: loader",
                assertThrows(IllegalStateException.class, () -> PropertiesCyanGeneratedMetadata.fromProperties(properties)).getMessage());
        properties.put("loader", "fabric");
        // With loader set, minecraftVersion is still absent, so reading still fails the same way.
        assertThrows(IllegalStateException.class, () -> PropertiesCyanGeneratedMetadata.fromProperties(properties));
        properties.put("minecraftVersion", "1.21.10");
        properties.put("modVersion", "one");
        // Reading succeeds with "one" as the mod version. The IllegalArgumentException comes only
        // when it is converted to CyanModMetadata.
        assertThrows(IllegalArgumentException.class, () -> PropertiesCyanGeneratedMetadata.fromProperties(properties).toCyanModMetadata());

        // No generated class beside this anchor: the properties resource is the fallback, and it is absent here.
        assertThrows(IllegalStateException.class, () -> CyanPlatformBootstrap.fromGeneratedMetadata(CyanPlatformRulesTest.class));
        // A runtime factory that returns null makes buildRuntime throw rather than hand back null.
        assertThrows(IllegalStateException.class, () -> CyanPlatformBootstrap.fromGeneratedMetadata(CyanJavaAgent.class)
                .withRuntimeFactory(metadata -> null).buildRuntime());
    }

    @Test
    void loaderIdsAndAliases() {
        // fromId trims and ignores case. "LegacyFabric" and "java-agent" are accepted aliases, but
        // "fabric-loader" is not.
        assertEquals(Optional.of(CyanLoader.FABRIC), CyanLoader.fromId(" FABRIC "));
        assertEquals(CyanLoader.LEGACY_FABRIC, CyanLoader.requireFromId("LegacyFabric"));
        assertEquals(CyanLoader.JAVAAGENT, CyanLoader.requireFromId("java-agent"));
        assertEquals(Optional.empty(), CyanLoader.fromId(null));
        assertEquals(Optional.empty(), CyanLoader.fromId("fabric-loader"));
        // requireFromId turns an unknown id into IllegalArgumentException and a null id into
        // NullPointerException, unlike fromId, which gives an empty Optional for both.
        assertThrows(IllegalArgumentException.class, () -> CyanLoader.requireFromId("bukkit"));
        assertThrows(NullPointerException.class, () -> CyanLoader.requireFromId(null));
        assertEquals(CyanLoader.LoaderTier.TIER_1, CyanLoader.NEOFORGE.tier());
        assertEquals(CyanLoader.LoaderTier.TIER_3, CyanLoader.JAVAAGENT.tier());
        assertEquals(CyanLoader.LoaderTier.TIER_4, CyanLoader.BABRIC.tier());
    }

    @Test
    void bundlesGiveEachChildANamespacedRuntime() {
        DefaultCyanRuntime host = new DefaultCyanRuntime(METADATA);
        List<String> messages = new ArrayList<>();
        // Info messages go in as they are, and warnings get a "warn " prefix, so the order of the
        // two kinds can be checked in one list.
        host.memoryFeedback().infoSink(messages::add).warnSink(message -> messages.add("warn " + message));
        // The mod makes its own child "inner" under the runtime the bundle gives it, so everything
        // it registers is nested two levels deep.
        CyanMod nested = runtime -> {
            CyanRuntime inner = runtime.child("inner");
            inner.commands().register("x", context -> 0);
            inner.keybinds().register("open", CyanKeyInput.keyboard("key.keyboard.o"), () -> { });
            inner.keybinds().register("menu", CyanKey.GRAVE, () -> { });
            inner.screens().open(new CyanConfigScreen("Settings"));
            inner.feedback().warn("ready");
            // The task reads inner.modId(), yet the expected text is "task of host", so a child
            // keeps the host's mod id and only the namespace changes.
            inner.tasks().submit(() -> messages.add("task of " + inner.modId()));
        };
        List<String> order = new ArrayList<>();
        // Each named mod gets a child runtime named after it, and the mods run in the order given.
        CyanModBundle.of(CyanNamedMod.of("outer", nested), CyanNamedMod.of("second", runtime -> order.add("second"))).init(host);

        assertEquals(List.of("outer.inner.x"), List.copyOf(host.memoryCommands().registeredCommands().keySet()));
        // Registration order is kept, and the CyanKey overload and the CyanKeyInput overload both
        // register under the prefixed id.
        assertEquals(List.of("outer.inner.open", "outer.inner.menu"), List.copyOf(host.memoryKeybinds().registeredActions().keySet()));
        assertEquals(CyanKey.GRAVE, host.memoryKeybinds().registeredActions().get("outer.inner.menu").defaultKey());
        // Each namespace level adds a bracketed prefix to screen titles, outermost first.
        assertEquals("[outer] [inner] Settings", host.memoryScreens().currentScreen().orElseThrow().title());
        host.tickTasks();
        // The warning was sent during init, while the task ran only when tickTasks was called.
        assertEquals(List.of("warn [outer] [inner] ready", "task of host"), messages);
        assertEquals(List.of("second"), order);

        // Duplicate names in a bundle, upper-case names and names starting with a hyphen are
        // rejected.
        assertThrows(IllegalArgumentException.class, () -> CyanModBundle.of(CyanNamedMod.of("a", nested), CyanNamedMod.of("a", nested)));
        assertThrows(IllegalArgumentException.class, () -> CyanNamedMod.of("Outer", nested));
        assertThrows(IllegalArgumentException.class, () -> host.child("-x"));
        CyanModBundle failing = CyanModBundle.of(
                CyanNamedMod.of("bad", runtime -> { throw new IllegalStateException("boom"); }),
                CyanNamedMod.of("after", runtime -> order.add("after")));
        assertThrows(IllegalStateException.class, () -> failing.init(host));
        // The exception from "bad" stops init, so "after" never runs and the list is unchanged.
        assertEquals(List.of("second"), order);
    }

    @Test
    void schedulerRunsInOrderOnTickAndHonoursCancel() {
        DefaultCyanRuntime runtime = new DefaultCyanRuntime(METADATA);
        List<String> ran = new ArrayList<>();
        // This task submits another task while the tick is running, to show that such tasks wait
        // for the next tick.
        runtime.tasks().submit(() -> {
            ran.add("first");
            runtime.tasks().submit(() -> ran.add("queued during tick"));
        });
        CyanTaskHandle cancelled = runtime.tasks().submit(() -> ran.add("cancelled"));
        runtime.tasks().submit(() -> ran.add("second"));
        assertTrue(cancelled.cancel());
        // Only the first cancel succeeds, and the cancelled task is skipped on the tick.
        assertFalse(cancelled.cancel());
        runtime.tickTasks();
        assertEquals(List.of("first", "second"), ran);
        assertTrue(cancelled.isDone() && cancelled.isCancelled());
        runtime.tickTasks();
        assertEquals(List.of("first", "second", "queued during tick"), ran);

        CyanTaskHandle failing = runtime.tasks().submit(() -> { throw new IllegalStateException("task failed"); });
        CyanTaskHandle later = runtime.tasks().submit(() -> ran.add("later"));
        // The failure leaves tickTasks. The failed task counts as done and cannot be cancelled,
        // while "later" stays queued and runs on the next tick.
        assertThrows(IllegalStateException.class, runtime::tickTasks);
        assertTrue(failing.isDone());
        assertFalse(later.isDone());
        assertFalse(failing.cancel());
        runtime.tickTasks();
        assertEquals("later", ran.get(ran.size() - 1));
    }
}

package dev.brinonix.cyancore.platform.javaagent;

import dev.brinonix.cyancore.api.CyanMod;
import dev.brinonix.cyancore.api.CyanRuntime;
import dev.brinonix.cyancore.platform.DefaultCyanRuntime;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * J20: premain bootstraps from the generated metadata beside the agent (cyanhello) and inits the
 * CyanMod services on the class path; the test's service is {@link EchoMod}.
 */
class CyanJavaAgentTest {
    @Test
    void premainInitsServiceModsOnce() {
        // premain accepts null arguments.
        CyanJavaAgent.premain(null, null);
        DefaultCyanRuntime runtime = CyanJavaAgent.runtime();
        // A later agentmain reuses the same runtime and does not init the service mods again.
        CyanJavaAgent.agentmain("", null);

        assertSame(runtime, CyanJavaAgent.bootstrap());
        assertEquals("cyanhello", runtime.modId());
        assertEquals("javaagent", runtime.metadata().loader());
        assertEquals(1, EchoMod.INITS.get());
        List<String> said = new ArrayList<>();
        runtime.memoryFeedback().infoSink(said::add);
        // The command returns 1 and echoes its input, prefixed with the mod id.
        assertEquals(1, runtime.memoryCommands().registeredCommands().get("echo").run(() -> "world"));
        assertEquals(List.of("cyanhello: world"), said);
    }

    /**
     * Registered in META-INF/services for this test only; no other code loads CyanMod services.
     */
    public static final class EchoMod implements CyanMod {
        /**
         * The counter is static and shared across the test JVM, so the count of 1 holds only while
         * nothing else inits this mod.
         */
        static final AtomicInteger INITS = new AtomicInteger();

        @Override
        public void init(CyanRuntime runtime) {
            INITS.incrementAndGet();
            runtime.commands().register("echo", context -> {
                runtime.feedback().info(runtime.modId() + ": " + context.input());
                return 1;
            });
        }
    }
}

/*
 * Pins down how CyanErrorCode builds its reports: kinds are trimmed and lowercased, the location
 * comes from the capturing frame with lambda and inner-class names folded into the outer class,
 * the code joins a 12-hex location code and an 8-hex kind code, and rethrowUnchecked wraps only
 * checked exceptions.
 */
package dev.brinonix.cyancore.api.error;

import org.example.OutsideMod;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CyanErrorReportTest {
    @Test
    void codesComeFromThrowSiteAndKind() throws Exception {
        Runnable nested = () -> { };
        Throwable first = new IllegalStateException("line\none");
        Throwable second = new IllegalStateException();
        // The padded, mixed-case kind shows the normalisation: " Task.Tick " becomes "task.tick",
        // and the message's newline prints as a space in "line one".
        CyanErrorCode.CyanErrorReport report = CyanErrorCode.capture(" Task.Tick ", first);

        assertEquals("task.tick", report.kind());
        assertEquals(CyanErrorCode.kindCode("TASK.TICK"), report.kindCode());
        // A null kind and a blank one produce the same kind code.
        assertEquals(CyanErrorCode.kindCode(null), CyanErrorCode.kindCode(" "));
        assertEquals(getClass().getName(), report.frame().getClassName());
        assertTrue(report.code().matches("[0-9a-f]{12}-[0-9a-f]{8}"), report.code());
        assertEquals(report.locationCode() + "-" + report.kindCode(), report.code());
        assertNotEquals(report.locationCode(), CyanErrorCode.capture("task.tick", second).locationCode());
        assertEquals(getClass().getName(), CyanErrorCode.normalizeClassName(nested.getClass().getName()));
        StackTraceElement frame = report.frame();
        // A "$1" suffix and a different method name leave the location code unchanged when the
        // file and line match.
        assertEquals(report.locationCode(), CyanErrorCode.locationCode(new StackTraceElement(
                frame.getClassName() + "$1", "other", frame.getFileName(), frame.getLineNumber())));
        // A null frame codes the same as an all-unknown frame with line -1.
        assertEquals(CyanErrorCode.locationCode(null), CyanErrorCode.locationCode(new StackTraceElement("unknown", "unknown", "unknown", -1)));
        assertEquals("cyanerror: " + report.code() + " kind=task.tick frame=" + frame + " message=line one", report.consoleLine());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Logging with an empty kind and no throwable still reports kind "unknown" and prints the
        // console line once, followed by the platform line separator.
        CyanErrorCode.CyanErrorReport logged = CyanErrorCode.log(new PrintStream(out, true, StandardCharsets.UTF_8), "", null);
        String printed = out.toString(StandardCharsets.UTF_8);
        assertEquals("unknown", logged.kind());
        assertEquals(getClass().getName(), logged.frame().getClassName());
        assertEquals(logged.consoleLine() + System.lineSeparator(), printed);
        // A caller outside dev.brinonix, on a thread with no dev.brinonix frame, is its own location.
        assertEquals(OutsideMod.class.getName(), CompletableFuture.supplyAsync(new OutsideMod()).get().frame().getClassName());
    }

    /**
     * Unchecked exceptions and errors come back as the very same object, while a checked one
     * arrives as the cause of an IllegalStateException.
     */
    @Test
    void rethrowUncheckedKeepsUncheckedAndWrapsChecked() {
        IllegalArgumentException unchecked = new IllegalArgumentException();
        assertSame(unchecked, assertThrows(IllegalArgumentException.class, () -> CyanErrorCode.rethrowUnchecked(unchecked)));
        AssertionError error = new AssertionError();
        assertSame(error, assertThrows(AssertionError.class, () -> CyanErrorCode.rethrowUnchecked(error)));
        IOException checked = new IOException();
        assertSame(checked, assertThrows(IllegalStateException.class, () -> CyanErrorCode.rethrowUnchecked(checked)).getCause());
    }
}

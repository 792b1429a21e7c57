/*
 * Turns an error kind and an optional throwable into a short, repeatable code for logs. capture
 * picks one stack frame and hashes its class, file and line into a 12-hex location code. It hashes
 * the normalized kind into an 8-hex kind code and joins the two with a hyphen. log then prints the
 * report's console line and the stack trace. Every hash is SHA-256 over text prefixed with
 * HASH_VERSION, so the same frame and kind always give the same code.
 */
package dev.brinonix.cyancore.api.error;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Objects;

public final class CyanErrorCode {
    public static final String PREFIX = "cyanerror";

    /**
     * This prefix is part of every hashed identity, so changing it changes every location and kind
     * code.
     */
    public static final String HASH_VERSION = "cyanerror:v1";

    /**
     * Of the 64 hex characters in a digest, only the first 12 and 8 are kept, so a full code is 21
     * characters with the hyphen.
     */
    private static final int LOCATION_CODE_LENGTH = 12;
    private static final int KIND_CODE_LENGTH = 8;

    private CyanErrorCode() {
    }

    public static CyanErrorReport capture(String kind, Throwable throwable) {
        String normalizedKind = normalizeKind(kind);
        // Without a throwable, the current thread's stack is used. Its top frames are Thread and
        // this class, which selectFrame skips, so the code points at the caller of capture.
        StackTraceElement frame = selectFrame(throwable == null ? Thread.currentThread().getStackTrace() : throwable.getStackTrace());
        String locationCode = locationCode(frame);
        String kindCode = kindCode(normalizedKind);
        String message = throwable == null ? null : throwable.getMessage();
        return new CyanErrorReport(
                normalizedKind,
                locationCode + "-" + kindCode,
                locationCode,
                kindCode,
                frame,
                message
        );
    }

    public static CyanErrorReport capture(String kind) {
        return capture(kind, null);
    }

    public static CyanErrorReport log(String kind, Throwable throwable) {
        return log(System.err, kind, throwable);
    }

    public static CyanErrorReport log(PrintStream stream, String kind, Throwable throwable) {
        Objects.requireNonNull(stream, "stream");
        CyanErrorReport report = capture(kind, throwable);
        stream.println(report.consoleLine());
        if (throwable != null) {
            throwable.printStackTrace(stream);
        }
        return report;
    }

    /**
     * This method always throws. The RuntimeException return type lets callers write throw
     * rethrowUnchecked(t) to end a branch. Checked throwables are wrapped in
     * IllegalStateException, while runtime exceptions and errors are rethrown unchanged.
     */
    public static RuntimeException rethrowUnchecked(Throwable throwable) {
        Objects.requireNonNull(throwable, "throwable");
        if (throwable instanceof RuntimeException runtimeException) {
            throw runtimeException;
        }
        if (throwable instanceof Error error) {
            throw error;
        }
        throw new IllegalStateException(throwable);
    }

    public static String locationCode(StackTraceElement frame) {
        // A null frame hashes as class, method and file "unknown" with line -1, the same
        // placeholder selectFrame returns for an empty stack.
        StackTraceElement safeFrame = frame == null
                ? new StackTraceElement("unknown", "unknown", "unknown", -1)
                : frame;
        String identity = HASH_VERSION
                + "|location|"
                + normalizeClassName(safeFrame.getClassName())
                + "|"
                + nullToEmpty(safeFrame.getFileName())
                + "|"
                + safeFrame.getLineNumber();
        return digestHex(identity).substring(0, LOCATION_CODE_LENGTH);
    }

    public static String kindCode(String kind) {
        // The kind is normalized first, so " Timeout " and "timeout" share a code, and null or
        // blank kinds both hash as "unknown".
        String identity = HASH_VERSION + "|kind|" + normalizeKind(kind);
        return digestHex(identity).substring(0, KIND_CODE_LENGTH);
    }

    /**
     * Cuts at the first '$', so "a.B$C$1" becomes "a.B" and inner and anonymous classes share
     * their top-level class's code.
     */
    public static String normalizeClassName(String className) {
        String normalized = nullToEmpty(className);
        int nestedAt = normalized.indexOf('$');
        return nestedAt >= 0 ? normalized.substring(0, nestedAt) : normalized;
    }

    /**
     * Prefers the first dev.brinonix frame outside this class, then the first non-JDK frame outside
     * this class, and finally the top frame.
     */
    private static StackTraceElement selectFrame(StackTraceElement[] frames) {
        if (frames == null || frames.length == 0) {
            return new StackTraceElement("unknown", "unknown", "unknown", -1);
        }

        for (StackTraceElement frame : frames) {
            if (isCyanApplicationFrame(frame)) {
                return frame;
            }
        }

        for (StackTraceElement frame : frames) {
            // The prefix test on this class's name also skips its nested classes, such as
            // CyanErrorReport.
            if (isJdkFrame(frame) || frame.getClassName().startsWith(CyanErrorCode.class.getName())) {
                continue;
            }
            return frame;
        }

        return frames[0];
    }

    private static boolean isCyanApplicationFrame(StackTraceElement frame) {
        String className = frame.getClassName();
        return className != null
                && className.startsWith("dev.brinonix.")
                && !className.startsWith(CyanErrorCode.class.getName());
    }

    private static boolean isJdkFrame(StackTraceElement frame) {
        String className = frame.getClassName();
        return className != null
                && (className.startsWith("java.")
                || className.startsWith("javax.")
                || className.startsWith("jdk.")
                || className.startsWith("sun."));
    }

    private static String normalizeKind(String kind) {
        // Locale.ROOT makes the lowercasing independent of the default locale, so kind codes match
        // across machines.
        String normalized = kind == null ? "" : kind.trim().toLowerCase(Locale.ROOT);
        return normalized.isEmpty() ? "unknown" : normalized;
    }

    private static String nullToEmpty(String text) {
        return text == null ? "" : text;
    }

    private static String digestHex(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest(input.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is not available", exception);
        }
    }

    public record CyanErrorReport(
            String kind,
            String code,
            String locationCode,
            String kindCode,
            StackTraceElement frame,
            String message
    ) {
        /**
         * Produces one line such as "cyanerror: <location>-<kind> kind=io frame=... message=...".
         * The frame is left out when null, and the message when null or blank.
         */
        public String consoleLine() {
            StringBuilder line = new StringBuilder(PREFIX)
                    .append(": ")
                    .append(code)
                    .append(" kind=")
                    .append(kind);
            if (frame != null) {
                line.append(" frame=").append(frame);
            }
            if (message != null && !message.isBlank()) {
                line.append(" message=").append(sanitize(message));
            }
            return line.toString();
        }

        /**
         * Line breaks become spaces, so the whole report stays on a single log line.
         */
        private static String sanitize(String message) {
            return message.replace('\r', ' ').replace('\n', ' ').trim();
        }
    }
}

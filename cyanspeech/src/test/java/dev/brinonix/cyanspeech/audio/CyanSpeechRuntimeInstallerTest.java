/*
 * Runs the installer against a temporary runtime folder and a loopback HTTP server whose paths
 * each behave one way. This makes resuming, integrity checks, retries and the download controls
 * visible from outside. Every entry expects the SHA-256 of a fixed 40 KiB content, so only the
 * full, correct bytes pass. The server counts requests per path and logs each Range header, which
 * the tests read to tell whether a download resumed or touched the network at all. Download states
 * are process-wide, so each test reads the snapshot for its own id.
 */
package dev.brinonix.cyanspeech.audio;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Installs through a bundled resource and from a loopback HTTP server. Every case has its own
 * dependency ids, so the process-wide download states of other tests do not meet these.
 */
class CyanSpeechRuntimeInstallerTest {
    /**
     * 40,960 bytes, filled once in serve with a repeating pattern so that offsets can be told
     * apart.
     */
    private static final byte[] CONTENT = new byte[40 * 1024];
    private static HttpServer server;
    /**
     * Requests per path and the Range headers seen, shared across tests and the server's threads.
     */
    private static final Map<String, AtomicInteger> HITS = new ConcurrentHashMap<>();
    private static final List<String> RANGES = new CopyOnWriteArrayList<>();
    /**
     * A single thread runs the controlled installs, so the test thread stays free to pause, stop
     * and cancel them.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    @TempDir
    Path runtimeDirectory;

    @BeforeAll
    static void serve() throws IOException {
        for (int i = 0; i < CONTENT.length; i++) {
            // Byte i is i*31+7 cut to eight bits, so byte 1 is 38 and byte 10 is 61.
            CONTENT[i] = (byte) (i * 31 + 7);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool lets a slow download and other requests be served at the same time.
        server.setExecutor(Executors.newCachedThreadPool());
        // /file honours Range with 206, /done answers 416 to any Range, /corrupt sends other bytes,
        // /slow sends 1 KiB every 25 ms, /missing is not found.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            HITS.computeIfAbsent(path, ignored -> new AtomicInteger()).incrementAndGet();
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null) {
                RANGES.add(path + " " + range);
            }
            try (OutputStream body = exchange.getResponseBody()) {
                // Every non-digit is stripped from the header, so bytes=10000- gives offset 10000;
                // no header means 0.
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                if (path.equals("/missing") || path.equals("/done") && range != null) {
                    exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 416, -1);
                } else if (path.equals("/corrupt")) {
                    exchange.sendResponseHeaders(200, 3);
                    body.write(new byte[]{1, 2, 3});
                } else {
                    // A non-zero offset answers 206 with the rest of the file, e.g. 40960 - 10000
                    // = 30960 bytes, sent in 1 KiB chunks. At 25 ms per chunk, /slow takes about a
                    // second for the whole file.
                    exchange.sendResponseHeaders(from > 0 ? 206 : 200, CONTENT.length - from);
                    for (int offset = from; offset < CONTENT.length; offset += 1024) {
                        body.write(CONTENT, offset, Math.min(1024, CONTENT.length - offset));
                        body.flush();
                        if (path.equals("/slow")) {
                            Thread.sleep(25);
                        }
                    }
                }
            } catch (IOException | InterruptedException closedByClient) {
                // A stopped download closes its stream while the server still writes.
            }
        });
        server.start();
    }

    @AfterAll
    static void stopServing() {
        server.stop(0);
    }

    private static String sha256(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /**
     * Every entry stores under files/<id>.bin, uses one server path and accepts only the digest of
     * CONTENT; a null resource means no bundled copy.
     */
    private CyanSpeechDependencyManifest.Dependency dependency(String id, String resource, String path) throws Exception {
        URI source = URI.create("http://127.0.0.1:" + server.getAddress().getPort() + path);
        return new CyanSpeechDependencyManifest.Dependency(id, "Test " + id, Path.of("files", id + ".bin"), resource,
                List.of(source), List.of(sha256(CONTENT)));
    }

    private CyanSpeechRuntimeInstaller installer(CyanSpeechDependencyManifest.Dependency... dependencies) {
        return new CyanSpeechRuntimeInstaller(runtimeDirectory, HttpClient.newHttpClient(), List.of(dependencies));
    }

    private static CyanSpeechDownloads.Snapshot snapshot(String id) {
        return CyanSpeechDownloads.snapshots().stream().filter(item -> item.id().equals(id)).findFirst().orElseThrow();
    }

    /**
     * Polls up to 400 times at 25 ms, about ten seconds, then asserts the condition so a timeout
     * fails the test.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The partial download sits beside the target as <id>.bin.part.
     */
    private Path part(CyanSpeechRuntimeInstaller installer, String id) {
        return installer.target(id).resolveSibling(id + ".bin.part");
    }

    @Test
    void bundledCopyIsInstalledFirstAndVerifiedLater() throws Exception {
        byte[] bundled;
        // The bundled resource's real bytes are hashed so the bundled copy passes the check, while
        // the only source is a path the server never serves successfully.
        try (InputStream input = getClass().getResourceAsStream("/cyanspeech/dependencies.properties")) {
            bundled = input.readAllBytes();
        }
        var dependency = new CyanSpeechDependencyManifest.Dependency("test-bundled", "Test bundled",
                Path.of("files/bundled.properties"), "/cyanspeech/dependencies.properties",
                List.of(URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/missing-bundled")),
                List.of(sha256(bundled)));
        CyanSpeechRuntimeInstaller installer = installer(dependency);
        assertFalse(installer.isInstalled("test-bundled"));
        // The first install copies the bundled file; the second finds it already in place and
        // verifies it again locally.
        Path target = installer.install("test-bundled");
        assertArrayEquals(bundled, Files.readAllBytes(target));
        assertEquals("Bundled file verified", snapshot("test-bundled").message());
        assertEquals(target, installer.install("test-bundled"));
        assertEquals(CyanSpeechDownloads.State.READY, snapshot("test-bundled").state());
        assertEquals("Local file verified", snapshot("test-bundled").message());
        assertTrue(installer.isInstalled("test-bundled"));
        // No request ever reached the source.
        assertEquals(null, HITS.get("/missing-bundled"));
    }

    @Test
    void partialFilesResumeAndMismatchesAreDeleted() throws Exception {
        CyanSpeechRuntimeInstaller installer = installer(dependency("test-resume", null, "/file"),
                dependency("test-complete", null, "/done"), dependency("test-corrupt", null, "/corrupt"));
        // A half file resumes with an open Range and a 206 answer.
        Files.createDirectories(runtimeDirectory.resolve("files"));
        // 10,000 of the 40,960 bytes are on disk, so the request asks for bytes=10000- and appends
        // the rest.
        Files.write(part(installer, "test-resume"), Arrays.copyOf(CONTENT, 10_000));
        assertArrayEquals(CONTENT, Files.readAllBytes(installer.install("test-resume")));
        assertTrue(RANGES.contains("/file bytes=10000-"));
        // A complete .part answered with 416 is verified and moved into place.
        Files.write(part(installer, "test-complete"), CONTENT);
        assertArrayEquals(CONTENT, Files.readAllBytes(installer.install("test-complete")));
        assertFalse(Files.exists(part(installer, "test-complete")));
        // A wrong file is deleted and tried again three times, then the install fails (the missing
        // bundled copy is suppressed too).
        IOException failure = assertThrows(IOException.class, () -> installer.install("test-corrupt"));
        assertTrue(failure.getMessage().contains("failed integrity check"), failure.getMessage());
        assertEquals(3, failure.getSuppressed().length);
        // Three requests give three suppressed failures, and neither the part nor the target
        // remains; the download state records FAILED with the same message as the exception.
        assertEquals(3, HITS.get("/corrupt").get());
        assertFalse(Files.exists(part(installer, "test-corrupt")));
        assertFalse(Files.exists(installer.target("test-corrupt")));
        assertEquals(CyanSpeechDownloads.State.FAILED, snapshot("test-corrupt").state());
        assertEquals(failure.getMessage(), snapshot("test-corrupt").message());
    }

    @Test
    void downloadsPauseResumeStopAndCancel() throws Exception {
        String id = "test-controlled";
        CyanSpeechRuntimeInstaller installer = installer(dependency(id, null, "/slow"));
        Future<Path> running = worker.submit(() -> installer.install(id));
        // Waits until the slow download has read some bytes, so that pause acts on a running
        // transfer.
        await(() -> CyanSpeechDownloads.snapshots().stream().anyMatch(item -> item.id().equals(id) && item.bytesRead() > 0));
        CyanSpeechDownloads.pause(id);
        assertEquals(CyanSpeechDownloads.State.PAUSED, snapshot(id).state());
        assertEquals("Paused", snapshot(id).message());
        CyanSpeechDownloads.resume(id);
        assertEquals(CyanSpeechDownloads.State.DOWNLOADING, snapshot(id).state());
        // The worker's future fails with an ExecutionException whose cause is the control
        // exception carrying STOPPED.
        CyanSpeechDownloads.stop(id);
        var stopped = assertThrows(Exception.class, () -> running.get(10, TimeUnit.SECONDS));
        assertEquals(CyanSpeechDownloads.State.STOPPED, ((CyanSpeechDownloads.DownloadControlException) stopped.getCause()).state());
        assertEquals("Stopped", snapshot(id).message());
        // A stopped download keeps its part, so the next try resumes it; a cancel deletes it.
        assertTrue(Files.size(part(installer, id)) > 0);
        // retry resets the state to ready, and the second install sends a Range header because the
        // part was kept.
        CyanSpeechDownloads.retry(id);
        assertEquals("Ready to download", snapshot(id).message());
        Future<Path> resumed = worker.submit(() -> installer.install(id));
        await(() -> RANGES.stream().anyMatch(range -> range.startsWith("/slow bytes=")));
        CyanSpeechDownloads.cancel(id);
        var cancelled = assertThrows(Exception.class, () -> resumed.get(10, TimeUnit.SECONDS));
        assertEquals(CyanSpeechDownloads.State.CANCELLED, ((CyanSpeechDownloads.DownloadControlException) cancelled.getCause()).state());
        assertEquals(CyanSpeechDownloads.State.CANCELLED, snapshot(id).state());
        assertFalse(Files.exists(part(installer, id)));
        // After a cancel, the retry downloads from the start, and the state ends at Local file
        // ready.
        CyanSpeechDownloads.retry(id);
        assertArrayEquals(CONTENT, Files.readAllBytes(worker.submit(() -> installer.install(id)).get(10, TimeUnit.SECONDS)));
        assertEquals("Local file ready", snapshot(id).message());
        // Ends the worker thread this test instance created.
        worker.shutdownNow();
    }
}

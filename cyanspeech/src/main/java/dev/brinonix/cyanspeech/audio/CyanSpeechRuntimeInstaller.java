/*
 * Installs runtime dependencies from a manifest into one runtime directory and checks each file's
 * SHA-256 against the accepted digests before it reaches its final path. install() finds the
 * dependency by id and serializes work per directory and id through a shared lock map. It then
 * tries, in order, an already verified local file, a bundled classpath resource, and each download
 * source up to three times with short pauses between attempts. Bundled copies and downloads go to
 * a sibling ".part" file that is hashed and then moved over the target. Progress, pauses,
 * cancellation and failures are reported through CyanSpeechDownloads.
 */
package dev.brinonix.cyanspeech.audio;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class CyanSpeechRuntimeInstaller {
    /**
     * Three attempts per source but only two delays: after the third failure the loop moves to the
     * next source without waiting.
     */
    private static final int ATTEMPTS_PER_SOURCE = 3;
    private static final long[] RETRY_DELAYS_MILLIS = {250L, 750L};
    /**
     * Static, so separate installer instances for the same directory share one monitor per
     * dependency. The key is the normalized directory and the id joined by a newline. Entries are
     * never removed.
     */
    private static final Map<String, Object> INSTALL_LOCKS = new ConcurrentHashMap<>();

    private final Path runtimeDirectory;
    private final HttpClient httpClient;
    private final List<CyanSpeechDependencyManifest.Dependency> dependencies;

    CyanSpeechRuntimeInstaller() {
        this(
                CyanSpeechDependencyManifest.runtimeDirectory(),
                defaultHttpClient(),
                CyanSpeechDependencyManifest.dependencies()
        );
    }

    CyanSpeechRuntimeInstaller(
            Path runtimeDirectory,
            HttpClient httpClient,
            List<CyanSpeechDependencyManifest.Dependency> dependencies
    ) {
        // Normalizing here makes lock keys and target paths agree when the same directory is given
        // in different forms, such as relative versus absolute.
        this.runtimeDirectory = runtimeDirectory.toAbsolutePath().normalize();
        this.httpClient = httpClient;
        // List.copyOf makes an immutable copy and throws NullPointerException on a null list or a
        // null element.
        this.dependencies = List.copyOf(dependencies);
    }

    Path install(String id) throws IOException {
        CyanSpeechDependencyManifest.Dependency dependency = dependency(id);
        Object lock = INSTALL_LOCKS.computeIfAbsent(runtimeDirectory + "\n" + id, ignored -> new Object());
        synchronized (lock) {
            try {
                return installLocked(dependency);
            } catch (CyanSpeechDownloads.DownloadControlException cancelled) {
                throw cancelled;
            } catch (IOException | RuntimeException exception) {
                // Also covers errors raised before installLocked reports anything, such as a
                // RuntimeException from directory creation or hashing.
                CyanSpeechDownloads.failed(dependency.id(), exception);
                throw exception;
            }
        }
    }

    /**
     * Resolves the path only; it does not check whether the file exists or is valid.
     */
    Path target(String id) {
        return dependency(id).target(runtimeDirectory);
    }

    /**
     * Hashes the whole file on every call and takes no install lock. An unreadable file counts as
     * not installed instead of throwing, but an unknown id still throws IllegalArgumentException.
     */
    boolean isInstalled(String id) {
        CyanSpeechDependencyManifest.Dependency dependency = dependency(id);
        Path target = dependency.target(runtimeDirectory);
        try {
            return Files.isRegularFile(target)
                    && matchesSha256(sha256(target), dependency.acceptedSha256());
        } catch (IOException ignored) {
            return false;
        }
    }

    private Path installLocked(CyanSpeechDependencyManifest.Dependency dependency) throws IOException {
        Path target = dependency.target(runtimeDirectory);
        // Registered before any check so the status entry exists even when the file is already
        // present.
        register(dependency, target);
        if (Files.isRegularFile(target)
                && matchesSha256(sha256(target), dependency.acceptedSha256())) {
            CyanSpeechDownloads.ready(dependency.id(), target, "Local file verified");
            return target;
        }
        // The parent must exist before the bundled copy or a download writes the sibling .part
        // file.
        Files.createDirectories(target.getParent());
        CyanSpeechDownloads.pending(dependency.id(), target, dependency.primarySource());

        // Null means the bundled copy was verified and moved. Otherwise the exception is kept and
        // attached to any later download failure.
        IOException bundledFailure = installBundled(dependency, target);
        if (bundledFailure == null && Files.isRegularFile(target)) {
            return target;
        }

        IOException failure = null;
        // Sources are tried in manifest order and the first successful download returns. Every
        // failed attempt is collected onto the first exception as suppressed.
        for (URI source : dependency.sources()) {
            for (int attempt = 0; attempt < ATTEMPTS_PER_SOURCE; attempt++) {
                try {
                    // Checked before each attempt so that a pause or cancel set between attempts
                    // applies before a new request starts.
                    CyanSpeechDownloads.awaitRunning(dependency.id());
                    return download(dependency, source, target);
                } catch (CyanSpeechDownloads.DownloadControlException cancelled) {
                    // Only a cancel discards the partial file; any other control state keeps it so
                    // a later attempt can resume with a Range request.
                    if (cancelled.state() == CyanSpeechDownloads.State.CANCELLED) {
                        Files.deleteIfExists(partPath(target));
                    }
                    throw cancelled;
                } catch (IOException exception) {
                    failure = append(failure, exception);
                    // No pause after the last attempt on a source.
                    if (attempt + 1 < ATTEMPTS_PER_SOURCE) {
                        try {
                            waitBeforeRetry(attempt, dependency);
                        } catch (CyanSpeechDownloads.DownloadControlException cancelled) {
                            if (cancelled.state() == CyanSpeechDownloads.State.CANCELLED) {
                                Files.deleteIfExists(partPath(target));
                            }
                            throw cancelled;
                        }
                    }
                }
            }
        }
        // Failure is still null only when the dependency lists no sources.
        if (failure == null) {
            failure = new IOException("No download source is configured for " + dependency.label());
        }
        if (bundledFailure != null) {
            failure.addSuppressed(bundledFailure);
        }
        CyanSpeechDownloads.failed(dependency.id(), failure);
        throw failure;
    }

    private IOException installBundled(
            CyanSpeechDependencyManifest.Dependency dependency,
            Path target
    ) {
        if (dependency.bundledResource() == null) {
            return new IOException("No bundled " + dependency.label() + " is available");
        }
        try (InputStream input = CyanSpeechRuntimeInstaller.class
                .getResourceAsStream(dependency.bundledResource())) {
            if (input == null) {
                return new IOException("Bundled " + dependency.label() + " is not present");
            }
            CyanSpeechDownloads.copying(dependency.id(), target);
            Path part = partPath(target);
            // REPLACE_EXISTING overwrites any leftover .part, including bytes from an earlier
            // interrupted download, so resource bytes are never appended to stale content.
            Files.copy(input, part, StandardCopyOption.REPLACE_EXISTING);
            // On a digest mismatch, verifyAndMove deletes the part and throws, and the exception
            // is returned below.
            verifyAndMove(dependency, part, target, "bundled " + dependency.label());
            CyanSpeechDownloads.ready(dependency.id(), target, "Bundled file verified");
            return null;
        } catch (IOException exception) {
            return exception;
        }
    }

    /**
     * Performs one HTTP attempt and resumes from an existing .part file when the server honours
     * Range. Example: with 1,000 bytes already in the part, the request asks for "bytes=1000-". A
     * 206 with Content-Length 4,000 appends and reports a total of 5,000. A 200 truncates the
     * part, restarts the count and reports a total of 4,000.
     */
    private Path download(
            CyanSpeechDependencyManifest.Dependency dependency,
            URI source,
            Path target
    ) throws IOException {
        Path part = partPath(target);
        long existingBytes = Files.isRegularFile(part) ? Files.size(part) : 0L;
        CyanSpeechDownloads.Session session = CyanSpeechDownloads.begin(
                dependency.id(),
                dependency.label(),
                source,
                target,
                -1L,
                existingBytes
        );
        // The thread and later the body stream are registered with the session for the whole
        // transfer and cleared in the finally blocks.
        session.activeThread(Thread.currentThread());
        try {
            HttpRequest.Builder request = HttpRequest.newBuilder(source)
                    .timeout(Duration.ofMinutes(10))
                    .header("User-Agent", "cyanspeech-runtime-installer/0.1.4")
                    .GET();
            if (existingBytes > 0L) {
                request.header("Range", "bytes=" + existingBytes + "-");
            }
            HttpResponse<InputStream> response = httpClient.send(
                    request.build(),
                    HttpResponse.BodyHandlers.ofInputStream()
            );
            int status = response.statusCode();
            // A 416 on a range request is taken to mean the part already holds the whole file, so
            // it is verified as is. If the hash fails, verifyAndMove deletes the part and the next
            // attempt starts from zero.
            if (status == 416 && existingBytes > 0L) {
                response.body().close();
                verifyAndMove(dependency, part, target, "resumed " + dependency.label());
                session.complete(target);
                return target;
            }
            // Other non-2xx statuses fail this attempt but keep the part file for the next one.
            if (status < 200 || status >= 300) {
                response.body().close();
                throw new IOException(
                        "Failed to download " + dependency.label()
                                + " from " + source + ": HTTP " + status
                );
            }
            // Append only when the server answered 206 to a range request. A 200 means it ignored
            // Range and sent the whole file, so the part is truncated and the byte count reset.
            boolean append = status == 206 && existingBytes > 0L;
            if (!append) {
                existingBytes = 0L;
                session.restart();
            }
            long contentLength = response.headers().firstValueAsLong("Content-Length").orElse(-1L);
            // Without Content-Length the total stays unknown (-1) even when resuming.
            session.totalBytes(contentLength < 0L ? -1L : existingBytes + contentLength);
            InputStream input = response.body();
            session.activeStream(input);
            StandardOpenOption[] options = append
                    ? new StandardOpenOption[]{
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE,
                    StandardOpenOption.APPEND
            }
                    : new StandardOpenOption[]{
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING
            };
            try (InputStream stream = input;
                 OutputStream output = Files.newOutputStream(part, options)) {
                byte[] buffer = new byte[64 * 1024];
                while (true) {
                    // Checked before each read and once more after end of stream, so a pause or
                    // cancel takes effect between buffers and before verification.
                    session.awaitRunning();
                    int read = input.read(buffer);
                    if (read < 0) {
                        break;
                    }
                    output.write(buffer, 0, read);
                    session.addBytes(read);
                }
                session.awaitRunning();
            } catch (IOException exception) {
                // Control exceptions propagate unchanged. Otherwise abortException decides whether
                // the I/O error came from a control action; null means a plain failure that the
                // caller may retry.
                CyanSpeechDownloads.DownloadControlException control = exception
                        instanceof CyanSpeechDownloads.DownloadControlException value
                        ? value
                        : session.abortException(exception);
                if (control != null) {
                    throw control;
                }
                throw exception;
            } finally {
                session.clearActiveStream(input);
            }
            session.verifying();
            verifyAndMove(dependency, part, target, "downloaded " + dependency.label());
            session.complete(target);
            return target;
        } catch (InterruptedException exception) {
            CyanSpeechDownloads.DownloadControlException control =
                    session.abortException(exception);
            if (control != null) {
                throw control;
            }
            Thread.currentThread().interrupt();
            throw new IOException(
                    "Interrupted while downloading " + dependency.label(),
                    exception
            );
        } finally {
            session.clearActiveThread(Thread.currentThread());
        }
    }

    /**
     * On a mismatch the part is deleted, so a later attempt cannot resume from bytes that are
     * known to be bad.
     */
    private static void verifyAndMove(
            CyanSpeechDependencyManifest.Dependency dependency,
            Path part,
            Path target,
            String source
    ) throws IOException {
        String actual = sha256(part);
        if (!matchesSha256(actual, dependency.acceptedSha256())) {
            Files.deleteIfExists(part);
            throw new IOException(
                    source + " failed integrity check"
                            + " (sha256 " + actual + ", expected "
                            + String.join(" or ", dependency.acceptedSha256()) + ")"
            );
        }
        moveIntoPlace(part, target);
    }

    /**
     * Linear search. The first entry with a matching id wins, and an unknown id throws
     * IllegalArgumentException.
     */
    private CyanSpeechDependencyManifest.Dependency dependency(String id) {
        return dependencies.stream()
                .filter(candidate -> candidate.id().equals(id))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(
                        "Unknown cyanspeech dependency: " + id
                ));
    }

    private static void register(
            CyanSpeechDependencyManifest.Dependency dependency,
            Path target
    ) {
        CyanSpeechDownloads.register(
                dependency.id(),
                dependency.label(),
                dependency.primarySource(),
                target
        );
    }

    private static void waitBeforeRetry(
            int attempt,
            CyanSpeechDependencyManifest.Dependency dependency
    ) throws IOException {
        // The index is clamped to the last entry: attempt 0 waits 250 ms, and attempt 1 or any
        // later one waits 750 ms.
        long remaining = RETRY_DELAYS_MILLIS[Math.min(
                attempt,
                RETRY_DELAYS_MILLIS.length - 1
        )];
        while (remaining > 0L) {
            CyanSpeechDownloads.awaitRunning(dependency.id());
            // Sleeps in slices of at most 50 ms and checks awaitRunning before each, so a pause or
            // cancel during a 750 ms wait is noticed within about 50 ms.
            long interval = Math.min(50L, remaining);
            try {
                Thread.sleep(interval);
                remaining -= interval;
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                throw new IOException(
                        "Interrupted before retrying " + dependency.label(),
                        exception
                );
            }
        }
    }

    /**
     * Keeps the first exception as the primary one and hangs later ones on it as suppressed.
     */
    private static IOException append(IOException current, IOException next) {
        if (current == null) {
            return next;
        }
        current.addSuppressed(next);
        return current;
    }

    private static HttpClient defaultHttpClient() {
        return HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(20))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    private static Path partPath(Path target) {
        // For example, "model.bin" becomes "model.bin.part" in the same directory, which keeps the
        // final move within one directory.
        return target.resolveSibling(target.getFileName() + ".part");
    }

    private static String sha256(Path path) throws IOException {
        try (InputStream input = Files.newInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                digest.update(buffer, 0, read);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException exception) {
            throw new IOException("SHA-256 is not available", exception);
        }
    }

    private static boolean matchesSha256(
            String actual,
            List<String> accepted
    ) {
        // equalsIgnoreCase lets manifest digests be upper or lower case, since sha256() yields
        // lowercase hex.
        return accepted.stream().anyMatch(expected -> expected.equalsIgnoreCase(actual));
    }

    private static void moveIntoPlace(Path source, Path target) throws IOException {
        // An atomic replace is tried first. On any IOException, including a file system without
        // atomic moves, it falls back to a plain replacing move.
        try {
            Files.move(
                    source,
                    target,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE
            );
        } catch (IOException ignored) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}

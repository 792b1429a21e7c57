/*
 * Tracks the status of each downloadable dependency in a static registry keyed by id, seeded from
 * the dependency manifest when the class loads. The static methods move each Item through its
 * State values under that Item's own lock. Pause, resume, stop and cancel go through the Item's
 * Control, which holds the downloading thread in awaitRunning, closes the stream it registered and
 * interrupts the thread it registered. A downloader calls begin to get a Session, registers its
 * stream and thread on it, reports bytes and calls awaitRunning between reads so that control
 * requests take effect. snapshots() returns copies for display.
 */
package dev.brinonix.cyanspeech.audio;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CyanSpeechDownloads {
    public static final String PIPER_RUNTIME_ID = "piper-jni-runtime";
    public static final String VOICE_MODEL_ID = "piper-voice-model";
    public static final String VOICE_MODEL_CONFIG_ID = "piper-voice-model-config";
    /**
     * Ids listed here come first in snapshots(), in this order; every other id follows, sorted by
     * id.
     */
    private static final List<String> DEFAULT_ORDER = List.of(
            PIPER_RUNTIME_ID,
            VOICE_MODEL_ID,
            VOICE_MODEL_CONFIG_ID);
    /**
     * computeIfAbsent on this map yields one Item per id even when two threads ask for an unseen
     * id together, and nothing ever removes an entry.
     */
    private static final Map<String, Item> ITEMS = new ConcurrentHashMap<>();

    static {
        // Registering every manifest entry up front gives each one a label, source and file name
        // before any download starts.
        for (CyanSpeechDependencyManifest.Dependency dependency : CyanSpeechDependencyManifest.dependencies()) {
            register(dependency.id(), dependency.label(), dependency.primarySource(),
                    dependency.relativePath().getFileName().toString());
        }
    }

    private CyanSpeechDownloads() {
    }

    /**
     * Each snapshot is taken under its own item's lock, so the list is not one consistent view
     * across items; listed ids with no item are skipped.
     */
    public static List<Snapshot> snapshots() {
        List<Snapshot> snapshots = new ArrayList<>();
        for (String id : DEFAULT_ORDER) {
            Item item = ITEMS.get(id);
            if (item != null) {
                snapshots.add(item.snapshot());
            }
        }
        ITEMS.entrySet().stream()
                .filter(entry -> !DEFAULT_ORDER.contains(entry.getKey()))
                .sorted(Comparator.comparing(Map.Entry::getKey))
                .map(entry -> entry.getValue().snapshot())
                .forEach(snapshots::add);
        return snapshots;
    }

    /**
     * A null target leaves the existing target name unchanged, because Item.targetName ignores
     * blank names.
     */
    public static void register(String id, String label, URI sourceUri, Path target) {
        register(id, label, sourceUri, target == null ? null : target.getFileName().toString());
        item(id).targetName(target == null ? "" : target.getFileName().toString());
    }

    /**
     * A null URI becomes an empty source through source(), so it clears a source set earlier,
     * while a blank label keeps the previous one.
     */
    public static void register(String id, String label, URI sourceUri, String targetName) {
        item(id).metadata(label, source(sourceUri), targetName);
    }

    /**
     * A download that is running, paused or verifying keeps its state and counters; only the
     * source and target name are updated.
     */
    public static void pending(String id, Path target, URI sourceUri) {
        item(id).pending(source(sourceUri), target == null ? "" : target.getFileName().toString());
    }

    public static void copying(String id, Path target) {
        item(id).copying(target == null ? "" : target.getFileName().toString());
    }

    /**
     * If the file size cannot be read, size stays -1, so the item shows READY with bytesRead 0 and
     * an unknown total. Resetting the control afterwards clears the pause and abort flags and
     * forgets the stream and thread.
     */
    public static void ready(String id, Path target, String message) {
        long size = -1L;
        if (target != null) {
            try {
                size = Files.size(target);
            } catch (IOException ignored) {
            }
        }
        Item item = item(id);
        item.ready(target == null ? "" : target.getFileName().toString(), size, message);
        item.control.reset();
    }

    public static Session begin(String id, String label, URI sourceUri, Path target, long totalBytes) {
        return begin(id, label, sourceUri, target, totalBytes, 0L);
    }

    /**
     * Resetting the control before marking the item DOWNLOADING keeps a stop or cancel left over
     * from an earlier attempt from aborting the new session. For example, existingBytes 4096 with
     * totalBytes 10000 gives "Resuming download" and a progress of 0.4096.
     */
    public static Session begin(String id, String label, URI sourceUri, Path target, long totalBytes,
            long existingBytes) {
        Item item = item(id);
        item.metadata(label, source(sourceUri), target == null ? "" : target.getFileName().toString());
        item.control.reset();
        item.downloading(totalBytes, existingBytes);
        return new Session(item);
    }

    public static void failed(String id, Throwable failure) {
        item(id).failed(failureMessage(failure));
    }

    /**
     * Falls back in steps: the failure's own message, then its cause's message, then the simple
     * class name. An exception with no message wrapping a cause whose message is "timed out"
     * yields "timed out".
     */
    private static String failureMessage(Throwable failure) {
        if (failure == null) return "Download failed";
        String message = failure.getMessage();
        if ((message == null || message.isBlank()) && failure.getCause() != null) {
            message = failure.getCause().getMessage();
        }
        if (message == null || message.isBlank()) {
            message = failure.getClass().getSimpleName();
        }
        return message;
    }

    /**
     * The item returns to PENDING only from FAILED, STOPPED or CANCELLED, but the control is reset
     * in every case.
     */
    public static void retry(String id) {
        Item item = item(id);
        item.retry();
        item.control.reset();
    }

    /**
     * Has effect only while DOWNLOADING; the download thread actually waits the next time it calls
     * awaitRunning.
     */
    public static void pause(String id) {
        Item item = item(id);
        item.control.pause(item);
    }

    public static void resume(String id) {
        Item item = item(id);
        item.control.resume(item);
    }

    public static void stop(String id) {
        Item item = item(id);
        item.control.stop(item);
    }

    public static void cancel(String id) {
        Item item = item(id);
        item.control.cancel(item);
    }

    static void awaitRunning(String id) throws IOException {
        Item item = item(id);
        item.control.awaitRunning(item);
    }

    /**
     * Any call with an unknown id creates a PENDING item whose label is the id itself.
     */
    private static Item item(String id) {
        return ITEMS.computeIfAbsent(id, Item::new);
    }

    private static String source(URI uri) {
        if (uri == null) return "";
        String host = uri.getHost();
        return host == null || host.isBlank() ? uri.toString() : host;
    }

    /**
     * Each label is used both for display and, lower-cased, in abort exception messages.
     */
    public enum State {
        PENDING("Pending"),
        READY("Ready"),
        QUEUED("Queued"),
        COPYING("Copying"),
        DOWNLOADING("Downloading"),
        PAUSED("Paused"),
        VERIFYING("Verifying"),
        STOPPED("Stopped"),
        CANCELLED("Cancelled"),
        FAILED("Failed");

        private final String label;

        State(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }
    }

    public record Snapshot(
            String id,
            String label,
            String source,
            String targetName,
            State state,
            long bytesRead,
            long totalBytes,
            String message) {
        /**
         * Returns -1 when the total is unknown, and otherwise clamps the ratio to [0, 1]; 12000
         * bytes read of 10000 gives 1.0.
         */
        public double progress() {
            if (totalBytes <= 0) return -1.0D;
            return Math.max(0.0D, Math.min(1.0D, bytesRead / (double) totalBytes));
        }

        public boolean canDownload() {
            return state == State.PENDING || state == State.FAILED
                    || state == State.STOPPED || state == State.CANCELLED;
        }

        public boolean canPause() {
            return state == State.DOWNLOADING;
        }

        public boolean canResume() {
            return state == State.PAUSED;
        }

        public boolean canStop() {
            return state == State.DOWNLOADING || state == State.PAUSED;
        }

        public boolean canCancel() {
            return state == State.QUEUED || state == State.DOWNLOADING || state == State.PAUSED;
        }
    }

    /**
     * Handle the downloader uses for one attempt; each method forwards to the shared item or to
     * its control.
     */
    public static final class Session {
        private final Item item;

        private Session(Item item) {
            this.item = item;
        }

        /**
         * If a stop or cancel already happened, the stream is closed at once so the caller cannot
         * block on it.
         */
        public void activeStream(Closeable stream) {
            item.control.activeStream(stream);
        }

        public void awaitRunning() throws IOException {
            item.control.awaitRunning(item);
        }

        /**
         * Negative counts are ignored, and so are calls after a stop or cancel.
         */
        public void addBytes(long bytes) {
            item.progress(bytes);
        }

        public void totalBytes(long totalBytes) {
            item.totalBytes(totalBytes);
        }

        /** The server sends the whole file again, so the bytes already counted are dropped. */
        public void restart() {
            item.restarted();
        }

        public void verifying() {
            item.verifying();
        }

        /**
         * Records the file size as READY and resets the control, ending this session's pause and
         * abort handling.
         */
        public void complete(Path target) {
            CyanSpeechDownloads.ready(item.id, target, "Local file ready");
        }

        public boolean aborted() {
            return item.control.abortState() != null;
        }

        /**
         * Returns null when no abort is pending; otherwise the message is the item label followed
         * by the state label, e.g. label + " stopped".
         */
        public DownloadControlException abortException(Throwable cause) {
            State state = item.control.abortState();
            if (state == null) return null;
            return new DownloadControlException(state, item.label + " " + state.label().toLowerCase(), cause);
        }

        public void activeThread(Thread thread) {
            item.control.activeThread(thread);
        }

        /**
         * Clears only when the same thread is passed in, so a newer registration is not wiped by a
         * late cleanup.
         */
        public void clearActiveThread(Thread thread) {
            item.control.clearActiveThread(thread);
        }

        public void clearActiveStream(Closeable stream) {
            item.control.clearActiveStream(stream);
        }
    }

    /**
     * Extends IOException so it can travel through I/O code paths; state() tells a stop apart from
     * a cancel.
     */
    public static final class DownloadControlException extends IOException {
        private final State state;

        private DownloadControlException(State state, String message, Throwable cause) {
            super(message, cause);
            this.state = state;
        }

        public State state() {
            return state;
        }
    }

    /**
     * Mutable status for one id. Every mutator that may be called on its own is synchronized on
     * the item, and Item methods never touch the Control, so locks are always taken in the order
     * control, then item.
     */
    private static final class Item {
        private final String id;
        private final Control control = new Control();
        private String label;
        private String source;
        private String targetName;
        private State state = State.PENDING;
        private long bytesRead = 0L;
        /**
         * -1 means the total size is unknown.
         */
        private long totalBytes = -1L;
        private String message = "Ready to download";

        private Item(String id) {
            this.id = id;
            this.label = id;
            this.source = "";
            this.targetName = "";
        }

        private synchronized Snapshot snapshot() {
            return new Snapshot(id, label, source, targetName, state, bytesRead, totalBytes, message);
        }

        private synchronized void metadata(String label, String source, String targetName) {
            if (label != null && !label.isBlank()) this.label = label;
            if (source != null) this.source = source;
            targetName(targetName);
        }

        private synchronized void targetName(String targetName) {
            if (targetName != null && !targetName.isBlank()) this.targetName = targetName;
        }

        /**
         * Passes the current label back to metadata, so the label is kept while the source and
         * target name change.
         */
        private synchronized void pending(String source, String targetName) {
            metadata(label, source, targetName);
            if (state == State.DOWNLOADING || state == State.PAUSED || state == State.VERIFYING) return;
            state = State.PENDING;
            bytesRead = 0L;
            totalBytes = -1L;
            message = "Ready to download";
        }

        private synchronized void copying(String targetName) {
            targetName(targetName);
            state = State.COPYING;
            bytesRead = 0L;
            totalBytes = -1L;
            message = "Copying bundled file";
        }

        /**
         * A negative size stores bytesRead as 0 and totalBytes as -1, which makes progress()
         * report unknown.
         */
        private synchronized void ready(String targetName, long size, String message) {
            targetName(targetName);
            state = State.READY;
            totalBytes = size;
            bytesRead = size < 0L ? 0L : size;
            this.message = message == null || message.isBlank() ? "Local file ready" : message;
        }

        /**
         * A negative existingBytes counts as 0, and the message states whether the download
         * resumes and whether the size is known.
         */
        private synchronized void downloading(long totalBytes, long existingBytes) {
            state = State.DOWNLOADING;
            bytesRead = Math.max(0L, existingBytes);
            this.totalBytes = totalBytes;
            message = existingBytes > 0L
                    ? "Resuming download"
                    : totalBytes > 0L ? "Downloading" : "Downloading, size unknown";
        }

        private synchronized void paused() {
            if (state == State.DOWNLOADING) {
                state = State.PAUSED;
                message = "Paused";
            }
        }

        private synchronized void resumed() {
            if (state == State.PAUSED) {
                state = State.DOWNLOADING;
                message = totalBytes > 0L ? "Downloading" : "Downloading, size unknown";
            }
        }

        /**
         * PAUSED is kept, and any other non-terminal state becomes DOWNLOADING. Adding -5 to 100
         * leaves 100 read. The message changes only when the total is known.
         */
        private synchronized void progress(long bytes) {
            if (isTerminal()) return;
            bytesRead = Math.max(0L, bytesRead + Math.max(0L, bytes));
            if (state != State.PAUSED) state = State.DOWNLOADING;
            if (state == State.DOWNLOADING && totalBytes > 0L) message = "Downloading";
        }

        private synchronized void totalBytes(long totalBytes) {
            if (isTerminal()) return;
            this.totalBytes = totalBytes;
            if (state == State.DOWNLOADING && totalBytes > 0L) {
                message = "Downloading";
            }
        }

        /**
         * Resets the count even after a stop or cancel, since it does not check isTerminal.
         */
        private synchronized void restarted() {
            bytesRead = 0L;
        }

        private synchronized void verifying() {
            if (isTerminal()) return;
            state = State.VERIFYING;
            message = "Verifying";
        }

        /**
         * Not synchronized itself; each caller already holds the item lock.
         */
        private boolean isTerminal() {
            return state == State.STOPPED || state == State.CANCELLED;
        }

        /**
         * Overwrites any state, including READY or FAILED.
         */
        private synchronized void aborted(State state) {
            this.state = state;
            message = state.label();
        }

        /**
         * A failure caused by a stop or cancel, such as a read on a closed stream, does not
         * replace the abort state.
         */
        private synchronized void failed(String message) {
            if (state == State.STOPPED || state == State.CANCELLED) return;
            state = State.FAILED;
            this.message = message == null || message.isBlank() ? "Download failed" : message;
        }

        private synchronized void retry() {
            if (state == State.FAILED || state == State.STOPPED || state == State.CANCELLED) {
                state = State.PENDING;
                bytesRead = 0L;
                totalBytes = -1L;
                message = "Ready to download";
            }
        }
    }

    /**
     * Coordinates pause and abort between control callers and the download thread; all fields are
     * guarded by this object's monitor.
     */
    private static final class Control {
        private boolean paused;
        private State abortState;
        private Closeable activeStream;
        private Thread activeThread;

        /**
         * notifyAll wakes any thread in awaitRunning, which then finds neither flag set and
         * carries on.
         */
        private synchronized void reset() {
            paused = false;
            abortState = null;
            activeStream = null;
            activeThread = null;
            notifyAll();
        }

        /**
         * Reads the state through snapshot(), taking the item lock while holding this one, in the
         * usual order.
         */
        private synchronized void pause(Item item) {
            if (item.snapshot().state() == State.DOWNLOADING) {
                paused = true;
                item.paused();
            }
        }

        /**
         * Clears the flag whether or not a pause was active, then wakes waiters.
         */
        private synchronized void resume(Item item) {
            paused = false;
            item.resumed();
            notifyAll();
        }

        private void stop(Item item) {
            abort(item, State.STOPPED);
        }

        private void cancel(Item item) {
            abort(item, State.CANCELLED);
        }

        /**
         * Closing the stream unblocks a pending read, interrupting the thread unblocks sleeps and
         * waits, and notifyAll wakes awaitRunning so it throws right away.
         */
        private synchronized void abort(Item item, State state) {
            abortState = state;
            paused = false;
            item.aborted(state);
            closeActiveStream();
            interruptActiveThread();
            notifyAll();
        }

        private synchronized void activeStream(Closeable stream) {
            activeStream = stream;
            if (abortState != null) closeActiveStream();
        }

        private synchronized void clearActiveStream(Closeable stream) {
            if (activeStream == stream) activeStream = null;
        }

        private synchronized void activeThread(Thread thread) {
            activeThread = thread;
            if (abortState != null) interruptActiveThread();
        }

        private synchronized void clearActiveThread(Thread thread) {
            if (activeThread == thread) activeThread = null;
        }

        private synchronized State abortState() {
            return abortState;
        }

        /**
         * The 250 ms timed wait rechecks the flags even without a notify, and each pass marks the
         * item PAUSED again if it was DOWNLOADING. An interrupt restores the thread's flag,
         * records STOPPED and throws. On exit, resumed() changes only a PAUSED state back to
         * DOWNLOADING.
         */
        private synchronized void awaitRunning(Item item) throws IOException {
            while (paused && abortState == null) {
                item.paused();
                try {
                    wait(250L);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    abortState = State.STOPPED;
                    item.aborted(State.STOPPED);
                    throw new DownloadControlException(State.STOPPED, item.label + " interrupted", ex);
                }
            }
            if (abortState != null) {
                throw new DownloadControlException(abortState, item.label + " " + abortState.label().toLowerCase(), null);
            }
            item.resumed();
        }

        /**
         * Close errors are ignored and the reference is kept; clearActiveStream or reset removes
         * it.
         */
        private void closeActiveStream() {
            if (activeStream == null) return;
            try {
                activeStream.close();
            } catch (IOException ignored) {
            }
        }

        private void interruptActiveThread() {
            if (activeThread != null) activeThread.interrupt();
        }
    }
}

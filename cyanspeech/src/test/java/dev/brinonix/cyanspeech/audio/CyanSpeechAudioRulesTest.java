/*
 * Exercises the manifest's guards, the engine's queue and the playback failure record. Dependency
 * entries come from a helper with a fixed id, label and source, so each check varies only the
 * relative path or the digest list that the constructor validates. The engine test holds the first
 * preparation on a latch so later requests queue behind it. It then releases the latch and waits
 * for the engine to go idle before reading the call log and the error list.
 */
package dev.brinonix.cyanspeech.audio;

import dev.brinonix.cyanspeech.CyanSpeechSettings;
import dev.brinonix.cyanspeech.CyanSpeechVoiceCatalog;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rules under installing, speaking and reporting: the manifest's paths and digests, the
 * engine's queue and its error reports, and the playback failure record.
 */
class CyanSpeechAudioRulesTest {
    /**
     * Sixty-four hex digits, the length of a SHA-256 digest written in hex.
     */
    private static final String HASH = "ab".repeat(32);

    /**
     * Null means no bundled resource; the source is never fetched, as only construction and target
     * are used.
     */
    private static CyanSpeechDependencyManifest.Dependency dependency(String path, List<String> hashes) {
        return new CyanSpeechDependencyManifest.Dependency("id", "Label", Path.of(path), null,
                List.of(URI.create("http://127.0.0.1/x")), hashes);
    }

    @Test
    void manifestEntriesStayInsideTheRuntimeFolderWithRealDigests() {
        // The manifest lists the Piper runtime, the voice model and the model config in that
        // order, and an unknown id throws.
        assertEquals(List.of(CyanSpeechDependencyManifest.PIPER_RUNTIME_ID, CyanSpeechDependencyManifest.VOICE_MODEL_ID,
                CyanSpeechDependencyManifest.VOICE_MODEL_CONFIG_ID),
                CyanSpeechDependencyManifest.dependencies().stream().map(CyanSpeechDependencyManifest.Dependency::id).toList());
        // The voice catalog reads the model config from this same place under the runtime folder.
        assertEquals(Path.of("models", CyanSpeechVoiceCatalog.DEFAULT_MODEL_NAME + ".onnx.json"),
                CyanSpeechDependencyManifest.dependency(CyanSpeechDependencyManifest.VOICE_MODEL_CONFIG_ID).relativePath());
        assertThrows(IllegalArgumentException.class, () -> CyanSpeechDependencyManifest.dependency("other"));
        // Absolute paths and paths starting with .. are refused when the entry is built.
        for (String escaping : List.of("/etc/x", "../x")) {
            assertThrows(IllegalArgumentException.class, () -> dependency(escaping, List.of(HASH)), escaping);
        }
        // a/../../x passes construction but resolves outside root, so target throws; a/../b
        // normalises to root/b as an absolute path.
        assertThrows(IllegalStateException.class, () -> dependency("a/../../x", List.of(HASH)).target(Path.of("root")));
        assertEquals(Path.of("root", "b").toAbsolutePath(), dependency("a/../b", List.of(HASH)).target(Path.of("root")));
        // An empty list, a short digest, and a list holding one non-hex entry are each refused;
        // upper-case hex is accepted and kept as given.
        for (List<String> hashes : List.of(List.<String>of(), List.of("abc"), List.of(HASH, "g".repeat(64)))) {
            assertThrows(IllegalArgumentException.class, () -> dependency("x", hashes));
        }
        assertEquals(List.of(HASH.toUpperCase()), dependency("x", List.of(HASH.toUpperCase())).acceptedSha256());
    }

    @Test
    void engineSkipsQueuedDuplicatesAndReportsEveryFailure() throws Exception {
        List<String> calls = new CopyOnWriteArrayList<>();
        CountDownLatch release = new CountDownLatch(1);
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        try (var engine = new CyanSpeechEngine(new CyanSpeechRenderer() {
            @Override
            public void prepare(CyanSpeechSettings settings) {
                calls.add("all");
            }

            @Override
            public void prepareDependency(String id) throws Exception {
                calls.add(id);
                release.await();
                throw new IOException(id + " failed");
            }

            @Override
            public CyanSpeechAudio render(String text, CyanSpeechSettings settings) {
                if (text.isEmpty()) {
                    throw new IllegalStateException("nothing to say");
                }
                return new CyanSpeechAudio(new byte[2], 48000, 1);
            }
        })) {
            CyanSpeechSettings settings = CyanSpeechSettings.defaults();
            // While one request runs the same one is skipped, and so is any covered by a queued
            // full preparation.
            engine.prepareDependency("model", errors::add);
            engine.prepareDependency("model", errors::add);
            engine.prepare(settings, errors::add);
            engine.prepare(settings, errors::add);
            engine.prepareDependency("config", errors::add);
            // Until this release the model preparation is still running, so every request above is
            // queued or skipped against it.
            release.countDown();
            engine.speak("", settings, (audio, ignored) -> true, errors::add);
            engine.speak("hi", settings, (audio, ignored) -> false, errors::add);
            assertTrue(engine.awaitIdle(Duration.ofSeconds(10)));
            // Only model and all reach the renderer. The errors follow queue order: the model's
            // IOException, the empty text rejected by render, then the sink that refused the clip.
            assertEquals(List.of("model", "all"), calls);
            assertEquals(List.of("model failed", "nothing to say", "no audio route accepted the rendered speech"),
                    errors.stream().map(Throwable::getMessage).toList());
        }
    }

    @Test
    void playbackFailuresAlwaysHaveARouteAndAMessage() {
        // A blank route becomes unknown, and a null throwable gets a fixed message.
        CyanSpeechAudioDiagnostics.recordFailure(" ", null);
        assertEquals("unknown", CyanSpeechAudioDiagnostics.lastFailure().route());
        assertEquals("Unknown playback failure", CyanSpeechAudioDiagnostics.lastFailure().message());
        // A missing message is taken from the cause; with neither, the exception's simple class
        // name is used.
        CyanSpeechAudioDiagnostics.recordFailure("local", new IllegalStateException(null, new IOException("busy")));
        assertEquals("busy", CyanSpeechAudioDiagnostics.lastFailure().message());
        CyanSpeechAudioDiagnostics.recordFailure("local", new IllegalStateException());
        assertEquals("IllegalStateException", CyanSpeechAudioDiagnostics.lastFailure().message());
        CyanSpeechAudioDiagnostics.clearFailure();
        assertEquals(null, CyanSpeechAudioDiagnostics.lastFailure());
    }
}

/*
 * Runs the default renderer against the real runtime folder. Piper comes from the manifest's
 * bundled entry, while the voice model and its config point at a loopback server that answers 404.
 * Preparation therefore fails on the model download, and rendering then yields the plain
 * synthesizer's audio. The test checks that result byte for byte, including the character cut,
 * both through the renderer directly and through the engine. A second test covers how the
 * composite sink routes a clip under the two playback flags.
 */
package dev.brinonix.cyanspeech.audio;

import com.sun.net.httpserver.HttpServer;
import dev.brinonix.cyanspeech.CyanSpeechSettings;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The default renderer with the real bundled Piper runtime; the voice model is served by nobody
 * (a loopback server that answers 404), as no model can be had here.
 */
class CyanSpeechLocalVoiceRendererTest {

    /**
     * Copies the manifest entry for id, keeping its label, path, bundled resource and digests, but
     * with the single given source.
     */
    private static CyanSpeechDependencyManifest.Dependency from(String id, URI source) {
        var dependency = CyanSpeechDependencyManifest.dependency(id);
        return new CyanSpeechDependencyManifest.Dependency(id, dependency.label(), dependency.relativePath(),
                dependency.bundledResource(), List.of(source), dependency.acceptedSha256());
    }

    @Test
    void piperLoadsFromTheBundleAndTheSynthesizerSpeaksUntilAModelIsInstalled() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the server address.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        URI missing = URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/missing");
        // The installer knows only these three entries; Piper keeps its manifest source and
        // bundled copy.
        var installer = new CyanSpeechRuntimeInstaller(CyanSpeechDependencyManifest.runtimeDirectory(), HttpClient.newHttpClient(),
                List.of(CyanSpeechDependencyManifest.dependency(CyanSpeechDependencyManifest.PIPER_RUNTIME_ID),
                        from(CyanSpeechDependencyManifest.VOICE_MODEL_ID, missing),
                        from(CyanSpeechDependencyManifest.VOICE_MODEL_CONFIG_ID, missing)));
        var renderer = new CyanSpeechLocalVoiceRenderer(installer);
        CyanSpeechSettings settings = CyanSpeechSettings.defaults();
        try (var engine = new CyanSpeechEngine(renderer)) {
            // The model's failure is thrown, not Piper's: a runtime that did not load would be.
            IOException failure = assertThrows(IOException.class, () -> renderer.prepare(settings));
            // Stopped once the failure is captured, since nothing after this makes a request to
            // it.
            server.stop(0);
            assertTrue(failure.getMessage().startsWith("Failed to download Voice model from " + missing + ": HTTP 404"),
                    failure.getMessage());
            assertTrue(installer.isInstalled(CyanSpeechDependencyManifest.PIPER_RUNTIME_ID));
            assertFalse(installer.isInstalled(CyanSpeechDependencyManifest.VOICE_MODEL_ID));
            // The first download snapshot is READY, while the model stays uninstalled.
            assertEquals(CyanSpeechDownloads.State.READY, CyanSpeechDownloads.snapshots().get(0).state());

            var synthesizer = new CyanSpeechSynthesizer();
            // Without a model, the renderer's audio equals what the synthesizer alone makes for
            // the same text.
            assertArrayEquals(synthesizer.synthesize("hello", settings).pcmS16le(), renderer.render("hello", settings).pcmS16le());
            // The text is cut before the synthesizer collapses its spaces.
            var fourCharacters = new CyanSpeechSettings(true, null, null, null, true, true, true, 48000, 4,
                    null, null, null, List.of());
            // With a four-character limit, "ab   cd" is cut to "ab  " and then collapses to "ab";
            // collapsing first would have kept "ab c".
            assertArrayEquals(synthesizer.synthesize("ab", fourCharacters).pcmS16le(),
                    renderer.render("ab   cd", fourCharacters).pcmS16le());

            List<CyanSpeechAudio> played = new ArrayList<>();
            List<Throwable> errors = new ArrayList<>();
            // Both requests go through the engine's queue, and the second differs only by a full
            // robot effect.
            engine.speak("hello", settings, (audio, ignored) -> played.add(audio), errors::add);
            engine.speak("hello", settings.withVoiceEffect("robot", 1.0), (audio, ignored) -> played.add(audio), errors::add);
            assertTrue(engine.awaitIdle(Duration.ofSeconds(10)));
            assertEquals(List.of(), errors);
            assertArrayEquals(synthesizer.synthesize("hello", settings).pcmS16le(), played.get(0).pcmS16le());
            // The robot effect changes the samples, so the two clips differ.
            assertFalse(java.util.Arrays.equals(played.get(0).pcmS16le(), played.get(1).pcmS16le()));
        }
    }

    @Test
    void compositeSinkPlaysEveryEnabledRoute() {
        List<String> played = new ArrayList<>();
        boolean[] accepts = {false, true};
        // Each route records its name and then returns its accept flag, since add on a list
        // returns true.
        var sink = new CyanSpeechCompositeAudioSink((audio, settings) -> played.add("svc") && accepts[0],
                (audio, settings) -> played.add("local") && accepts[1]);
        var clip = new CyanSpeechAudio(new byte[2], 48000, 1);
        CyanSpeechSettings both = CyanSpeechSettings.defaults();
        // Both routes run even after one accepts, and the sink reports true if any of them
        // accepted: first svc refuses and local accepts, then the reverse.
        assertTrue(sink.play(clip, both));
        accepts[0] = true;
        accepts[1] = false;
        assertTrue(sink.play(clip, both));
        assertEquals(List.of("svc", "local", "svc", "local"), played);
        played.clear();
        // A disabled route is not called. With svc off, local runs alone and refuses, so the
        // result is false; with local fallback off, svc runs alone and accepts; with both off,
        // nothing is called and the result is false.
        assertFalse(sink.play(clip, both.withSimpleVoiceChatEnabled(false)));
        assertTrue(sink.play(clip, both.withLocalFallbackEnabled(false)));
        assertFalse(sink.play(clip, both.withSimpleVoiceChatEnabled(false).withLocalFallbackEnabled(false)));
        assertEquals(List.of("local", "svc"), played);
    }
}

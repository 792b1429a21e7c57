package dev.brinonix.cyanspeech.audio;

import dev.brinonix.cyanspeech.CyanSpeechSettings;
import dev.brinonix.cyanspeech.CyanSpeechVoiceCatalog;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The engine's default renderer. It installs the manifest's dependencies, loads the installed
 * piper-jni jar in a class loader of its own and drives it by reflection, so the mod never links
 * against Piper. Piper is ready once its runtime is loaded and the voice model and its config are
 * installed; until then speech comes from the built-in synthesizer.
 */
final class CyanSpeechLocalVoiceRenderer implements CyanSpeechRenderer, AutoCloseable {
    /**
     * Looked up by name through Piper's own class loader, so there is no compile-time link to
     * these classes.
     */
    private static final String PIPER_CLASS = "io.github.givimad.piperjni.PiperJNI";
    private static final String VOICE_CLASS = "io.github.givimad.piperjni.PiperVoice";

    private final CyanSpeechRuntimeInstaller installer;
    private final CyanSpeechSynthesizer synthesizer = new CyanSpeechSynthesizer();
    /**
     * Ids installed and verified by this renderer; only the engine thread adds to it.
     */
    private final Set<String> installed = new HashSet<>();
    /**
     * One loaded Piper voice per speaker index of the multi-speaker model, loaded on first use.
     * The fields below are guarded by this renderer's lock, so close never frees what a render
     * is using.
     */
    private final Map<Long, Object> voices = new LinkedHashMap<>();
    private URLClassLoader piperClassLoader;
    private Object piper;
    private boolean closed;

    CyanSpeechLocalVoiceRenderer() {
        this(new CyanSpeechRuntimeInstaller());
    }

    CyanSpeechLocalVoiceRenderer(CyanSpeechRuntimeInstaller installer) {
        this.installer = Objects.requireNonNull(installer, "installer");
    }

    /**
     * Installs every dependency even when an earlier one fails, so each shows its own state; the
     * first failure is thrown at the end, with the later ones suppressed.
     */
    @Override
    public void prepare(CyanSpeechSettings settings) throws Exception {
        IOException failure = null;
        for (CyanSpeechDependencyManifest.Dependency dependency : CyanSpeechDependencyManifest.dependencies()) {
            try {
                install(dependency.id());
            } catch (IOException exception) {
                if (failure == null) {
                    failure = exception;
                } else {
                    failure.addSuppressed(exception);
                }
            }
        }
        // Runs even after a failed install, so a runtime that did install can still be used. It
        // returns early until the runtime id is installed.
        loadPiper();
        if (failure != null) {
            throw failure;
        }
    }

    @Override
    public void prepareDependency(String id) throws Exception {
        // Called for any id, not only the runtime. loadPiper returns at once if Piper is loaded,
        // the renderer is closed, or the jar is not installed.
        install(id);
        loadPiper();
    }

    /**
     * The text is cut to the settings' character limit before either voice speaks it.
     */
    @Override
    public synchronized CyanSpeechAudio render(String text, CyanSpeechSettings settings) throws Exception {
        // The limit counts UTF-16 chars. For example, a limit of 200 keeps chars 0 to 199.
        String limited = text.length() <= settings.maxCharacters() ? text : text.substring(0, settings.maxCharacters());
        // The built-in synthesizer is used until the runtime, the model and its config are all
        // installed.
        if (piper == null || !installed.contains(CyanSpeechDependencyManifest.VOICE_MODEL_ID)
                || !installed.contains(CyanSpeechDependencyManifest.VOICE_MODEL_CONFIG_ID)) {
            return synthesizer.synthesize(limited, settings);
        }
        // A voice model name that is not in the catalog falls back to the default voice. Its
        // speaker seed selects the cached voice.
        Object voice = voice(CyanSpeechVoiceCatalog.find(settings.voiceModel())
                .orElseGet(CyanSpeechVoiceCatalog::defaultVoice).speakerSeed());
        // Loaded through Piper's loader so the parameter type matches the textToAudio signature.
        Class<?> voiceClass = piperClassLoader.loadClass(VOICE_CLASS);
        short[] samples = (short[]) invoke(piper.getClass().getMethod("textToAudio", voiceClass, String.class),
                piper, voice, limited);
        int sampleRate = (int) invoke(voiceClass.getMethod("getSampleRate"), voice);
        // Two little-endian bytes per sample. For example, 22050 samples become 44100 bytes. Piper
        // output is treated as mono.
        ByteBuffer pcm = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        pcm.asShortBuffer().put(samples);
        return new CyanSpeechAudio(pcm.array(), sampleRate, 1);
    }

    /**
     * Frees the voices, then Piper, then its class loader; a later prepare loads nothing.
     */
    @Override
    public synchronized void close() throws Exception {
        // Set first so any later loadPiper returns without creating a new runtime.
        closed = true;
        // The voices were created by Piper's loadVoice, so they are freed before Piper itself.
        for (Object voice : voices.values()) {
            ((AutoCloseable) voice).close();
        }
        voices.clear();
        if (piper != null) {
            ((AutoCloseable) piper).close();
            piper = null;
        }
        // Closed last, after every object whose classes it defined.
        if (piperClassLoader != null) {
            piperClassLoader.close();
            piperClassLoader = null;
        }
    }

    /**
     * The install runs outside the renderer lock, so a long download does not block render or
     * close. Only the set update is locked.
     */
    private void install(String id) throws IOException {
        installer.install(id);
        synchronized (this) {
            installed.add(id);
        }
    }

    /**
     * Loads and initialises Piper once its jar is installed. The class loader's parent is the
     * platform loader, so Piper's classes always come from the installed jar. A runtime that does
     * not load is shown as failed in the downloads.
     */
    private synchronized void loadPiper() throws Exception {
        // Returns quietly when Piper is already loaded, the renderer is closed, or the runtime jar
        // is not yet installed.
        if (piper != null || closed || !installed.contains(CyanSpeechDependencyManifest.PIPER_RUNTIME_ID)) {
            return;
        }
        Path jar = installer.target(CyanSpeechDependencyManifest.PIPER_RUNTIME_ID);
        URLClassLoader loader = new URLClassLoader(new URL[]{jar.toUri().toURL()}, ClassLoader.getPlatformClassLoader());
        Object created = null;
        try {
            created = loader.loadClass(PIPER_CLASS).getConstructor().newInstance();
            invoke(created.getClass().getMethod("initialize"), created);
        } catch (Exception | LinkageError failure) {
            // On failure the half-built instance and the loader are closed, and piper stays null
            // so a later call tries again.
            if (created != null) {
                ((AutoCloseable) created).close();
            }
            loader.close();
            // newInstance wraps constructor errors in InvocationTargetException, so the unwrapped
            // cause is what gets reported.
            Throwable cause = failure instanceof InvocationTargetException wrapped ? wrapped.getCause() : failure;
            CyanSpeechDownloads.failed(CyanSpeechDependencyManifest.PIPER_RUNTIME_ID, cause);
            throw new IOException("Could not load the Piper runtime: " + cause.getMessage(), cause);
        }
        // Assigned only after initialize succeeds, so render never sees an uninitialised runtime.
        piper = created;
        piperClassLoader = loader;
    }

    /**
     * Called only from render under the renderer lock, which also guards the voices map.
     */
    private Object voice(long speaker) throws Exception {
        Object voice = voices.get(speaker);
        if (voice == null) {
            // The model and config paths come from the installer, and the speaker index selects a
            // speaker of the multi-speaker model.
            Method loadVoice = piper.getClass().getMethod("loadVoice", Path.class, Path.class, long.class);
            voice = invoke(loadVoice, piper,
                    installer.target(CyanSpeechDependencyManifest.VOICE_MODEL_ID),
                    installer.target(CyanSpeechDependencyManifest.VOICE_MODEL_CONFIG_ID),
                    speaker);
            voices.put(speaker, voice);
        }
        return voice;
    }

    /**
     * Calls into Piper and rethrows what Piper threw rather than the reflection wrapper.
     */
    private static Object invoke(Method method, Object target, Object... arguments) throws Exception {
        try {
            return method.invoke(target, arguments);
        } catch (InvocationTargetException wrapped) {
            // A cause that is not an Exception is thrown still wrapped.
            if (wrapped.getCause() instanceof Exception exception) {
                throw exception;
            }
            throw wrapped;
        }
    }
}

/*
 * Holds a fixed list of credits for bundled assets, each entry naming the asset, its source,
 * license and credit text, returned as is by entries().
 */
package dev.brinonix.cyanspeech;

import java.util.List;

/** Static license and attribution data bundled with this voice module. */
public final class CyanSpeechModelLicenses {
    /**
     * List.of makes the list unmodifiable, so callers of entries() cannot alter it; order is as
     * written.
     */
    private static final List<Entry> ENTRIES = List.of(
        new Entry("en_US-libritts_r-medium", "rhasspy/piper-voices", "MIT",
            "Piper English US LibriTTS-R medium voice model from Hugging Face."),
        new Entry("LibriTTS-R", "OpenSLR 141", "CC BY 4.0",
            "Training dataset credited by the Piper model card; 904 speakers."),
        new Entry("piper-jni 1.4.1", "github.com/GiviMAD/piper-jni", "Apache-2.0 / GPL-3.0",
            "Bundled JNI bridge, Piper native runtime, ONNX Runtime libraries, and eSpeak NG data."));

    private CyanSpeechModelLicenses() {
    }

    public static List<Entry> entries() {
        return ENTRIES;
    }

    public record Entry(String asset, String source, String license, String credit) {
    }
}

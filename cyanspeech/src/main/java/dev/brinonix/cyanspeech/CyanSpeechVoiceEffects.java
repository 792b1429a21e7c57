/*
 * Holds an immutable set of 27 voice-effect levels and keeps each one inside its range: the first
 * six are signed offsets in -1..1, the rest are amounts in 0..1, and the compact constructor
 * clamps every value on the way in. Callers name an effect by a string id, which is lower-cased
 * and stripped of underscores, hyphens and spaces before matching. This keeps the string-keyed
 * reads and writes in value and with in step with the CONTROLS list that describes each effect.
 * Changing an effect never mutates the record: with builds a new one through copy, and so through
 * the clamping constructor.
 */
package dev.brinonix.cyanspeech;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Component order here is the positional order used by the constructor, defaults and copy; since
 * every component is a double, reordering would still compile but would shift values between
 * effects.
 */
public record CyanSpeechVoiceEffects(
        double pitch,
        double speed,
        double volume,
        double brightness,
        double warmth,
        double nasality,
        double breathiness,
        double roughness,
        double urgency,
        double fear,
        double anger,
        double amusement,
        double sadness,
        double tired,
        double outOfBreath,
        double injured,
        double cold,
        double whisper,
        double robot,
        double chorus,
        double echo,
        double reverb,
        double distortion,
        double tremolo,
        double vibrato,
        double radio,
        double bitcrush
) {
    /**
     * Describes each effect with an id, a display label and the same range the constructor clamps
     * to. isDefault walks this list and calls value on each id, so every id here must normalize to
     * a case in value or isDefault throws; for example "outOfBreath" becomes "outofbreath".
     * List.of makes the list unmodifiable, so controls can hand it out directly.
     */
    private static final List<Control> CONTROLS = List.of(
            new Control("pitch", "Pitch", -1, 1),
            new Control("speed", "Speed", -1, 1),
            new Control("volume", "Volume", -1, 1),
            new Control("brightness", "Brightness", -1, 1),
            new Control("warmth", "Warmth", -1, 1),
            new Control("nasality", "Nasality", -1, 1),
            new Control("breathiness", "Breathiness", 0, 1),
            new Control("roughness", "Roughness", 0, 1),
            new Control("urgency", "Urgency", 0, 1),
            new Control("fear", "Fear", 0, 1),
            new Control("anger", "Anger", 0, 1),
            new Control("amusement", "Amusement", 0, 1),
            new Control("sadness", "Sadness", 0, 1),
            new Control("tired", "Tired", 0, 1),
            new Control("outOfBreath", "Out of breath", 0, 1),
            new Control("injured", "Injured", 0, 1),
            new Control("cold", "Cold", 0, 1),
            new Control("whisper", "Whisper", 0, 1),
            new Control("robot", "Robot", 0, 1),
            new Control("chorus", "Chorus", 0, 1),
            new Control("echo", "Echo", 0, 1),
            new Control("reverb", "Reverb", 0, 1),
            new Control("distortion", "Distortion", 0, 1),
            new Control("tremolo", "Tremolo", 0, 1),
            new Control("vibrato", "Vibrato", 0, 1),
            new Control("radio", "Radio", 0, 1),
            new Control("bitcrush", "Bit crush", 0, 1)
    );

    /**
     * NaN or infinite inputs become 0.0, not an end of the range, because clamp falls back to zero
     * when the range contains it, as both ranges here do. Finite values are pinned to the nearest
     * bound: pitch 1.7 gives 1.0, fear -0.3 gives 0.0, and speed -0.25 stays -0.25.
     */
    public CyanSpeechVoiceEffects {
        pitch = clamp(pitch, -1.0, 1.0);
        speed = clamp(speed, -1.0, 1.0);
        volume = clamp(volume, -1.0, 1.0);
        brightness = clamp(brightness, -1.0, 1.0);
        warmth = clamp(warmth, -1.0, 1.0);
        nasality = clamp(nasality, -1.0, 1.0);
        // From here on the effects are one-sided amounts, so negative input is cut to 0 rather
        // than mirrored.
        breathiness = clamp01(breathiness);
        roughness = clamp01(roughness);
        urgency = clamp01(urgency);
        fear = clamp01(fear);
        anger = clamp01(anger);
        amusement = clamp01(amusement);
        sadness = clamp01(sadness);
        tired = clamp01(tired);
        outOfBreath = clamp01(outOfBreath);
        injured = clamp01(injured);
        cold = clamp01(cold);
        whisper = clamp01(whisper);
        robot = clamp01(robot);
        chorus = clamp01(chorus);
        echo = clamp01(echo);
        reverb = clamp01(reverb);
        distortion = clamp01(distortion);
        tremolo = clamp01(tremolo);
        vibrato = clamp01(vibrato);
        radio = clamp01(radio);
        bitcrush = clamp01(bitcrush);
    }

    /**
     * Zero lies inside both ranges and is the neutral level, so the result passes isDefault; the
     * 27 arguments follow component order.
     */
    public static CyanSpeechVoiceEffects defaults() {
        return new CyanSpeechVoiceEffects(
                0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0,
                0, 0, 0
        );
    }

    public static List<Control> controls() {
        return CONTROLS;
    }

    /**
     * Both the query and each stored id go through normalizeEffectId, so "Out of breath",
     * "out_of_breath" and "OUTOFBREATH" all find the outOfBreath control. An unknown id, or null
     * (normalized to an empty string), yields an empty Optional rather than an exception.
     */
    public static Optional<Control> control(String effectId) {
        String normalized = normalizeEffectId(effectId);
        return CONTROLS.stream().filter(control -> normalizeEffectId(control.id()).equals(normalized)).findFirst();
    }

    /**
     * Each case keeps all other components and puts value in the slot of the named effect. The
     * result goes through the constructor, so out-of-range input is clamped: with("PITCH", 2.5)
     * yields pitch 1.0. Case labels must be lower-case with no separators because the switch sees
     * the normalized id.
     */
    public CyanSpeechVoiceEffects with(String effectId, double value) {
        return switch (normalizeEffectId(effectId)) {
            case "pitch" -> copy(value, speed, volume, brightness, warmth, nasality, breathiness, roughness, urgency, fear, anger, amusement, sadness, tired, outOfBreath, injured, cold, whisper, robot, chorus, echo, reverb, distortion, tremolo, vibrato, radio, bitcrush);
            case "speed" -> copy(pitch, value, volume, brightness, warmth, nasality, breathiness, roughness, urgency, fear, anger, amusement, sadness, tired, outOfBreath, injured, cold, whisper, robot, chorus, echo, reverb, distortion, tremolo, vibrato, radio, bitcrush);
            case "volume" -> copy(pitch, speed, value, brightness, warmth, nasality, breathiness, roughness, urgency, fear, anger, amusement, sadness, tired, outOfBreath, injured, cold, whisper, robot, chorus, echo, reverb, distortion, tremolo, vibrato, radio, bitcrush);
            case "brightness" -> copy(pitch, speed, volume, value, warmth, nasality, breathiness, roughness, urgency, fear, anger, amusement, sadness, tired, outOfBreath, injured, cold, whisper, robot, chorus, echo, reverb, distortion, tremolo, vibrato, radio, bitcrush);
            case "warmth" -> copy(pitch, speed, volume, brightness, value, nasality, breathiness, roughness, urgency, fear, anger, amusement, sadness, tired, outOfBreath, injured, cold, whisper, robot, chorus, echo, reverb, distortion, tremolo, vibrato, radio, bitcrush);
            case "nasality" -> copy(pitch, speed, volume, brightness, warmth, value, breathiness, roughness, urgency, fear, anger, amusement, sadness, tired, outOfBreath, injured, cold, whisper, robot, chorus, echo, reverb, distortion, tremolo, vibrato, radio, bitcrush);
            case "breathiness" -> copy(pitch, speed, volume, brightness, warmth, nasality, value, roughness, urgency, fear, anger, amusement, sadness, tired, outOfBreath, injured, cold, whisper, robot, chorus, echo, reverb, distortion, tremolo, vibrato, radio, bitcrush);
            case "roughness" -> copy(pitch, speed, volume, brightness, warmth, nasality, breathiness, value, urgency, fear, anger, amusement, sadness, tired, outOfBreath, injured, cold, whisper, robot, chorus, echo, reverb, distortion, tremolo, vibrato, radio, bitcrush);
            case "urgency" -> copy(pitch, speed, volume, brightness, warmth, nasality, breathiness, roughness, value, fear, anger, amusement, sadness, tired, outOfBreath, injured, cold, whisper, robot, chorus, echo, reverb, distortion, tremolo, vibrato, radio, bitcrush);
            case "fear" -> copy(pitch, speed, volume, brightness, warmth, nasality, breathiness, roughness, urgency, value, anger, amusement, sadness, tired, outOfBreath, injured, cold, whisper, robot, chorus, echo, reverb, distortion, tremolo, vibrato, radio, bitcrush);
            case "anger" -> copy(pitch, speed, volume, brightness, warmth, nasality, breathiness, roughness, urgency, fear, value, amusement, sadness, tired, outOfBreath, injured, cold, whisper, robot, chorus, echo, reverb, distortion, tremolo, vibrato, radio, bitcrush);
            case "amusement" -> copy(pitch, speed, volume, brightness, warmth, nasality, breathiness, roughness, urgency, fear, anger, value, sadness, tired, outOfBreath, injured, cold, whisper, robot, chorus, echo, reverb, distortion, tremolo, vibrato, radio, bitcrush);
            case "sadness" -> copy(pitch, speed, volume, brightness, warmth, nasality, breathiness, roughness, urgency, fear, anger, amusement, value, tired, outOfBreath, injured, cold, whisper, robot, chorus, echo, reverb, distortion, tremolo, vibrato, radio, bitcrush);
            case "tired" -> copy(pitch, speed, volume, brightness, warmth, nasality, breathiness, roughness, urgency, fear, anger, amusement, sadness, value, outOfBreath, injured, cold, whisper, robot, chorus, echo, reverb, distortion, tremolo, vibrato, radio, bitcrush);
            case "outofbreath" -> copy(pitch, speed, volume, brightness, warmth, nasality, breathiness, roughness, urgency, fear, anger, amusement, sadness, tired, value, injured, cold, whisper, robot, chorus, echo, reverb, distortion, tremolo, vibrato, radio, bitcrush);
            case "injured" -> copy(pitch, speed, volume, brightness, warmth, nasality, breathiness, roughness, urgency, fear, anger, amusement, sadness, tired, outOfBreath, value, cold, whisper, robot, chorus, echo, reverb, distortion, tremolo, vibrato, radio, bitcrush);
            case "cold" -> copy(pitch, speed, volume, brightness, warmth, nasality, breathiness, roughness, urgency, fear, anger, amusement, sadness, tired, outOfBreath, injured, value, whisper, robot, chorus, echo, reverb, distortion, tremolo, vibrato, radio, bitcrush);
            case "whisper" -> copy(pitch, speed, volume, brightness, warmth, nasality, breathiness, roughness, urgency, fear, anger, amusement, sadness, tired, outOfBreath, injured, cold, value, robot, chorus, echo, reverb, distortion, tremolo, vibrato, radio, bitcrush);
            case "robot" -> copy(pitch, speed, volume, brightness, warmth, nasality, breathiness, roughness, urgency, fear, anger, amusement, sadness, tired, outOfBreath, injured, cold, whisper, value, chorus, echo, reverb, distortion, tremolo, vibrato, radio, bitcrush);
            case "chorus" -> copy(pitch, speed, volume, brightness, warmth, nasality, breathiness, roughness, urgency, fear, anger, amusement, sadness, tired, outOfBreath, injured, cold, whisper, robot, value, echo, reverb, distortion, tremolo, vibrato, radio, bitcrush);
            case "echo" -> copy(pitch, speed, volume, brightness, warmth, nasality, breathiness, roughness, urgency, fear, anger, amusement, sadness, tired, outOfBreath, injured, cold, whisper, robot, chorus, value, reverb, distortion, tremolo, vibrato, radio, bitcrush);
            case "reverb" -> copy(pitch, speed, volume, brightness, warmth, nasality, breathiness, roughness, urgency, fear, anger, amusement, sadness, tired, outOfBreath, injured, cold, whisper, robot, chorus, echo, value, distortion, tremolo, vibrato, radio, bitcrush);
            case "distortion" -> copy(pitch, speed, volume, brightness, warmth, nasality, breathiness, roughness, urgency, fear, anger, amusement, sadness, tired, outOfBreath, injured, cold, whisper, robot, chorus, echo, reverb, value, tremolo, vibrato, radio, bitcrush);
            case "tremolo" -> copy(pitch, speed, volume, brightness, warmth, nasality, breathiness, roughness, urgency, fear, anger, amusement, sadness, tired, outOfBreath, injured, cold, whisper, robot, chorus, echo, reverb, distortion, value, vibrato, radio, bitcrush);
            case "vibrato" -> copy(pitch, speed, volume, brightness, warmth, nasality, breathiness, roughness, urgency, fear, anger, amusement, sadness, tired, outOfBreath, injured, cold, whisper, robot, chorus, echo, reverb, distortion, tremolo, value, radio, bitcrush);
            case "radio" -> copy(pitch, speed, volume, brightness, warmth, nasality, breathiness, roughness, urgency, fear, anger, amusement, sadness, tired, outOfBreath, injured, cold, whisper, robot, chorus, echo, reverb, distortion, tremolo, vibrato, value, bitcrush);
            case "bitcrush" -> copy(pitch, speed, volume, brightness, warmth, nasality, breathiness, roughness, urgency, fear, anger, amusement, sadness, tired, outOfBreath, injured, cold, whisper, robot, chorus, echo, reverb, distortion, tremolo, vibrato, radio, value);
            // Unlike control, an unknown or null id throws here, and the message shows the id as
            // the caller passed it, before normalization.
            default -> throw new IllegalArgumentException("Unknown cyanspeech voice effect: " + effectId);
        };
    }

    /**
     * Reads by the same normalized keys as with, so any id accepted by one is accepted by the
     * other.
     */
    public double value(String effectId) {
        return switch (normalizeEffectId(effectId)) {
            case "pitch" -> pitch;
            case "speed" -> speed;
            case "volume" -> volume;
            case "brightness" -> brightness;
            case "warmth" -> warmth;
            case "nasality" -> nasality;
            case "breathiness" -> breathiness;
            case "roughness" -> roughness;
            case "urgency" -> urgency;
            case "fear" -> fear;
            case "anger" -> anger;
            case "amusement" -> amusement;
            case "sadness" -> sadness;
            case "tired" -> tired;
            case "outofbreath" -> outOfBreath;
            case "injured" -> injured;
            case "cold" -> cold;
            case "whisper" -> whisper;
            case "robot" -> robot;
            case "chorus" -> chorus;
            case "echo" -> echo;
            case "reverb" -> reverb;
            case "distortion" -> distortion;
            case "tremolo" -> tremolo;
            case "vibrato" -> vibrato;
            case "radio" -> radio;
            case "bitcrush" -> bitcrush;
            default -> throw new IllegalArgumentException("Unknown cyanspeech voice effect: " + effectId);
        };
    }

    /**
     * Checks exactly the effects listed in CONTROLS, reading each through value, and uses a
     * tolerance of 0.0001 rather than exact equality, so a level such as 0.00005 still counts as
     * neutral.
     */
    public boolean isDefault() {
        return CONTROLS.stream().allMatch(control -> Math.abs(value(control.id())) < 0.0001);
    }

    /**
     * Takes all 27 levels positionally in component order and delegates to the canonical
     * constructor so clamping applies. Each case in with depends on its arguments lining up with
     * these parameters, which the compiler cannot check because all of them are double.
     */
    private CyanSpeechVoiceEffects copy(
            double pitch,
            double speed,
            double volume,
            double brightness,
            double warmth,
            double nasality,
            double breathiness,
            double roughness,
            double urgency,
            double fear,
            double anger,
            double amusement,
            double sadness,
            double tired,
            double outOfBreath,
            double injured,
            double cold,
            double whisper,
            double robot,
            double chorus,
            double echo,
            double reverb,
            double distortion,
            double tremolo,
            double vibrato,
            double radio,
            double bitcrush
    ) {
        return new CyanSpeechVoiceEffects(
                pitch, speed, volume, brightness, warmth, nasality,
                breathiness, roughness, urgency, fear, anger, amusement, sadness, tired,
                outOfBreath, injured, cold, whisper, robot, chorus, echo, reverb,
                distortion, tremolo, vibrato, radio, bitcrush
        );
    }

    /**
     * Locale.ROOT keeps lower-casing independent of the default locale, so an id with "I" always
     * lower-cases to "i". Null becomes an empty string, which matches no control and no case.
     * Example: "Bit-Crush" gives "bitcrush".
     */
    private static String normalizeEffectId(String effectId) {
        return (effectId == null ? "" : effectId).toLowerCase(Locale.ROOT)
                .replace("_", "")
                .replace("-", "")
                .replace(" ", "");
    }

    /**
     * Used for every effect from breathiness onward; a non-finite value becomes 0.0 through clamp.
     */
    private static double clamp01(double value) {
        return clamp(value, 0.0, 1.0);
    }

    /**
     * For non-finite input the fallback is 0.0 when the range spans zero, otherwise min. The
     * nested min/max then returns min below the range and max above it, so clamp(-3, -1, 1) gives
     * -1.
     */
    private static double clamp(double value, double min, double max) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return min <= 0.0 && max >= 0.0 ? 0.0 : min;
        }

        return Math.max(min, Math.min(max, value));
    }

    /**
     * id is matched after normalization, so it may be camel case. min and max mirror the bounds
     * the constructor enforces, but the clamping code uses its own literals and does not read
     * them.
     */
    public record Control(
            String id,
            String label,
            double min,
            double max
    ) {
    }
}

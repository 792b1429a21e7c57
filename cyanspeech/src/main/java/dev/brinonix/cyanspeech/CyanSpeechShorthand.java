/*
 * Expands short phrases in text into their translations: applyAll runs each complete pair in list
 * order over the text, replacing whole-word matches regardless of case. Both strings are trimmed
 * on construction.
 */
package dev.brinonix.cyanspeech;

import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public record CyanSpeechShorthand(String phrase, String translation) {
	private static final int MATCH_FLAGS = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;

	public CyanSpeechShorthand {
		phrase = phrase == null ? "" : phrase.trim();
		translation = translation == null ? "" : translation.trim();
	}

	public boolean complete() {
		return !phrase.isBlank() && !translation.isBlank();
	}

	public static List<CyanSpeechShorthand> defaults() {
		return List.of(
				new CyanSpeechShorthand("idk", "I don't know"),
				new CyanSpeechShorthand("brb", "be right back"),
				new CyanSpeechShorthand("omw", "on my way"),
				new CyanSpeechShorthand("gg", "good game"),
				new CyanSpeechShorthand("ty", "thank you")
		);
	}

	/**
	 * Each pair works on the output of the ones before it, so a translation that contains a later
	 * phrase as a whole word is expanded again; null text throws, and null or incomplete pairs are
	 * skipped.
	 */
	public static String applyAll(String text, List<CyanSpeechShorthand> shorthands) {
		Objects.requireNonNull(text, "text");
		if (shorthands == null || shorthands.isEmpty()) return text;

		String translated = text;
		for (CyanSpeechShorthand shorthand : shorthands) {
			if (shorthand == null || !shorthand.complete()) continue;
			// quoteReplacement makes characters such as '$' and '\' in a translation appear
			// literally instead of acting as group references.
			translated = phrasePattern(shorthand.phrase()).matcher(translated)
					.replaceAll(Matcher.quoteReplacement(shorthand.translation()));
		}
		return translated;
	}

	// Matches the phrase as a whole word, ignoring case
	private static Pattern phrasePattern(String phrase) {
		// Letters, digits and underscore count as word characters, so "gg" matches in "gg!" but
		// not in "eggs"; Pattern.quote makes any regex symbols in the phrase literal.
		return Pattern.compile("(?<![\\p{L}\\p{N}_])" + Pattern.quote(phrase) + "(?![\\p{L}\\p{N}_])", MATCH_FLAGS);
	}
}

package text;

/**
 * The app's one string helper: commons-lang3's StringUtils, and the few members the app calls
 * that it lacks. The app imports it under several names (util., utils., textutil., textutils.,
 * strings., stringutil., StringHelper, TextHelper and the minified D5.c_2), all pointed here.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {

	/**
	 * isSame, isEqual, areEqual and matches are all equals: null-safe, and two nulls count as
	 * equal.
	 */
	public static boolean isSame(CharSequence a, CharSequence b) {
		return equals(a, b);
	}

	public static boolean isEqual(CharSequence a, CharSequence b) {
		return equals(a, b);
	}

	public static boolean areEqual(CharSequence a, CharSequence b) {
		return equals(a, b);
	}

	public static boolean matches(CharSequence a, CharSequence b) {
		return equals(a, b);
	}

	/**
	 * True only for text with a non-whitespace character. null, "" and "  " give false.
	 */
	public static boolean hasText(CharSequence text) {
		return isNotBlank(text);
	}

	/** Whether any of the words occurs in the text. */
	public static boolean matchesAnyWord(String text, String[] words) {
		for (String word : words) {
			// Empty words are skipped, since every text contains "". A null text matches nothing.
			if (isNotEmpty(word) && contains(text, word)) {
				return true;
			}
		}
		return false;
	}

	/** Whether the text starts with any of the words. */
	public static boolean startsWithAnyWord(String text, String[] words) {
		for (String word : words) {
			// Empty words are skipped, since every text starts with "".
			if (isNotEmpty(word) && startsWith(text, word)) {
				return true;
			}
		}
		return false;
	}

	public static int commonPrefixLength(String a, String b) {
		// getCommonPrefix gives "" when either string is null. So "abc" and "abd" give 2, and null
		// gives 0.
		return getCommonPrefix(a, b).length();
	}
}

/*
 * Matches text against a glob pattern: * matches any run of characters, ? any one character, and
 * <...> one character from a set that may hold ranges such as a-f. Other characters must match
 * exactly. matchIgnoreCase lowers both strings first, and a match holds only when text and pattern
 * are both used up.
 */
package LanneTro;

public class WildcardMatcher {
	static char negateChar = '^';

	static char setOpen = '<';

	static char setClose = '>';

	public static boolean matchIgnoreCase(String text, String pattern) {
		return matchGlob(text.toLowerCase(), pattern.toLowerCase());
	}

	public static boolean matchGlob(String text, String pattern) {
		int patternIndex = 0, textIndex = 0;
		mainWhile: while (true) {
			if (pattern.length() == patternIndex)
				break;
			if (text.length() == textIndex && pattern.charAt(patternIndex) != '*')
				return false;
			// A trailing * matches the rest of the text. Otherwise the remaining pattern is tried
			// against each suffix, so "*.txt" on "report.txt" succeeds once the suffix ".txt" is
			// reached.
			if (pattern.charAt(patternIndex) == '*') {
				patternIndex++;

				if (pattern.length() == patternIndex)
					return true;

				while (matchGlob(text.substring(textIndex), pattern.substring(patternIndex)) == false) {
					if (text.length() == textIndex) {
						return false;
					}

					textIndex++;
				}

				return true;
			} else if (pattern.charAt(patternIndex) == '?') {
				patternIndex++;
				textIndex++;
				continue;
			} else if (pattern.charAt(patternIndex) == setOpen) {
				patternIndex++;

				// Walks set members up to >. A match skips past > and consumes one text character,
				// while reaching > with no match fails.
				while (pattern.length() == patternIndex || pattern.charAt(patternIndex) != setClose) {
					if (pattern.length() == patternIndex) {
						return false;
					}

					if (pattern.charAt(patternIndex) == text.charAt(textIndex)) {
						while (pattern.charAt(patternIndex) != setClose) {
							if (pattern.length() == patternIndex) {
								patternIndex--;
								break;
							}
							patternIndex++;
						}

						patternIndex++;
						textIndex++;
						continue mainWhile;
					} else if (pattern.length() > patternIndex + 1 && pattern.charAt(patternIndex + 1) == '-') {
						// A range accepts the character in either order, so <a-f> and <f-a> both
						// match c. A failed range skips its three characters, and a - with nothing
						// after it fails.
						if (pattern.length() > patternIndex + 2) {
							char rangeEnd = pattern.charAt(patternIndex + 2);
							if ((pattern.charAt(patternIndex) <= text.charAt(textIndex) && rangeEnd >= text
									.charAt(textIndex))
									|| (pattern.charAt(patternIndex) >= text.charAt(textIndex) && rangeEnd <= text
											.charAt(textIndex))) {
								while (pattern.charAt(patternIndex) != setClose) {
									if (pattern.length() == patternIndex) {
										patternIndex--;
										break;
									}
									patternIndex++;
								}
								patternIndex++;
								textIndex++;
								continue mainWhile;
							}
						} else {
							return false;
						}

						patternIndex += 2;
					}

					patternIndex++;
				}

				return false;
			} else if (pattern.charAt(patternIndex) == text.charAt(textIndex)) {
				patternIndex++;
				textIndex++;
				continue;
			} else {
				return false;
			}
		}
		return text.length() == textIndex;
	}
}

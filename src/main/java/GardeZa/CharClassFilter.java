package GardeZa;

import java.util.ArrayList;
import java.util.List;

/**
 * A string filter that recognizes a very simple subset of regular expression patterns:
 * a) [a-z]  - to specify allowed characters.
 * b) [^b]   - to specify unallowed characters.
 * c) {0,30} - to specify allowed lengths
 */
class CharClassFilter {

	private int minLength = -1; //unlimited
	private int maxLength = -1; //unlimited

	private List<CharRange> includeRanges;
	private List<CharRange> excludeRanges;

	/**
	 * A '[' group runs until ']'; a character, '-', character pair forms a range. A '-' with no
	 * preceding character is ignored.
	 */
	public CharClassFilter(String pattern) throws Exception {
		for(int n = 0; n < pattern.length(); n++) {
			char c = pattern.charAt(n);
			if('[' == c) {
				// A '[' at the end of the pattern makes charAt throw.
				n++;
				char c1 = pattern.charAt(n);
				boolean isExclude = false;
				if(c1 == '^') {
					isExclude = true;
					n++;
				}
				boolean isRange = false;
				CharRange range = null;
				for(; n < pattern.length();n++) {
					char c2 = pattern.charAt(n);
					if(c2 == ']') {
						break;
					}
					if(c2 == '-') {
						isRange = true;
					}
					else {
						if(isRange) {
							if(range != null) {
								range.high = c2;
								range = null;
							}
						}
						else {
							range = newRange(isExclude);
							range.low = c2;
						}
						isRange = false;
					}
				}
			}
			else if('{' == c) {
				// {n} sets min and max to n; {n,m} sets each given bound; an unparsable number
				// becomes -1, meaning unlimited.
				int n2 = pattern.indexOf('}', n + 1);
				if(n2 > n) {
					String[] params = StringUtil.split(pattern.substring(n + 1, n2), false, ',');
					if(params.length == 1) {
						if(!StringUtil.isNullOrEmpty(params[0])) {
							minLength = StringUtil.toInt(params[0], -1);
							maxLength = minLength;
						}
					}
					else if(params.length == 2) {
						if(!StringUtil.isNullOrEmpty(params[0])) {
							minLength = StringUtil.toInt(params[0], -1);
						}
						if(!StringUtil.isNullOrEmpty(params[1])) {
							maxLength = StringUtil.toInt(params[1], -1);
						}
					}
				}
			}
		}
	}

	public String filter(String str) {

		StringBuilder filtered = new StringBuilder();

		// Rejected characters are replaced by '_' only when '_' itself is accepted; otherwise they
		// are dropped.
		int noMatchChar = '\0'; //no match replacement-char
		if(accepts('_')) {
			noMatchChar = '_';
		}

		int length = str.length();
		for(int n = 0; n < length; n++) {
			char c = str.charAt(n);
			if(accepts(c)) {
				filtered.append(c);
			}
			else if(noMatchChar != 0) {
				filtered.append((char)noMatchChar);
			}
			// Output is cut at maxLength; minLength is never enforced.
			if(maxLength >= 0 && filtered.length() >= maxLength)
			{
				break;//maxLength is reached.
			}
		}
		return filtered.toString();
	}

	/**
	 * Exclusions win over inclusions. With no include ranges every non-excluded character passes;
	 * with include ranges only matching ones do.
	 */
	private boolean accepts(char c) {

		boolean isDefault = (includeRanges == null);

		//if any of the exclude ranges matches, reject the character
		if(excludeRanges != null) {
			for(CharRange range : excludeRanges) {
				if(range.matches(c)) {
					return false;
				}
			}
		}
		//if include ranges are given, accept the character when any of them matches
		if(includeRanges != null) {
			for(CharRange range : includeRanges) {
				if(range.matches(c)) {
					return true;
				}
			}
		}
		return isDefault;
	}

	private CharRange newRange(boolean isExclude) {
		CharRange range = new CharRange();
		if(isExclude) {
			if(excludeRanges == null) {
				excludeRanges = new ArrayList<>();
			}
			excludeRanges.add(range);
		}
		else {
			if(includeRanges == null) {
				includeRanges = new ArrayList<>();
			}
			includeRanges.add(range);
		}
		return range;
	}

	/**
	 * Internal class, representing a character or a range of characters.
	 */
	class CharRange {
		public char low = '\0';
		public char high = '\0';

		public CharRange() {
			super();
		}

		public boolean matches(char c) {
			// A high of '\0' means a single character, not a range.
			if(high == '\0') {
				return (c == low);
			}
			else {
				return(c >= low && c <= high);
			}
		}
	}
}

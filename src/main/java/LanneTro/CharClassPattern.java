/*
 * Parses a bracket character-class pattern with an optional {min,max} count, then filters text
 * down to the allowed characters. The constructor scans the pattern once and fills the include or
 * exclude range lists through newRange. filter asks isAllowed about each character and stops once
 * the output reaches maxCount.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.List;

class CharClassPattern {
	
	/**
	 * Stays null until the first range of its kind is added; isAllowed treats a null include list
	 * as allowing every character that is not excluded.
	 */
	private List<CharRange> includeRanges;
	private List<CharRange> excludeRanges;
	
	private int minCount = -1;
	private int maxCount = -1;
	
	class CharRange {
		public char start = 0;
		public char end = 0;

		public boolean contains(char value) {
			// An end of 0 marks a single character, so [ax] yields two ranges that match only 'a'
			// and 'x'.
			if (end == 0) {
				return value == start;
			}
			
			return value >= start && value <= end;
		}
	}
	
	public CharClassPattern(String pattern) throws Exception {
		char c;
		
		for (int i = 0; i < pattern.length(); i++) {			
			c = pattern.charAt(i);
			
			if ('[' == c) {
				// Needs at least one character after '['; a '[' at the end of the pattern makes
				// charAt throw.
				char next = pattern.charAt(++i);
				
				boolean exclude = false;
				if (next == '^'){
					exclude = true;
					i++;
				}
				
				CharRange range = null;
				boolean isHyphon = false;
				
				for (; i < pattern.length() && next != ']'; i++)  {
					next = pattern.charAt(i);
					
					if (next == ']') {
						break;						
					}
					
					if (next == '-') {
						isHyphon = true;
						continue;
					}
					
					// The character after a hyphen only sets the end of a range that is still
					// open, so [a-c] covers a through c; with no open range, that character adds
					// nothing.
					if (isHyphon) {
						if (range != null) {
							range.end = next;
							range = null;
						}
					} else {
						range = newRange(exclude);
						range.start = next;
					}
					
					isHyphon = false;
				}

			} else if (c == '{') {
				// Starts processing min/max
				int endBrace = pattern.indexOf('}', i + 1);
				// For example {3,8} gives min 3 and max 8, {5} sets both to 5, and {,10} leaves
				// min at -1.
				if (endBrace > i) {
					String[] counts = StringUtil.split(
							pattern.substring(i + 1, endBrace),
							false, ',');
					
					if (counts.length == 1) {
						if (!StringUtil.isBlank(counts[0])) {
							minCount = StringUtil.parseIntOr(counts[0], -1);
							maxCount = minCount;
						}
					} else if (counts.length == 2) {
						if (!StringUtil.isBlank(counts[0])) {
							minCount = StringUtil.parseIntOr(counts[0], -1);
						}							
						if (!StringUtil.isBlank(counts[1])) {
							maxCount = StringUtil.parseIntOr(counts[1], -1);
						}							
					}
				}				
			}
		}
	}
	
	public String filter(String text) {
		StringBuilder sb = new StringBuilder();
		int replacement = 0;
		
		// Disallowed characters become '_' only when the pattern itself allows '_', and are
		// dropped otherwise; e.g. [a-z_]{4} turns "Ab-cd" into "_b_c".
		if (isAllowed('_')) {
			replacement = '_';
		}
		
		char c;
		for (int i = 0, len = text.length(); i < len; i++) {
			
			c = text.charAt(i);
			
			if (isAllowed(c)) {
				sb.append(c);
			} else if (replacement != 0) {
				sb.append((char)replacement);
			}
			
			// A maxCount left at -1 means the output length has no upper bound.
			if (maxCount >= 0 && sb.length() >= maxCount) {
				break;
			}
		}
		
		return sb.toString();
	}
	
	private boolean isAllowed(char value) {
		boolean ret = this.includeRanges != null ? false : true;
		
		// Exclusions are checked first and win over includes, so [a-z][^q] rejects 'q'.
		if (this.excludeRanges != null) {
			for (CharRange range : this.excludeRanges) {
				if (range.contains(value)) {
					return false;
				}
			}
		}
		
		if (this.includeRanges != null) {
			for (CharRange range : this.includeRanges) {
				if (range.contains(value)) {
					return true;
				}
			}
		}
		
		return ret;
	}

	private CharRange newRange(boolean exclude) {
		CharRange ret = new CharRange();
		if (exclude) {
			if (this.excludeRanges == null) {
				this.excludeRanges = new ArrayList<CharRange>();
			}
			this.excludeRanges.add(ret);
		} else {
			if (this.includeRanges == null) {
				this.includeRanges = new ArrayList<CharRange>();
			}
			this.includeRanges.add(ret);
		}
		return ret;
	}
	
}

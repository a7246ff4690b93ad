/*
 * Splits an access path into tokens and hands them out in order through a cursor that setPath
 * resets. isPath is a separate syntactic check of whether a string looks like such a path.
 */
package LanneTro;

import java.util.Vector;

/**
 * A utility class to tokenize an access path into its components.
 */
class PathTokenizer {

	private Vector<String> tokens = null;
	private int position = 0;
	
	public void setPath(String path) {
		this.tokens = PathTokenizer.tokenize(path);
		this.position = 0;
	}

	public String nextToken() {
		if (tokens != null && hasMoreTokens()) {
			return tokens.get(position++);
		}
		return null;
	}

	public boolean hasMoreTokens() {
		return (tokens != null && position < tokens.size());
	}

	public static boolean isPath(String path) {
		if (ByteUtils.isEmpty(path)) {
			return false;
		}
		if (path.charAt(0) == '$') {
			return true;
		}
		if (path.charAt(0) == '/') {
			return false;
		}
		if (path.indexOf("['") >= 0 && path.indexOf("']") > 0) {
			return true;
		}
		int index = path.indexOf('.');
		// A dot counts only when it is not the first character and is followed by something other
		// than a dot or slash. So a.b qualifies, but .b, a. and a./x do not.
		if (index > 0 && path.length() > index + 1 && path.charAt(index + 1) != '.' && path.charAt(index + 1) != '/') {
			return true;
		}
		return false;
	}

	private static Vector<String> tokenize(String path) {
		Vector<String> rc = new Vector<String>();
		int start = 0;
		int len = path.length();
		char last = '0';
		if (len <= 0) {
			return rc;
		}

		for (int i = 0; i < len; i++) {
			char next = path.charAt(i);
			switch (next) {
			case '[':
				if (i - start > 0) {
					rc.add(ByteUtils.substring(path, start, i));
				}
				start = i;
				break;

			case ']':
				// A quoted index loses its brackets and quotes, so ['b'] gives the token b; an
				// unquoted one such as [0] keeps its brackets.
				if (last == '\'') {
					rc.add(ByteUtils.substring(path, start+2, i-1));
				} else {
					rc.add(ByteUtils.substring(path, start, i+1));
				}
				start = i + 1;
				break;

			case '.':
				// A second dot in a row emits a separate .. token; a single dot only ends the
				// pending segment.
				if (last == '.') {
					rc.add("..");
				} else {
					if (i - start > 0) {
						rc.add(ByteUtils.substring(path, start, i));
					}
				}
				start = i + 1;
				break;
			}
			last = next;
		}

		// Text after the last delimiter becomes the final token.
		if (start < len) {
			rc.add(ByteUtils.substringFrom(path, start));
		}

		return rc;
	}

}

package GardeZa;

import java.util.Vector;

/**
 * The nesting of a JSON writer: one level for each open object (0) or array (1), each with its
 * state and the count of items written in it, and a state of its own at the root.
 */
class WriterState {

	private Vector stack = new Vector();
	private StringBuilder buffer = new StringBuilder();
	private Level current = null;
	private int rootState = 0;

	/** One open object or array. */
	private static class Level {
		int count;
		int state;
	}

	/**
	 * Only types 0 and 1 open a new level. Any other type is ignored.
	 */
	public void push(int t) {
		if (t == 0 || t == 1) {
			stack.add(new Level());
			current = (Level) stack.get(stack.size() - 1);
		}
	}

	public void pop() {
		if (stack.size() > 0) {
			stack.removeElementAt(stack.size() - 1);
			current = stack.size() > 0 ? (Level) stack.get(stack.size() - 1) : null;
			if (current == null) {
				// When the outermost level closes, the root state becomes 4.
				rootState = 4;
			}
		}
	}

	public void incrementCount() {
		current.count++;
	}

	public int getCount() {
		return current.count;
	}

	public boolean isNested() {
		return current != null;
	}

	public void reset() {
		stack.clear();
		current = null;
		rootState = 0;
	}

	/** The state of the innermost open level, or of the root when none is open. */
	public int getState() {
		return current != null ? current.state : rootState;
	}

	public void setState(int r) {
		if (current != null) {
			current.state = r;
		} else {
			rootState = r;
		}
	}

	/**
	 * A number as JSON writes it: trimmed, without leading zeros ("-00.5" becomes "-0.5"); only
	 * zeros and signs give "0".
	 */
	public String formatNumber(String s) {

		buffer.setLength(0);

		TextBuffer number = new TextBuffer();
		number.set(s);
		number.trim();

		if (number.length() == 0) {
			return number.getValue();
		}

		boolean neg = false;
		boolean dpoint = true;
		int n = 0;
		char ch;

		for (n = 0; n < number.length() && dpoint; n++) {
			ch = number.charAt(n);
			if (ch == '-') {
				neg = true;
			} else if (ch != '0') {
				dpoint = false;
				if (ch == '.' || ch == 'e' || ch == 'E') {
					n--;
				}
				if (n < 0 || number.charAt(n) == '-') {
					n++;
				}
				break;
			}
		}

		if (dpoint) {
			buffer.append("0");
			return buffer.toString();
		}

		if (neg) {
			buffer.append('-');
		}

		buffer.append(number.substring(n));
		return buffer.toString();
	}

	/** Escapes quotes, backslashes, slashes and control characters for a JSON string. */
	public String escape(String data) {

		buffer.setLength(0);
		char ch;
		String hex = "0123456789ABCDEF";

		for (int i = 0; i < data.length(); i++) {

			ch = data.charAt(i);

			if (ch == '\"' || ch == '\\' || ch == '/') {
				buffer.append('\\');
			}

			if (ch == '\b') {
				buffer.append("\\b");
			} else if (ch == '\f') {
				buffer.append("\\f");
			} else if (ch == '\n') {
				buffer.append("\\n");
			} else if (ch == '\r') {
				buffer.append("\\r");
			} else if (ch == '\t') {
				buffer.append("\\t");
			} else if ((ch & 0x0000FFFF) < 0x20 || ((ch & 0x0000FFFF) > 0x7E && (ch & 0x0000FFFF) < 0xFF)) {
				buffer.append("\\u00");
				buffer.append(hex.charAt((ch & 0x000000FF) >> 4));
				buffer.append(hex.charAt(ch & 0x0000000F));
			} else {
				buffer.append(ch);
			}
		}

		return buffer.toString();
	}
}

/*
 * Tracks nesting for a streaming JSON writer and formats scalar text. A stack of per-container
 * records holds each open container's item count and state, and a separate root state applies when
 * none is open. normalizeNumber and escapeString both build their text in one shared builder,
 * clearing it first, so each result must be taken before the next call.
 */
package LanneTro;

import java.util.Vector;

class JsonWriter {

	private Vector stack = new Vector();
	private StringBuilder buffer = new StringBuilder();
	private ModeSettings current = null;
	private int rootState = 0;

	public void beginContainer(int t) {
		// Only codes 0 and 1 open a container; any other code is ignored.
		if (t == 0 || t == 1) {
			stack.add(new ModeSettings(t));
			current = (ModeSettings) stack.get(stack.size() - 1);
		}
	}

	public void endContainer() {
		if (stack.size() > 0) {
			stack.removeElementAt(stack.size() - 1);
			current = stack.size() > 0 ? (ModeSettings) stack.get(stack.size() - 1) : null;
			// Closing the outermost container sets the root state to 4.
			if (current == null) {
				rootState = 4;
			}
		}
	}

	public void incrementCount() {
		// Needs an open container, since current is null otherwise.
		current.offset++;
	}

	public int currentCount() {
		return current.offset;
	}

	public boolean hasContext() {
		return current != null;
	}

	public void reset() {
		stack.clear();
		current = null;
		rootState = 0;
	}

	public int currentState() {
		return current != null ? current.step : rootState;
	}

	public void setCurrentState(int r) {
		if (current != null) {
			current.step = r;
		} else {
			rootState = r;
		}
	}

	/**
	 * Strips leading zeros after an optional minus, but keeps one zero before a point or exponent.
	 * Traces: "-007.5" gives "-7.5", "000.5" gives "0.5", ".5" stays ".5", and "000" or "-0" gives
	 * "0". Trimmed empty input is returned as it is.
	 */
	public String normalizeNumber(String s) {

		buffer.setLength(0);

		TextBuilder number = new TextBuilder();
		number.setValue(s);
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
					// Steps back so the zero before the point or exponent is kept; the next check
					// undoes this when no zero precedes it, as in "-.5".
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

	public String escapeString(String data) {

		buffer.setLength(0);
		char ch;
		String hex = "0123456789ABCDEF";

		for (int i = 0; i < data.length(); i++) {

			ch = data.charAt(i);

			// These three get a backslash prefix, then reach the final branch, which writes the
			// character itself.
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

	// The names StreamingJsonWriter uses for the members above.
	public void push(int t) { beginContainer(t); }

	public void pop() { endContainer(); }

	public int getCount() { return currentCount(); }

	public boolean isInContainer() { return hasContext(); }

	public void clear() { reset(); }

	public int getState() { return currentState(); }

	public void setState(int r) { setCurrentState(r); }

	public String formatNumber(String s) { return normalizeNumber(s); }

	public String escape(String data) { return escapeString(data); }

}

/*
 * Tracks JSON nesting and formats number and string tokens. push and pop keep a stack of MdRecord
 * frames with current as the top, and getState, setState, increment and getCount act on that
 * frame; with the stack empty, state falls back to rootState. normalizeNumber and escape share one
 * StringBuilder, clearing it at the start of each call.
 */
package GardeZa;

import java.util.Vector;

class JsonWriter5 {
    private Vector stack = new Vector();
    private StringBuilder buffer = new StringBuilder();
    private MdRecord current = null;
    private int rootState = 0;

    /**
     * Only 0 and 1 are accepted as frame kinds; any other value is ignored and current stays
     * unchanged.
     */
    public void push(int n) {
        if (n == 0 || n == 1) {
            this.stack.add(new MdRecord(n));
            this.current = (MdRecord) this.stack.get(this.stack.size() - 1);
        }
    }

    public void pop() {
        if (this.stack.size() > 0) {
            this.stack.removeElementAt(this.stack.size() - 1);
            this.current = this.stack.size() > 0 ? (MdRecord) this.stack.get(this.stack.size() - 1) : null;
            // Popping the last frame sets rootState to 4, so getState reports 4 until reset or
            // another push.
            if (this.current == null) {
                this.rootState = 4;
            }
        }
    }

    /**
     * Needs a pushed frame, since current is null before the first push and after the last pop.
     */
    public void increment() {
        this.current.count++;
    }

    public int getCount() {
        return this.current.count;
    }

    public boolean hasCurrent() {
        return this.current != null;
    }

    public void reset() {
        this.stack.clear();
        this.current = null;
        this.rootState = 0;
    }

    public int getState() {
        if (this.current == null) {
            return this.rootState;
        }
        return this.current.size;
    }

    public void setState(int n) {
        if (this.current != null) {
            this.current.size = n;
        } else {
            this.rootState = n;
        }
    }

    public String normalizeNumber(String number) {
        this.buffer.setLength(0);

        TextBuffer textBuffer = new TextBuffer();
        textBuffer.append(number);
        textBuffer.trim();

        // A blank input is returned as the trimmed empty text.
        if (textBuffer.length() == 0) {
            return textBuffer.getText();
        }

        int negative = 0;
        int i = 0;
        boolean isZero = true;

        // Skips the sign and leading zeros; one zero is kept before a fraction or exponent.
        while (i < textBuffer.length() && isZero) {
            char c = textBuffer.charAt(i);
            if (c == '-') {
                negative = 1;
            } else if (c != '0') {
                isZero = false;

                if (c == '.' || c == 'e' || c == 'E') {
                    // Stepping back one keeps the zero before a point or exponent, so "00.5"
                    // becomes "0.5".
                    --i;
                }

                // Guards the case where the point or exponent is the first character or follows the
                // sign, as in ".5" or "-.5", so the substring starts at neither -1 nor the sign.
                if (i < 0 || textBuffer.charAt(i) == '-') {
                    ++i;
                }
                break;
            }
            ++i;
        }

        // Only signs and zeros were seen, so "-000" and "0" both become "0" with no sign.
        if (isZero) {
            this.buffer.append("0");
            return this.buffer.toString();
        }

        if (negative != 0) {
            this.buffer.append('-');
        }

        // For "-0012" the loop stops at index 3, giving "-" plus "12".
        this.buffer.append(textBuffer.substring(i));

        return this.buffer.toString();
    }

    public String escape(String str) {
        buffer.setLength(0);
        String hexChars = "0123456789ABCDEF";

        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);

            // Quote, backslash and slash get a backslash prefix here and are then appended as
            // themselves by the last branch.
            if (c == '"' || c == '\\' || c == '/') {
                buffer.append('\\');
            }

            if (c == '\b') {
                buffer.append("\\b");
            } else if (c == '\f') {
                buffer.append("\\f");
            } else if (c == '\n') {
                buffer.append("\\n");
            } else if (c == '\r') {
                buffer.append("\\r");
            } else if (c == '\t') {
                buffer.append("\\t");
            } else if ((c & 0xFFFF) < 32 || ((c & 0xFFFF) > 126 && (c & 0xFFFF) < 255)) {
                buffer.append("\\u00");
                buffer.append(hexChars.charAt((c & 0xFF) >> 4));
                buffer.append(hexChars.charAt(c & 0x0F));
            } else {
                buffer.append(c);
            }
        }

        return buffer.toString();
    }
}

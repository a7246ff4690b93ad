/*
 * Keeps a stack of open container slots for JSON output, each with an element count and a type,
 * plus helpers that normalise number text and escape strings. push and pop track nesting, while
 * increment and getCount act on the innermost slot. getType and setType fall back to a root value
 * when no slot is open. One StringBuilder is cleared and reused by both formatting methods.
 */
package GardeZa;

import java.util.Vector;

/** Tracks the nesting state of JSON output and formats numbers and strings.
 *
 */
class JsonWriter3 {

    /**
     * Holds Slot objects; the last element is the innermost open container and is mirrored in
     * current.
     */
    private Vector stack = new Vector();
    private StringBuilder buffer = new StringBuilder();
    private Slot current = null;
    private int rootType = 0;

    public void push(int type) {
        // Only types 0 and 1 open a slot; any other type is ignored and leaves current unchanged.
        if (type == 0 || type == 1) {
            stack.add(new Slot(type));
            current = (Slot)stack.get(stack.size() - 1);
        }
    }

    public void pop() {
        if (stack.size() > 0) {
            stack.removeElementAt(stack.size() - 1);
            current = stack.size() > 0 ? (Slot)stack.get(stack.size() - 1) : null;
            // Closing the outermost slot sets the root type to 4.
            if (current == null)
                rootType = 4;
        }
    }

    /**
     * Requires an open slot. With none, current is null and this throws NullPointerException, as
     * getCount does.
     */
    public void increment() {
        current.count++;
    }

    public int getCount() {
        return current.count;
    }

    public boolean hasCurrent() {
        return current != null;
    }

    public void reset() {
        stack.clear();
        current = null;
        rootType = 0;
    }

    public int getType() {
        if (current == null)
            return rootType;
        else
            return current.limit;
    }

    public void setType(int type) {
        if (current != null)
            current.limit = type;
        else
            rootType = type;
    }

    /**
     * Trims surrounding whitespace, drops leading zeros and keeps a minus sign. For example,
     * "-007.5" becomes "-7.5", "0.5" stays "0.5", and "000" or "-0" becomes "0".
     */
    public String formatNumber(String value) {
        buffer.setLength(0);

        ByteBuffer2 sb = new ByteBuffer2();
        sb.append(value);
        sb.trim();

        if (sb.length() == 0) {
            return sb.getText();
        }

        boolean seenSign = false;
        boolean onlyZeros = true;
        int i = 0;
        // At the first character that is neither zero nor sign, i steps back one place if that
        // character is a decimal point or exponent, so one zero stays before it. If that place is
        // the sign, i moves forward again, so "-.5" stays "-.5".
        for (; i < sb.length() && onlyZeros; i++) {
            char c = sb.charAt(i);
            if (c != '0') {
                if (c == '-')
                    seenSign = true;
                else {
                    onlyZeros = false;
                    if (c == '.' || c == 'e' || c == 'E')
                        i--;

                    if (i < 0 || sb.charAt(i) == '-')
                        i++;
                    break;
                }
            }
        }

        if (onlyZeros) {
            buffer.append("0");
            return buffer.toString();
        }

        if (seenSign)
            buffer.append('-');

        buffer.append(sb.substring(i));

        return buffer.toString();
    }

    /**
     * Quote, backslash and slash get a backslash and are then copied, and the five named control
     * characters use short escapes. Printable ASCII and chars from 255 up pass through unchanged.
     * Everything else becomes a backslash, the letter u, 00 and two hex digits of the low byte, so
     * 0xE9 ends in E9.
     */
    public String escapeString(String s) {
        buffer.setLength(0);

        String hex = "0123456789ABCDEF";

        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);

            if (c == '"' || c == '\\' || c == '/')
                buffer.append('\\');

            if (c =='\b')
                buffer.append("\\b");
            else
            if (c == '\f')
                buffer.append("\\f");
            else
            if (c == '\n')
                buffer.append("\\n");
            else
            if (c == '\r')
                buffer.append("\\r");
            else
            if (c == '\t')
                buffer.append("\\t");
            else
            if (((c & 0xFFFF) >= 32 && (c & 0xFFFF) <= 126) || ((c & 0xFFFF) >= 255))
                buffer.append(c);
            else {
                buffer.append("\\u00");
                buffer.append(hex.charAt((c & 0xFF) >> 4));
                buffer.append(hex.charAt(c & 0xF));
            }
        }

        return buffer.toString();
    }


}

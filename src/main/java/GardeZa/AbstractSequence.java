package GardeZa;

/**
 * The text buffer of the cloud storage and request signing code: a ByteBuffer2 with the text
 * edits those callers make in place (case, ranges, URL escaping) and number reading.
 */
public class AbstractSequence extends ByteBuffer2 {
    /** Characters 32 to 127 that URL escaping leaves as they are: letters, digits, - . _ ~ */
    private static final boolean[] UNRESERVED = new boolean[96];

    static {
        for (int c = 32; c < 128; c++) {
            UNRESERVED[c - 32] = Character.isLetterOrDigit(c) || c == '-' || c == '.' || c == '_' || c == '~';
        }
    }

    public boolean equalsString(String value) { return equalsText(value); }

    public boolean equalsIgnoreCase(String value) { return textEqualsIgnoreCase(value); }

    public boolean endsWith(String value) {
        return getText().endsWith(value);
    }

    public int indexOfChar(char value) { return indexOf(String.valueOf(value)); }

    public void lowerCase() { toLowerCase(); }

    public void setNumber(int value) {
        setText(Integer.toString(value));
    }

    public void dropFirst(int count) { removeFirst(count); }

    /** Keeps the bytes from start up to (not including) end. */
    public void retain(int start, int end) {
        crop(start, end - start);
    }

    public void substring(int start, int end) { retain(start, end); }

    /** Appends the text URL-escaped: all but letters, digits and - . _ ~ as %XX of its UTF-8 bytes. */
    public void appendEncoded(String value) {
        appendEscaped(value, UNRESERVED);
    }

    /**
     * Appends the text URL-escaped, leaving as they are the characters c from 32 up that
     * keep[c - 32] marks; every other character goes as %XX of its UTF-8 bytes.
     */
    public void appendEscaped(String value, boolean[] keep) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c >= 32 && c - 32 < keep.length && keep[c - 32]) {
                sb.append(c);
                continue;
            }
            int end = Character.isHighSurrogate(c) && i + 1 < value.length() ? i + 2 : i + 1;
            for (byte b : StringUtil.toBytes(value.substring(i, end))) {
                sb.append('%').append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16)))
                    .append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
            }
            i = end - 1;
        }
        append(sb.toString());
    }
}

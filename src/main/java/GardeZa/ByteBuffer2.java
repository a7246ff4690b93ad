package GardeZa;

import java.util.Arrays;
import java.util.Base64;

/**
 * A growable run of bytes that is read and written either as bytes or as text (UTF-8). The
 * content is kept in bytes, always exactly as long as the content: every change puts a new
 * array in place, so an array handed out keeps its value. offset is the indefinite-length offset
 * that DER encodings carry along with their bytes (and the position rewind goes back to).
 * equals compares with a String by text, with null counting as empty.
 */
public class ByteBuffer2 {
    public byte[] bytes = new byte[0];
    public int offset;

    // ---------------------------------------------------------------- length

    public int length() {
        return bytes.length;
    }

    public int getLength() { return length(); }

    public int size() { return length(); }

    // ---------------------------------------------------------------- reading as bytes

    public byte[] getBytes() {
        return bytes;
    }

    public byte[] array() { return getBytes(); }

    public byte[] bytes() { return getBytes(); }

    public byte[] data() { return getBytes(); }

    public byte[] getData() { return getBytes(); }

    public byte[] getContents() { return getBytes(); }

    public byte[] toByteArray() { return getBytes(); }

    public byte[] toBytes() { return getBytes(); }

    /** The bytes from index start to the end. */
    public byte[] getBytesFrom(int start) {
        return Arrays.copyOfRange(bytes, start, bytes.length);
    }

    public byte[] bytesFrom(int start) { return getBytesFrom(start); }

    public byte byteAt(int index) {
        return bytes[index];
    }

    public char charAt(int index) {
        return (char) (bytes[index] & 0xFF);
    }

    // ---------------------------------------------------------------- reading as text

    public String getText() {
        return StringUtil.bytesToString(bytes);
    }

    public String asString() { return getText(); }

    public String getString() { return getText(); }

    public String toText() { return getText(); }

    public String text() { return getText(); }

    public String getValue() { return getText(); }

    public String getContent() { return getText(); }

    public String contents() { return getText(); }

    public String get() { return getText(); }

    public String serialize() { return getText(); }

    /** The text of the bytes from index start to the end. */
    public String substringFrom(int start) {
        return StringUtil.bytesToString(getBytesFrom(start));
    }

    public String substring(int start) { return substringFrom(start); }

    // ---------------------------------------------------------------- setting

    public void setBytes(byte[] value) {
        setBytes(value, value == null ? 0 : value.length);
    }

    public void set(byte[] value) { setBytes(value); }

    public void setContents(byte[] value) { setBytes(value); }

    /** Takes the first len bytes of value; null clears. */
    public void setBytes(byte[] value, int len) {
        bytes = value == null ? new byte[0] : Arrays.copyOf(value, len);
    }

    public void assign(byte[] value, int len) { setBytes(value, len); }

    public void set(byte[] value, int len) { setBytes(value, len); }

    public void setData(byte[] value, int len) { setBytes(value, len); }

    public void setRange(byte[] value, int len) { setBytes(value, len); }

    public void copyBytes(byte[] value, int len) { setBytes(value, len); }

    public void setText(String value) {
        setBytes(StringUtil.toBytes(value));
    }

    public void set(String value) { setText(value); }

    public void setString(String value) { setText(value); }

    public void setValue(String value) { setText(value); }

    public void setContent(String value) { setText(value); }

    /** Sets the text and gives the new length. */
    public int assign(String value) {
        setText(value);
        return length();
    }

    /** Takes the first len bytes of the text. */
    public void setText(String value, int len) {
        setBytes(StringUtil.toBytes(value), len);
    }

    public void setTextRange(String value, int len) { setText(value, len); }

    /** Sets the first len bytes of the text and gives the new length. */
    public int assign(String value, int len) {
        setText(value, len);
        return length();
    }

    /** Puts value at index, in a new array like every other change. */
    public void setByteAt(int index, byte value) {
        byte[] changed = bytes.clone();
        changed[index] = value;
        bytes = changed;
    }

    public void copyFrom(ByteBuffer2 other) {
        setBytes(other.bytes);
    }

    public void assignFrom(ByteBuffer2 other) { copyFrom(other); }

    public void clear() {
        bytes = new byte[0];
        offset = 0;
    }

    /** Goes back to the start: the offset returns to 0, the content stays. */
    public void rewind() {
        offset = 0;
    }

    // ---------------------------------------------------------------- appending

    /** Appends the first len bytes of value. */
    public void append(byte[] value, int len) {
        if (value == null || len <= 0) {
            return;
        }
        byte[] joined = Arrays.copyOf(bytes, bytes.length + len);
        System.arraycopy(value, 0, joined, bytes.length, len);
        bytes = joined;
    }

    public void appendBytes(byte[] value, int len) { append(value, len); }

    public void writeBytes(byte[] value, int len) { append(value, len); }

    public void append(byte[] value) {
        append(value, value == null ? 0 : value.length);
    }

    public void appendBytes(byte[] value) { append(value); }

    /** Appends the Base64 text of the first len bytes of value. */
    public void appendBase64(byte[] value, int len) {
        append(Base64.getEncoder().encodeToString(Arrays.copyOf(value, len)));
    }

    public void append(byte value) {
        append(new byte[] { value }, 1);
    }

    public void writeByte(byte value) { append(value); }

    public void append(ByteBuffer2 other) {
        append(other.bytes, other.bytes.length);
    }

    public void appendBuffer(ByteBuffer2 other) { append(other); }

    public void writeBuffer(ByteBuffer2 other) { append(other); }

    public void append(String value) {
        byte[] b = StringUtil.toBytes(value);
        append(b, b == null ? 0 : b.length);
    }

    public void appendText(String value) { append(value); }

    public void appendLabel(String value) { append(value); }

    /** Appends the first len bytes of the text. */
    public void append(String value, int len) {
        append(StringUtil.toBytes(value), len);
    }

    public void appendItem(String value, int len) { append(value, len); }

    /** Appends the number as decimal text. */
    public void append(int value) {
        append(Integer.toString(value));
    }

    public void appendInt(int value) { append(value); }

    public void append(char value) {
        append(String.valueOf(value));
    }

    public void appendChar(char value) { append(value); }

    // ---------------------------------------------------------------- comparing and searching

    public boolean equalsText(String value) {
        return getText().equals(value == null ? "" : value);
    }

    public boolean textEquals(String value) { return equalsText(value); }

    public boolean contentEquals(String value) { return equalsText(value); }

    public boolean textEqualsIgnoreCase(String value) {
        return getText().equalsIgnoreCase(value == null ? "" : value);
    }

    public boolean matches(String value) { return textEqualsIgnoreCase(value); }

    /** True when the content is exactly the first len bytes of value. */
    public boolean equalsBytes(byte[] value, int len) {
        return bytes.length == len && Arrays.equals(bytes, 0, len, value, 0, len);
    }

    public boolean matches(byte[] value, int len) { return equalsBytes(value, len); }

    public boolean bytesEqual(byte[] value) { return value != null && equalsBytes(value, value.length); }

    public boolean startsWith(String value) {
        byte[] prefix = StringUtil.toBytes(value);
        return prefix.length <= bytes.length && Arrays.equals(bytes, 0, prefix.length, prefix, 0, prefix.length);
    }

    public int indexOf(String value) {
        return indexOf(value, 0);
    }

    /** The byte index of the text's first occurrence at or after from, or -1. */
    public int indexOf(String value, int from) {
        byte[] pattern = StringUtil.toBytes(value);
        for (int i = Math.max(from, 0); i + pattern.length <= bytes.length; i++) {
            if (Arrays.equals(bytes, i, i + pattern.length, pattern, 0, pattern.length)) {
                return i;
            }
        }
        return -1;
    }

    public int lastIndexOf(char value) {
        for (int i = bytes.length - 1; i >= 0; i--) {
            if ((bytes[i] & 0xFF) == value) {
                return i;
            }
        }
        return -1;
    }

    // ---------------------------------------------------------------- changing in place

    /** Drops the first count bytes (all of them when count is past the end). */
    public void removeFirst(int count) {
        bytes = Arrays.copyOfRange(bytes, Math.min(Math.max(count, 0), bytes.length), bytes.length);
    }

    public void discard(int count) { removeFirst(count); }

    public void deleteLeading(int count) { removeFirst(count); }

    public void deleteChars(int count) { removeFirst(count); }

    public void removeBefore(int count) { removeFirst(count); }

    public void removePrefix(int count) { removeFirst(count); }

    /** Keeps the len bytes from start. */
    public void crop(int start, int len) {
        bytes = Arrays.copyOfRange(bytes, start, start + len);
    }

    /** Cuts to newSize bytes, or pads with zero bytes up to it. */
    public void setSize(int newSize) {
        bytes = Arrays.copyOf(bytes, newSize);
    }

    public void setLength(int newSize) { setSize(newSize); }

    /** Drops white space and control bytes at both ends. */
    public void trim() {
        trimStart();
        trimEnd();
    }

    public void trimStart() {
        int start = 0;
        while (start < bytes.length && (bytes[start] & 0xFF) <= ' ') {
            start++;
        }
        removeFirst(start);
    }

    public void trimEnd() {
        int end = bytes.length;
        while (end > 0 && (bytes[end - 1] & 0xFF) <= ' ') {
            end--;
        }
        setSize(end);
    }

    /** The text read as a decimal number; text that is no number reads as 0. */
    public int toInt() {
        try {
            return Integer.parseInt(getText().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void replace(String target, String replacement) {
        setText(getText().replace(target, replacement));
    }

    public void toUpperCase() {
        setText(getText().toUpperCase());
    }

    public void toLowerCase() {
        setText(getText().toLowerCase());
    }

    /** Replaces the Base64 text held with the bytes it stands for; line breaks are skipped. */
    public void decodeBase64() {
        setBytes(Base64.getMimeDecoder().decode(bytes));
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof String) {
            return equalsText((String) other);
        }
        return super.equals(other);
    }

    public void appendAll(byte[] value) { append(value); }

    /** The text read as an algorithm or cipher name. */
    public String getName() { return getText(); }

    public void setName(String value) { setText(value); }
}

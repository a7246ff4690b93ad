/*
 * Growable byte buffer whose live bytes are buffer[0, size). The array may be longer than size and
 * grows on demand to a quarter above what is needed. Assign methods replace the content and append
 * methods add to it, and most of them go through appendBytes2 or appendByte. Text is converted
 * through an optional charset. Static helpers search and compare raw arrays, and the instance
 * search methods apply them to the live region only.
 */
package GardeZa;

class ByteArrayBuilder {
    private byte[] buffer;
    /**
     * Count of valid bytes; everything at or beyond this index in buffer is stale.
     */
    private int size;
    private String charset;
    /**
     * No method here changes it from -1, so reset only zeroes size and keeps the current array for
     * reuse.
     */
    private int initialCapacity;

    ByteArrayBuilder() {
        this.buffer = new byte[256];
        this.initialCapacity = -1;
    }

    ByteArrayBuilder(byte[] data) {
        this(data, 0, data.length);
    }

    /**
     * Starts with a 256-byte array, which assign replaces when data is at least that long.
     */
    ByteArrayBuilder(byte[] data, int off, int len) {
        this.buffer = new byte[256];
        this.initialCapacity = -1;
        assign(data, off, len);
    }

    /**
     * Returns this so calls can chain; with a null charset, append and getString use UTF-8.
     */
    ByteArrayBuilder setCharset(String str) {
        this.charset = str;
        return this;
    }

    void reset() {
        this.size = 0;
        if (this.initialCapacity == -1 || this.buffer.length == this.initialCapacity) {
            return;
        }
        this.buffer = new byte[this.initialCapacity];
    }

    ByteArrayBuilder assign(byte[] data, int off, int len) {
        // The array is reused only when it is strictly longer than len. Assigning 256 bytes to a
        // fresh builder therefore swaps in the array from ByteUtil.copy, which can leave no spare
        // room for the next append.
        if (this.buffer.length > len) {
            System.arraycopy(data, off, this.buffer, 0, len);
        } else {
            this.buffer = ByteUtil.copy(data, off, len);
        }
        this.size = len;
        return this;
    }

    ByteArrayBuilder assign(byte[] data, int len) {
        return assign(data, 0, len);
    }

    ByteArrayBuilder assign(byte[] data) {
        return assign(data, data.length);
    }

    ByteArrayBuilder assignText(String str) {
        // Replaces the content; appendText2 appends.
        return assign(ByteUtil.getBytes(str, this.charset));
    }

    ByteArrayBuilder appendBytes(byte[] data) {
        // On an empty builder the data replaces the content through assign instead of being
        // appended.
        return this.size == 0 ? assign(data) : appendBytes2(data);
    }

    ByteArrayBuilder appendBytes(byte[] data, int off, int len) {
        // appendBytes2 takes an end index, so off + len is passed; off 2 with len 3 becomes end 5.
        return this.size == 0 ? assign(data, off, len) : appendBytes2(data, off, off + len);
    }

    /**
     * Unlike appendBytes, this always appends, even when the builder is empty.
     */
    ByteArrayBuilder appendText2(String str) throws ApiException {
        return appendBytes2(ByteUtil.getBytes(str, this.charset));
    }

    ByteArrayBuilder appendBytes2(byte[] data) {
        return appendBytes2(data, 0, data.length);
    }

    /**
     * The third argument is an exclusive end, not a length: count = end - off, so off 2 and end 5
     * copy 3 bytes. Null data is ignored and leaves the builder unchanged.
     */
    ByteArrayBuilder appendBytes2(byte[] data, int off, int len) {
        if (data != null) {
            int count = len - off;
            ensureCapacity(count);
            System.arraycopy(data, off, this.buffer, this.size, count);
            this.size += count;
        }
        return this;
    }

    ByteArrayBuilder setEncoding(String str) {
        return setCharset(str);
    }

    /**
     * Appends the text in the charset set, or in UTF-8 when none is set.
     */
    ByteArrayBuilder append(String str) {
        return appendBytes2(this.charset == null ? ByteUtil.toBytes(str) : ByteUtil.getBytes(str, this.charset));
    }

    ByteArrayBuilder appendChar(char c) {
        return append(String.valueOf(c));
    }

    ByteArrayBuilder append(byte[] data) {
        return appendBytes2(data);
    }

    ByteArrayBuilder put(byte[] data) {
        return appendBytes2(data);
    }

    ByteArrayBuilder writeBytes(byte[] data) {
        return appendBytes2(data);
    }

    /**
     * Appends the bytes of data from off up to (not including) end.
     */
    ByteArrayBuilder append(byte[] data, int off, int end) {
        return appendBytes2(data, off, end);
    }

    /**
     * Appends len bytes of data from off.
     */
    ByteArrayBuilder write(byte[] data, int off, int len) {
        return appendBytes2(data, off, off + len);
    }

    ByteArrayBuilder append(byte b) {
        return appendByte(b);
    }

    ByteArrayBuilder writeByte(byte b) {
        return appendByte(b);
    }

    /**
     * Appends the low byte of the value.
     */
    ByteArrayBuilder append(int b) {
        return appendByte((byte) b);
    }

    ByteArrayBuilder remove(int start, int end) {
        return deleteRange(start, end);
    }

    void clear() {
        reset();
    }

    ByteArrayBuilder appendInt(int i) {
        return appendBytes2(ByteUtil.toBytes(i));
    }

    ByteArrayBuilder appendByte(byte b) {
        ensureCapacity(1);
        byte[] bArr = this.buffer;
        int i = this.size;
        this.size = i + 1;
        bArr[i] = b;
        return this;
    }

    /**
     * Shifts the tail left over the removed range, and silently ignores an invalid range (negative
     * start, start not below end, or end past size). For example, with size 10, deleteRange(2, 5)
     * moves bytes 5..9 to 2..6 and leaves size 7.
     */
    ByteArrayBuilder deleteRange(int start, int end) {
        if (0 <= start && start < end && end <= this.size) {
            System.arraycopy(this.buffer, end, this.buffer, start, this.size - end);
            this.size -= end - start;
        }
        return this;
    }

    ByteArrayBuilder deleteFrom(int start) {
        return deleteRange(start, this.size);
    }

    // Grows the buffer by a quarter beyond the required size.
    private void ensureCapacity(int required) {
        // Example: size 250 and required 10 give newCap 260, which exceeds 256, so a 325-byte
        // array is allocated and only the live bytes are copied. An allocation failure is rethrown
        // as an ApiException.
        int newCap = this.size + required;
        if (this.buffer.length < newCap) {
            try {
                byte[] newBuf = new byte[newCap + (newCap / 4)];
                System.arraycopy(this.buffer, 0, newBuf, 0, this.size);
                this.buffer = newBuf;
            } catch (OutOfMemoryError e) {
                throw new ApiException("Java heap space out of memory.");
            }
        }
    }

    /**
     * An empty b always matches, here and in endsWith.
     */
    static boolean startsWith(byte[] a, byte[] b) {
        if (a.length < b.length) {
            return false;
        }
        for (int i = 0; i < b.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    static boolean endsWith(byte[] a, byte[] b) {
        if (a.length < b.length) {
            return false;
        }
        for (int i = 1; i <= b.length; i++) {
            if (a[a.length - i] != b[b.length - i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only start positions below toIndex - pattern.length + 1 are tried, so a match never runs
     * past toIndex; toIndex 10 with a 3-byte pattern tries starts up to 7. An empty pattern, or
     * one longer than the range, returns -1.
     */
    static int indexOf(byte[] source, byte[] pattern, int fromIndex, int toIndex) {
        int max = (toIndex - pattern.length) + 1;
        if (pattern.length != 0 && max >= 0) {
            byte b = pattern[0];
            for (int i = fromIndex; i < max; i++) {
                if (source[i] == b) {
                    int j = 1;
                    while (true) {
                        if (j >= pattern.length) {
                            return i;
                        }
                        if (source[i + j] != pattern[j]) {
                            break;
                        }
                        j++;
                    }
                }
            }
            return -1;
        }
        return -1;
    }

    static int indexOf(byte[] source, byte[] pattern) {
        return indexOf(source, pattern, 0, source.length);
    }

    int indexOf(byte[] pattern, int fromIndex) {
        return indexOf(this.buffer, pattern, fromIndex, this.size);
    }

    int indexOf(byte[] pattern) {
        return indexOf(this.buffer, pattern, 0, this.size);
    }

    // Searches backwards from fromIndex (last byte of the match) down to, but not including, endIndex.
    static int lastIndexOf(byte[] source, byte[] pattern, int fromIndex, int endIndex) {
        // i is the latest start at which the pattern still ends by fromIndex; fromIndex 9 with a
        // 3-byte pattern starts at 7 and steps down, stopping above endIndex, so passing -1 lets
        // index 0 be tried.
        int i = fromIndex - (pattern.length - 1);
        if (i < 0) {
            return -1;
        }
        byte b = pattern[0];
        for (int i2 = i; i2 > endIndex; i2--) {
            if (source[i2] == b) {
                int j = 1;
                while (true) {
                    if (j >= pattern.length) {
                        return i2;
                    }
                    if (source[i2 + j] != pattern[j]) {
                        break;
                    }
                    j++;
                }
            }
        }
        return -1;
    }

    static int lastIndexOf(byte[] source, byte[] pattern) {
        return lastIndexOf(source, pattern, source.length - 1, -1);
    }

    int lastIndexOf(byte[] pattern) {
        return lastIndexOf(this.buffer, pattern, this.size - 1, -1);
    }

    byte byteAt(int index) {
        return this.buffer[index];
    }

    /**
     * Returns a new array of exactly size bytes; later changes to the builder do not affect it.
     */
    byte[] toBytes() {
        byte[] result = new byte[this.size];
        System.arraycopy(this.buffer, 0, result, 0, this.size);
        return result;
    }

    /**
     * end is exclusive, so the result has end - start bytes.
     */
    byte[] subBytes(int start, int end) {
        byte[] result = new byte[end - start];
        System.arraycopy(this.buffer, start, result, 0, end - start);
        return result;
    }

    byte[] subBytesFrom(int start) {
        return subBytes(start, this.size);
    }

    int size() {
        return this.size;
    }

    int length() {
        return size();
    }

    byte[] toByteArray() {
        return toBytes();
    }

    byte[] getBytes() {
        return toBytes();
    }

    byte[] toArray() {
        return toBytes();
    }

    byte[] copyRange(int start, int end) {
        return subBytes(start, end);
    }

    /**
     * The text in the charset set, or in UTF-8 when none is set.
     */
    String getString() {
        return this.charset == null ? ByteUtil.decode(this.buffer, 0, this.size) : decode();
    }

    /**
     * Returns the internal array itself, which can be longer than size; writes to it change the
     * builder, and a later growth or assign may replace it.
     */
    byte[] getBuffer() {
        return this.buffer;
    }

    /**
     * Null on either side gives false, even when both are null.
     */
    static boolean contentEquals(byte[] a, byte[] b) {
        if (a == null || b == null || a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    static boolean regionEquals(byte[] a, int toffset, byte[] b, int ooffset, int len) { return regionMatches(a, toffset, b, ooffset, len); }

    /**
     * Negative offsets are clamped to 0, and a region that would run past either array gives false
     * instead of an exception.
     */
    static boolean regionMatches(byte[] a, int toffset, byte[] b, int ooffset, int len) {
        if (a == null || b == null) {
            return false;
        }
        if (toffset < 0) {
            toffset = 0;
        }
        if (ooffset < 0) {
            ooffset = 0;
        }
        if (a.length - toffset < len || b.length - ooffset < len) {
            return false;
        }
        for (int i = 0; i < len; i++) {
            if (a[toffset + i] != b[ooffset + i]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        // Uses ByteUtil.toRawString on the live bytes, unlike getString, which decodes them.
        return ByteUtil.toRawString(this.buffer, 0, this.size);
    }

    public String decode() throws ApiException {
        return ByteUtil.decode(this.buffer, 0, this.size, this.charset);
    }
}

/*
 * Holds one file entry's name, times, size, prefix, suffix and hidden/read-only flags, plus an
 * 8-byte digit field that the constructor fills from a 3-byte template through TarEntry.writeMode.
 */
package GardeZa;

class DateFields {
    public String name;
    public long accessTime;
    public long createdTime;
    public long fileSize;
    public long modifiedTime;
    public byte[] timestampDigits;
    public String prefix = "";
    public String suffix = "";
    public boolean hidden = false;
    public boolean readOnly = false;

    public DateFields() {
        this.timestampDigits = new byte[8];
        byte[] bArr = new byte[3];
        bArr[0] = 54;
        bArr[1] = 52;
        bArr[2] = 52;
        setTemplate(bArr);
    }

    void setTemplate(byte[] bArr) {
        TarEntry.writeMode(bArr, this.timestampDigits);
    }

    // Sets the lowest bit of each non-zero octal digit at positions 4 to 6.
    void normalizeDigits() {
        // Only digits above zero change, each to the next odd value: '4' becomes '5', while '5'
        // and '0' stay as they are.
        if (this.timestampDigits[4] - 48 > 0) {
            this.timestampDigits[4] = (byte) (48 + ((this.timestampDigits[4] - 48) | 1));
        }
        if (this.timestampDigits[5] - 48 > 0) {
            this.timestampDigits[5] = (byte) (48 + ((this.timestampDigits[5] - 48) | 1));
        }
        if (this.timestampDigits[6] - 48 > 0) {
            this.timestampDigits[6] = (byte) (48 + ((this.timestampDigits[6] - 48) | 1));
        }
    }
}

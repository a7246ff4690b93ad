/*
 * Holds one typed value inside a PgpPacket. The valueType code is set together with the tag or
 * subpacket. Every getter and setter first checks that code, then reads the packet's bytes or
 * appends encoded bytes. Setters encode into a temporary TextBuffer3, append its bytes and then
 * call clearState(). toString prints the packet text, an indented line and the value formatted by
 * its type.
 */
package LanneTro;

/**
 * A record holding one typed value: a string, a time, a key id, bytes,
 * a boolean or a time in seconds.
 */
public class ValueField extends PgpPacket {
    /**
     * The codes are 1 string, 2 time, 3 key id, 4 bytes, 5 bool and 6 seconds. The constructor's 0
     * matches no accessor, so every getter and setter throws until a type is set.
     */
    private int valueType;
    private TextBuffer3 buffer = new TextBuffer3();
    /**
     * The number of tab characters toString writes before the value line; the constructor sets it
     * to 1.
     */
    protected int indent;

    public ValueField() {
        valueType = 0;
        indent = 1;
    }

    public void setTagAndValueType(int tag, int valueType) {
        setTag(tag);
        this.valueType = valueType;
    }

    public void setSubpacketAndValueType(int tag, int valueType, boolean critical) {
        setSubpacket(tag, critical);
        this.valueType = valueType;
    }

    public String getStringValue() {
        checkType(1);
        // The shared buffer is reset on each call, so repeated reads do not pile up earlier text.
        buffer.reset();
        PgpUtil.appendBytes(buffer, getBytes(), 0, getLength());
        return buffer.getText();
    }

    public void setStringValue(String value) {
        TextBuffer3 relatedBuffer = new TextBuffer3();
        checkType(1);
        PgpUtil.writeString(relatedBuffer, value);
        append(relatedBuffer.getBytes(), relatedBuffer.getLength());
        clearState();
    }

    public long getTimeValue() {
        checkType(2);
        resetOffset();
        // If no bytes remain after resetOffset, the result is PgpUtil.now(), not a decoding error.
        return hasRemaining() ? readTime() : PgpUtil.now();
    }

    public void setTimeValue(long time) {
        TextBuffer3 relatedBuffer = new TextBuffer3();
        checkType(2);
        writeTime(relatedBuffer, time);
        append(relatedBuffer.getBytes(), relatedBuffer.getLength());
        clearState();
    }

    public int getSecondsValue() {
        checkType(6);
        resetOffset();
        // Reads exactly 4 bytes from the start as an unsigned value returned in an int.
        return readUnsigned(4);
    }

    public void setSecondsValue(int value) {
        TextBuffer3 relatedBuffer = new TextBuffer3();
        checkType(6);
        writeUnsigned(relatedBuffer, value, 4);
        append(relatedBuffer.getBytes(), relatedBuffer.getLength());
        clearState();
    }

    public byte[] getKeyId() {
        checkType(3);
        return getBytes();
    }

    /**
     * i is the number of bytes taken from the array, not an offset.
     */
    public void setKeyId(byte[] bytes, int i) {
        checkType(3);
        append(bytes, i);
        clearState();
    }

    public byte[] getBytesValue() {
        checkType(4);
        return getBytes();
    }

    public int getBytesLength() {
        checkType(4);
        return getLength();
    }

    public void setBytesValue(byte[] bytes, int i) {
        checkType(4);
        append(bytes, i);
        clearState();
    }

    public boolean getBoolValue() {
        checkType(5);
        // An empty value reads as false. Otherwise the first byte is compared as a signed Java
        // byte, so 0x01 reads true, while 0x00 and bytes 0x80 to 0xFF read false.
        return getLength() < 1 ? false : (getBytes()[0] > 0);
    }

    public void setBoolValue(boolean b) {
        TextBuffer3 relatedBuffer = new TextBuffer3();
        // The byte is built before checkType, but a type mismatch throws before anything is
        // appended.
        relatedBuffer.append(b ? (byte) 1 : (byte) 0);
        checkType(5);
        append(relatedBuffer.getBytes(), 1);
        clearState();
    }

    /**
     * Any mismatch with the stored valueType throws PgpException 111.
     */
    private void checkType(int t) throws PgpException {
        if (t != valueType)
            throw new PgpException(111, "The value type is not match.");
    }

    @Override
    public String toString() {
        // The return value is discarded; the method returns textBuffer's contents after the lines
        // below have appended to it.
        super.toString();
        textBuffer.append("\r\n");
        // Writes indent tabs, one for the default indent of 1 and none for 0, since i-- > 0 tests
        // before decrementing.
        for (int i = indent; i-- > 0; ) {
            textBuffer.append('\t');
        }

        switch (valueType) {
            case 1:
                textBuffer.append("String: ");
                textBuffer.append(getStringValue());
                break;
            case 2:
                textBuffer.append("Time: ");
                PgpUtil.formatTime(getTimeValue(), "dd-MMM-yyyy HH:mm:ss", textBuffer);
                break;
            case 3:
                textBuffer.append("KeyId: ");
                // The key id is printed as hex for a fixed length of 8 bytes, whatever getKeyId
                // returns.
                PgpUtil.appendHex(getKeyId(), 8, textBuffer);
                break;
            case 4:
                textBuffer.append("Bytes: ");
                PgpUtil.appendHex(getBytesValue(), getBytesLength(), textBuffer);
                break;
            case 5:
                textBuffer.append("Bool: ");
                textBuffer.append(getBoolValue() ? "True" : "False");
                break;
            case 6:
                textBuffer.append("Time(seconds): ");
                textBuffer.append(getSecondsValue());
                break;
            // A valueType of 0 or any other unlisted code prints this marker instead of throwing.
            default:
                textBuffer.append("Unknown value type!!!");
        }

        return textBuffer.getText();
    }
}

package GardeZa;

/**
 * A subpacket value shown after three tabs (mode 3), whose text form adds each of its bytes after the base text.
 */
class DecodingInputStream extends EventQueueBase {
    public DecodingInputStream() {
        // Arguments to the base initializer, kept as given.
        init(22, 4, false);
        mode = 3;
    }

    @Override
    public String toString() {
        // The base call's return value is discarded; the call is kept for filling the shared text
        // builder, which is then appended to.
        super.toString();

        byte[] bytes = getBytes();
        // Loops to getLength, not the array length, so only the used bytes are printed. This
        // assumes getLength never exceeds the array length.
        for (int i = 0; i < getLength(); i++) {
            text.append(", ");
            text.append(ByteUtils.toHex(bytes[i] & 0xff, 2, true));
        }

        return text.getText();
    }
}

package GardeZa;

/**
 * A data value of kind 3 whose text form adds each of its bytes after the base text.
 */
class DecodingInputStream extends DataValue2 {
    public DecodingInputStream() {
        // Arguments to the base initializer, kept as given.
        init(22, 4, false);
        kind = 3;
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
            text.append(KeyringUtils.formatByte(bytes[i]));
        }

        return text.build();
    }
}

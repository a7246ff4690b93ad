package LanneTro;

/**
 * The type Binary value.
 */
class BinaryValue extends ValueField {

    /**
     * Instantiates a new Binary value.
     */
    public BinaryValue() {
        setSubpacketAndValueType(11, 4, false);
        indent = 3;
    }

    @Override
    public String toString() {
        // The base toString appears to fill textBuffer; its return value is unused and this method
        // appends the byte list to it.
        super.toString();
        byte[] buffer = this.getBytes();
        // Only getLength bytes are printed, so the buffer may be longer than the value.
        for (int index = 0; index < this.getLength(); index++) {
            textBuffer.append(", ");
            textBuffer.append(PgpUtil.byteToString(buffer[index]));
        }
        return (textBuffer.getText());
    }
}

package LanneTro;

/**
 * Subpacket of type 5 holding a level and an amount.
 */
class EdCurve extends PgpPacket {
    
    /** The level. */
    private int level;
    
    /** The amount. */
    private int amount;
    
    /**
     * Constructs a new Ed curve instance.
     */
    public EdCurve() {
        // Subpacket type 5 holds two one-byte unsigned fields: the level, then the amount.
        setSubpacket(5, false);
        level = 0;
        amount = 0;
    }
    
    /**
     * Gets the level.
     *
     * @return the level.
     */
    public int getLevel() {
        // Values are parsed on first read, so the getters return decoded body data rather than the
        // zeros set in the constructor.
        parse();
        return level;
    }
    
    /**
     * Gets the amount.
     *
     * @return the amount.
     */
    public int getAmount() {
        parse();
        return amount;
    }
    
    @Override
    protected void encodeBody(TextBuffer3 buffer) throws EncodingException {
        writeUnsigned(buffer, level, 1);
        writeUnsigned(buffer, amount, 1);
    }
    
    @Override
    protected void parseBody() throws EncodingException {
        level = readUnsigned(1);
        amount = readUnsigned(1);
    }
    
    @Override
    public String toString() {
        // The base call fills textBuffer with the common header; these lines add the two fields to
        // it.
        super.toString();
        textBuffer.append("\r\n\t\t\tLevel: ");
        textBuffer.append(getLevel());
        textBuffer.append("\r\n\t\t\tAmount: ");
        textBuffer.append(getAmount());
        return textBuffer.getText();
    }
}

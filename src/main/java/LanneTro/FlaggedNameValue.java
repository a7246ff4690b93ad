/*
 * Holds a packet body made of a 4-byte flags word and a name/value string pair; encodeBody writes
 * it and parseBody reads it back in the same layout. Each getter calls the inherited parse()
 * before returning a field, and toString appends the three fields to the text the superclass
 * builds.
 */
package LanneTro;

class FlaggedNameValue extends PgpPacket
{
    public FlaggedNameValue()
    {
        super();
        setSubpacket(20, false);
        flags = 0;
    }

    public int getFlags()
    {
        parse();
        return flags;
    }

    public String getName()
    {
        parse();
        return name.getString();
    }

    public String getValue()
    {
        parse();
        return value.getString();
    }

    @Override
    protected void encodeBody(TextBuffer3 buf) throws EncodingException
    {
        // Both strings go into scratch buffers first so that their byte lengths can be written
        // ahead of the bytes. The layout is flags (4 bytes), name length (2), value length (2),
        // then the name bytes and the value bytes.
        TextBuffer3 nameBuffer = new TextBuffer3();
        TextBuffer3 valueBuffer = new TextBuffer3();

        writeString(nameBuffer, name.getString());
        writeString(valueBuffer, value.getString());

        writeUnsigned(buf, flags, 4);
        writeUnsigned(buf, nameBuffer.length(), 2);
        writeUnsigned(buf, valueBuffer.length(), 2);

        buf.append(nameBuffer.getBytes(), nameBuffer.length());
        buf.append(valueBuffer.getBytes(), valueBuffer.length());
    }

    @Override
    protected void parseBody() throws EncodingException
    {
        flags = readUnsigned(4);
        int nameLen = readUnsigned(2);
        int valueLen = readUnsigned(2);

        // Each buffer is cleared before it is refilled, so parsing a second time does not append
        // to the old text.
        name.clear();
        writeBytes(name, nameLen);
        value.clear();
        writeBytes(value, valueLen);
    }

    @Override
    public String toString()
    {
        super.toString();

        textBuffer.append("\r\n\t\t\t" + "Flags: ");
        textBuffer.append(getFlags());
        textBuffer.append("\r\n\t\t\t" + "Name: ");
        textBuffer.append(getName());
        textBuffer.append("\r\n\t\t\t" + "Value: ");
        textBuffer.append(getValue());
        return textBuffer.getString();
    }

    private int flags;
    private TextBuffer3 name = new TextBuffer3();
    private TextBuffer3 value = new TextBuffer3();

}

package LanneTro;

/**
 * Literal data packet, tag 11 (RFC 4880, 5.9): a format byte ('b' binary, 't' text, 'u' UTF-8),
 * the length and bytes of a file name, a four-byte date, then the data itself. Read from a record
 * stream, the packet keeps the header and the data stays in the stream, read piece by piece; in
 * output stream mode the data is written to the output as it comes.
 */
class WksRecord extends CipherStreamBase
{
    private int format;
    private TextBuffer3 fileName = new TextBuffer3();
    private long date;
    private TextBuffer3 data = new TextBuffer3();

    public WksRecord()
    {
        setTag(11);
        format = 'b';
        date = PgpUtil.now();
    }

    @Override
    public int getVersion()
    {
        return 1;
    }

    /**
     * The header bytes that follow the format byte and the file name length: the file name and
     * the date, from the first two bytes of the body.
     */
    public int getPayloadLength(byte[] header)
    {
        return (header[1] & 0xFF) + 4;
    }

    /** The literal data is passed on as it is read. */
    @Override
    protected void processInput() throws PgpException
    {
        blockPos = 0;
        blockLen = 0;
        int n = readInput(block, BLOCK_SIZE);
        if (n > 0)
            blockLen = n;
    }

    @Override
    protected void processBuffer() throws PgpException
    {
        writeOutput(block, blockLen);
        blockLen = 0;
    }

    @Override
    protected void finish() throws PgpException
    {
        if (blockLen > 0)
            processBuffer();
    }

    @Override
    protected void encodeBody(TextBuffer3 out) throws PgpException
    {
        writeUnsigned(out, format, 1);
        writeUnsigned(out, fileName.length(), 1);
        out.append(fileName.getBytes(), fileName.length());
        writeTime(out, date);
        // In output stream mode the data follows in the stream.
        if (!isOutputStreamMode())
            out.append(data.getBytes(), data.length());
    }

    @Override
    protected void parseBody() throws PgpException
    {
        format = readUnsigned(1);
        int nameLength = readUnsigned(1);
        fileName.clear();
        copyBytes(fileName, nameLength);
        date = readTime();
        data.clear();
        copyBytes(data, -1);
    }
}

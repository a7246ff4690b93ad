/*
 * Collects bytes in its own ByteBuilder and passes them to a RowDataWriter, either ending a record
 * at a running offset or sending them as a batch after the header.
 */
package GardeZa;

class CounterWriter {
    RowDataWriter writer;
    ValueSource header;
    int offset;
    ByteBuilder buffer;

    public CounterWriter(RowDataWriter writer, ValueSource header, int offset) {
        this.offset = offset;
        this.header = header;
        this.writer = writer;
        this.buffer = new ByteBuilder();
    }

    public void writeBody(ClientSession stage) throws CodecException {
        writer.writeEnd(stage, buffer, (short)0xc1, offset);
    }

    /**
     * Moves only that offset, which the next writeBody passes on.
     */
    public void codeToByte(int length) {
        this.offset += length;
    }

    public void writeFooter(ClientSession stage) throws CodecException {
        writer.writeBatch(stage, header, buffer, true);
    }
}

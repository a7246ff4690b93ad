/*
 * Holds row and column bounds, a page size and a total count, carried as the payload of a binary
 * block of type 4. Each field not equal to -1 is written as a short tag from 1 to 6 followed by
 * its int value. parse reads the same tag and value pairs back.
 */
package LanneTro;

class PageOptions extends BinaryBlock {
    /**
     * -1 means unset. Unset fields are left out of toBytes, and a field absent from parsed data
     * keeps -1.
     */
    private int firstRow = -1;
    private int lastRow = -1;
    private int firstColumn = -1;
    private int lastColumn = -1;
    private int pageSize = -1;
    private int totalCount = -1;

    public int getFirstRow() {
        return this.firstRow;
    }

    public int getLastRow() {
        return this.lastRow;
    }

    public int getFirstColumn() {
        return this.firstColumn;
    }

    public int getLastColumn() {
        return this.lastColumn;
    }

    public int getPageSize() {
        return this.pageSize;
    }

    public int getTotalCount() {
        return this.totalCount;
    }

    public void setFirstColumn(int startColumnValue) {
        this.firstColumn = startColumnValue;
    }

    public void setLastColumn(int i) {
        this.lastColumn = i;
    }

    /**
     * Tests bit 0 of the inherited flags; setFlag sets that bit and keeps the others.
     */
    public boolean isFlagSet() {
        return (getFlags() & 1) == 1;
    }

    public void setFlag() {
        int flags = getFlags();
        setFlags(flags | 1);
    }

    @Override
    public byte[] toBytes() {
        PacketBuffer writer = new PacketBuffer();
        // Fields go out in tag order; for example, firstRow 10 and pageSize 50 give tag 1 then 10,
        // followed by tag 5 then 50.
        if (this.firstRow != -1) {
            writer.writeShortValue(1);
            writer.writeInt(this.firstRow);
        }
        if (this.lastRow != -1) {
            writer.writeShortValue(2);
            writer.writeInt(this.lastRow);
        }
        if (this.firstColumn != -1) {
            writer.writeShortValue(3);
            writer.writeInt(this.firstColumn);
        }
        if (this.lastColumn != -1) {
            writer.writeShortValue(4);
            writer.writeInt(this.lastColumn);
        }
        if (this.pageSize != -1) {
            writer.writeShortValue(5);
            writer.writeInt(this.pageSize);
        }
        if (this.totalCount != -1) {
            writer.writeShortValue(6);
            writer.writeInt(this.totalCount);
        }
        // Type and payload are set first, because super.toBytes builds the final bytes from them.
        setType(4);
        setPayload(writer.toByteArray());
        return super.toBytes();
    }

    @Override
    public void parse(byte[] data) {
        super.parse(data);
        PacketBuffer reader = new PacketBuffer(getPayload());
        // Reads until the payload runs out. An unknown tag still has its int read, so the next tag
        // stays aligned.
        while (reader.getRemaining() > 0) {
            switch (reader.readShort()) {
                case 1:
                    this.firstRow = reader.readInt();
                    break;
                case 2:
                    this.lastRow = reader.readInt();
                    break;
                case 3:
                    this.firstColumn = reader.readInt();
                    break;
                case 4:
                    this.lastColumn = reader.readInt();
                    break;
                case 5:
                    this.pageSize = reader.readInt();
                    break;
                case 6:
                    this.totalCount = reader.readInt();
                    break;
                default:
                    reader.readInt();
                    break;
            }
        }
    }
}

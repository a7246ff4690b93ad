/*
 * Extends a packet header with six optional integer fields carried in its data payload as records
 * made of a 16-bit tag (1 to 6) and a 32-bit value. serialize writes only fields that differ from
 * -1, sets major version 4, stores the records as the data and lets the base class produce the
 * bytes. parse runs the base parse first, then reads records until the payload is used up. The
 * flagged marker lives in bit 0 of the minor version, not in the payload.
 */
package GardeZa;

class ExtendedAttributes extends PacketHeader {

    public int getId() {
        return m_id;
    }

    public int getType() {
        return m_type;
    }

    public int getOffset() {
        return m_offset;
    }

    public int getLength() {
        return m_length;
    }

    public int getFlags2() {
        return m_flags2;
    }

    public int getChecksum() {
        return m_checksum;
    }

    public void setOffset(int offset) {
        m_offset = offset;
    }

    public void setLength(int length) {
        m_length = length;
    }

    public boolean isFlagged() {
        // Tests bit 0 only: minor version 3 counts as flagged, 2 does not.
        return ((getMinorVersion() & FLAGGED) == FLAGGED);
    }

    public void setFlagged() {
        setMinorVersion(getMinorVersion() | FLAGGED);
    }

    @Override
    public byte[] serialize() {
        PacketBuffer buf = new PacketBuffer();
        // Each field is written as a 16-bit tag followed by a 32-bit value
        if (m_id != -1) {
            // -1 is the absent marker, so a field whose real value is -1 is not written and reads
            // back as -1 after parsing.
            buf.writeUInt16(1);
            buf.writeInt32(m_id);
        }
        if (m_type != -1) {
            buf.writeUInt16(2);
            buf.writeInt32(m_type);
        }
        if (m_offset != -1) {
            buf.writeUInt16(3);
            buf.writeInt32(m_offset);
        }
        if (m_length != -1) {
            buf.writeUInt16(4);
            buf.writeInt32(m_length);
        }
        if (m_flags2 != -1) {
            buf.writeUInt16(5);
            buf.writeInt32(m_flags2);
        }
        if (m_checksum != -1) {
            buf.writeUInt16(6);
            buf.writeInt32(m_checksum);
        }
        // Version and data are set before the base serialize so the header it emits carries both.
        setMajorVersion(VERSION_4);
        setData(buf.toArray());
        return super.serialize();
    }

    @Override
    public void parse(byte[] data) {
        // The base parse must run first so that getData returns this packet's payload.
        super.parse(data);
        PacketBuffer buf = new PacketBuffer(getData());
        while (buf.remaining() > 0) {
            int field = buf.readShort();
            switch (field) {
                case 1:
                    m_id = buf.readInt32();
                    break;
                case 2:
                    m_type = buf.readInt32();
                    break;
                case 3:
                    m_offset = buf.readInt32();
                    break;
                case 4:
                    m_length = buf.readInt32();
                    break;
                case 5:
                    m_flags2 = buf.readInt32();
                    break;
                case 6:
                    m_checksum = buf.readInt32();
                    break;
                default:
                    // An unknown tag still consumes its 32-bit value so the next tag is read in
                    // step; tag 9, for example, skips four bytes.
                    buf.readInt32();
                    break;
            }
        }
    }
    private int m_id = -1;
    private int m_type = -1;
    private int m_offset = -1;
    private int m_length = -1;
    private int m_flags2 = -1;
    private int m_checksum = -1;
    private static final int VERSION_4 = 4;
    private static final int FLAGGED = 1;
}

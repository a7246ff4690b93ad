/*
 * Consumes a gzip member header field by field. onData treats each delivery as the field requested
 * by the last expect call, uses state to tell which field it is, and then requests the next one.
 * The fixed part is taken as 3 bytes, then the flag byte, then 6 bytes. The optional extra field,
 * name, comment and header CRC follow in that order, each only when its flag bit is set. expect(0)
 * marks the header as finished.
 */
package GardeZa;

// Walks the optional fields of a gzip member header as selected by its flag byte.
class HeaderStateMachine extends ByteStateMachine
{
    public HeaderStateMachine()
    {
        expect(3);
        // Same value as STATE_START, so the first delivery is the three leading fixed bytes before
        // the flag byte.
        state = 100;
    }

    @Override
    public void onData(byte[] data, int offset, int length)
    {
        switch(state)
        {
            case STATE_START:
                state = STATE_FLAGS;
                expect(1);
                break;

            case STATE_FLAGS:
                // The bits tested below are 4 (extra field), 8 (name), 16 (comment) and 2 (header
                // CRC); bit 1 is not examined.
                flags = data[offset];
                state = STATE_AFTER_FLAGS;
                // In the gzip layout these 6 bytes are the 4-byte modification time, the extra
                // flags and the OS byte.
                expect(6);
                break;

            case STATE_AFTER_FLAGS:
                // Flags are checked in the order the fields appear, and the first set flag picks
                // the next state. For example, flags 0x18 go to STATE_NAME, and after the name's
                // zero byte they go to STATE_COMMENT.
                if((flags & 4) != 0)
                {
                    state = STATE_EXTRA_LENGTH;
                    expect(2);
                    break;
                }
                if((flags & 8) != 0)
                {
                    state = STATE_NAME;
                    expect(1);
                    break;
                }
                if((flags & 16) != 0)
                {
                    state = STATE_COMMENT;
                    expect(1);
                    break;
                }
                if((flags & 2) != 0)
                {
                    state = STATE_HEADER_CRC;
                    expect(2);
                    break;
                }
                // No optional field is present, so the header ends right after the fixed part.
                expect(0);
                break;

            case STATE_EXTRA_LENGTH:
                // Little-endian 16-bit length: bytes 0x10 then 0x01 give 16 + 256 = 272 bytes of
                // extra data.
                int extraLength = (data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8);
                // A zero length has no data to wait for, so the name, comment and CRC checks run
                // immediately.
                if(extraLength > 0)
                {
                    state = STATE_EXTRA_DATA;
                    expect(extraLength);
                    break;
                }
                if((flags & 8) != 0)
                {
                    state = STATE_NAME;
                    expect(1);
                    break;
                }
                if((flags & 16) != 0)
                {
                    state = STATE_COMMENT;
                    expect(1);
                    break;
                }
                if((flags & 2) != 0)
                {
                    state = STATE_HEADER_CRC;
                    expect(2);
                    break;
                }
                expect(0);
                break;

            case STATE_EXTRA_DATA:
                expect(0);
                if((flags & 8) != 0)
                {
                    state = STATE_NAME;
                    expect(1);
                    break;
                }
                if((flags & 16) != 0)
                {
                    state = STATE_COMMENT;
                    expect(1);
                    break;
                }
                if((flags & 2) != 0)
                {
                    state = STATE_HEADER_CRC;
                    expect(2);
                    break;
                }
                expect(0);
                break;

            case STATE_NAME:
                // A non-zero byte leaves both the state and the requested count unchanged, so the
                // name is read one byte at a time until its zero terminator.
                byte nameByte = (byte)(data[offset] & 0xff);
                if(nameByte == 0)
                {
                    // 0x10 is the same comment bit tested as 16 elsewhere.
                    if((flags & 0x10) != 0)
                    {
                        state = STATE_COMMENT;
                        expect(1);
                        break;
                    }
                    if((flags & 2) != 0)
                    {
                        state = STATE_HEADER_CRC;
                        expect(2);
                        break;
                    }
                    expect(0);
                }
                break;

            case STATE_COMMENT:
                // The comment is read byte by byte in the same way, ending at its zero terminator.
                byte commentByte = (byte)(data[offset] & 0xff);
                if(commentByte == 0)
                {
                    if((flags & 2) != 0)
                    {
                        state = STATE_HEADER_CRC;
                        expect(2);
                        break;
                    }
                    expect(0);
                }
                break;

            case STATE_HEADER_CRC:
                // The two CRC bytes are the last header field, so reading them finishes the
                // header.
                expect(0);
                break;
        }
    }

    /**
     * Holds the flag byte sign-extended to int; every bit tested is below 0x80, so the sign never
     * affects a test.
     */
    int flags;
    static final int STATE_START = 100;
    static final int STATE_FLAGS = 110;
    static final int STATE_AFTER_FLAGS = 120;
    static final int STATE_EXTRA_LENGTH = 130;
    static final int STATE_EXTRA_DATA = 131;
    static final int STATE_NAME = 140;
    static final int STATE_COMMENT = 150;
    static final int STATE_HEADER_CRC = 160;
    int state;
}

package GardeZa;

/**
 * A token of a TDS token stream; tokenType is the byte that introduces it (0xFD for DONE, 0x79
 * for RETURNSTATUS, and so on).
 */
public abstract class ByteTagBase {
    public final byte tokenType;

    protected ByteTagBase(byte tokenType) {
        this.tokenType = tokenType;
    }
}

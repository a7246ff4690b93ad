/*
 * Plain holder of session and record fields as public mutable values, with no behaviour and no
 * defaults beyond Java's.
 */
package GardeZa;

public class SessionState2 {
    public SessionEntry session;
    public short version;
    public byte type;
    public byte[] masterSecret;
    public byte flags;
    public byte[] keyBlock;
    public VariantHeader header;
    public short requestType;
    public byte[] data;
    public byte isolationLevel;
    public byte[] name;
}

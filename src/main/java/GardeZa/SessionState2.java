package GardeZa;

/**
 * Plain holder of session fields with no checks. Callers fill and read it directly.
 */
public class SessionState2 {
    public SessionHandle session;
    public short version;
    public byte type;
    public byte[] masterSecret;
    public byte flags;
    public byte[] keyBlock;
}

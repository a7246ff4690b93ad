package LanneTro;

public abstract class ConnectionBase {

    protected int length;
    protected Entry[] entries;

    public int getLength() {
        return this.length;
    }

    /**
     * Checks the value against the entries before storing it.
     */
    public void setLength(int value) throws CryptoException5 {
        if (!DigestUtil2.isValid(this.entries, value))
            DigestUtil2.reportInvalid(this.entries);

        this.length = value;
    }
}

/*
 * Base class holding a length that setLength accepts only when CryptoUtils.isValidKeySize approves
 * it against entries; otherwise CryptoUtils.throwInvalidKeySize is called before the assignment.
 */
package LanneTro;

public abstract class ConnectionBase {

    protected int length;
    protected Entry[] entries;
    /** The connection info a subclass is built with; may be null. */
    protected ConnectionInfo3 info;

    protected ConnectionBase() {
    }

    protected ConnectionBase(ConnectionInfo3 info) {
        this.info = info;
    }

    public int getLength() {
        return this.length;
    }

    public void setLength(int value) throws ProcessingException {
        if (!CryptoUtils.isValidKeySize(this.entries, value))
            CryptoUtils.throwInvalidKeySize(this.entries);

        this.length = value;
    }
}

/*
 * Declares a decoder that is fed byte chunks. init takes initial data, decode and decodeBlock
 * process byte ranges and may throw ErrorUtil, and finish, setFinal, reset and onError end or
 * restart decoding. Each default method only forwards to one of these; for example, onDataReceived
 * calls decode, so an implementer needs only the abstract methods.
 */
package GardeZa;

public interface ChunkSink2  
{
    public abstract void init(byte data[]);

    public abstract int decode(byte data[], int offset, int length) throws ErrorUtil;

    public abstract void decodeBlock(byte data[], int offset, int length, int start, int end) throws ErrorUtil;

    public abstract void onError(ErrorUtil error);

    public abstract void finish();

    public abstract void setFinal(boolean isFinal);

    public abstract void reset();

    default void onDataSent(byte data[]) { init(data); }

    default int onDataReceived(byte data[], int offset, int length) throws ErrorUtil { return decode(data, offset, length); }

    default void sendData(byte data[], int offset, int length, int start, int end) throws ErrorUtil { decodeBlock(data, offset, length, start, end); }

    default void pumpIncoming() { finish(); }

    default void onConnectionClosed(boolean isFinal) { setFinal(isFinal); }

    default void onHandshakeDone() { reset(); }
}

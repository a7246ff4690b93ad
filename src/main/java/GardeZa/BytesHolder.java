package GardeZa;

/**
 * Lets a hash or cipher state be saved and restored as bytes.
 */
public interface BytesHolder extends CipherInstance {
    // / <summary>
    // / Returns a byte array representing the internal state of
    // / hash or cryptography provider
    // / </summary>
    // / 
    // / <returns>
    // /  Byte array representing current algorithm state
    // / </returns>
    // / 
    byte[] getBytes();

    // / <summary>
    // / Initializes the internal state of the instance from a byte array
    // / </summary>
    // / 
    // / <param name="buffer">
    // /  Byte array which holds internal state information used to
    // /  initialize the class instance
    // / </param>
    // / 
    void setBytes(byte[] buffer);

    default byte[] getTag() { return getBytes(); }

    default void setTag(byte[] buffer) { setBytes(buffer); }
}

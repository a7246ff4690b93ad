package LanneTro;

/**
 * The BER codec as the key, certificate and TLS encoders name it.
 */
public class OutputBuffer extends BerCodec {

    OutputBuffer() {
	super();
    }

    OutputBuffer(byte[] data) {
	super(data);
    }

    /**
     * Writes bytes that are already encoded.
     */
    void writeSub(byte[] encoded) throws PacketException {
	writeRaw(encoded);
    }
}

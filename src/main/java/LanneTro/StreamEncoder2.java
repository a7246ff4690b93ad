/*
 * Encoding and decoding are delegated to a NullCipher. Once decoded is set, decode returns the
 * offset untouched; otherwise it copies the delegate's decoded flag afterwards.
 */
package LanneTro;

class StreamEncoder2 extends Asn1Type {
    NullCipher encoder = new NullCipher();

    @Override
    public void encode(BerCodec buffer) throws DriverException {
        encoder.encode(buffer);
    }

    @Override
    public int decode(byte[] data, int offset) throws DriverException {
        if(decoded)
            return offset;
        int o = encoder.decode(data, offset);
        decoded = encoder.decoded;
        return o;
    }
}

/*
 * Decodes a DER SEQUENCE of an algorithm identifier and a bit string of key bits, then builds the
 * key object that matches the algorithm OID. RSA and DSA keys are parsed by their own decoders,
 * while elliptic-curve and Edwards-curve keys are kept as raw bytes. encode writes only the
 * algorithm and the key bits, never publicKey. A nonzero unused-bits byte or an unknown algorithm
 * raises CodedException2 with code 225.
 */
package GardeZa;

class PublicKeyInfo extends ByteFilter2
{
    IndefiniteLengthDecoder algorithm = new IndefiniteLengthDecoder();
    ByteArrayPayload keyBits = new ByteArrayPayload();
    /**
     * Remains null until decodeContent gets past both completeness checks and recognizes the
     * algorithm.
     */
    ByteFilter2 publicKey = null;

    public PublicKeyInfo() {
        tag = 0x30;
    }

    @Override
    public void encode(ByteWriter3 out) throws CodedException2 {
        ByteWriter3 content = new ByteWriter3();
        algorithm.encodeTo(content);
        keyBits.encodeTo(content);
        content.setTagOverride(tag);
        out.writeElement(content.buildEncoding());
    }

    @Override
    protected int decodeContent(byte[] in, int offset)
    {
        int position = algorithm.decodeFrom(in, offset);
        // Each part returns early while incomplete, so publicKey is only built once both parts are
        // fully decoded.
        if (!algorithm.complete) { return position; }

        // Decode public key bits.
        position = keyBits.decodeFrom(in, position);
        if (!keyBits.complete) { return position; }
        byte[] keyBuffer = keyBits.content;

        // First byte of the key contains information about unused bits.
        // Drop that byte from the buffer and decode public key using provided data.
        if (keyBuffer[0] != 0) {
            throw new CodedException2(225,
                                   "Unrecognized public key format.");
        }

        // For a bit string of 271 content bytes, this holds the 270 bytes that follow the leading
        // zero.
        byte[] publicKeyBytes = new byte[keyBuffer.length - 1];
        System.arraycopy(keyBuffer, 1, publicKeyBytes, 0, publicKeyBytes.length);

        if (algorithm.tagDecoder.oid.equals("1.2.840.113549.1.1.1"))
        {
            // RSA public key.
            publicKey = new PairEncoder();
            publicKey.decodeFrom(publicKeyBytes, 0);
        }
        else if (algorithm.tagDecoder.oid.equals("1.2.840.10040.4.1"))
        {
            // DSA public key.
            publicKey = new DerFieldB();
            publicKey.decodeFrom(publicKeyBytes, 0);
        }
        else if (algorithm.tagDecoder.oid.equals("1.2.840.10045.2.1"))
        {
            // Elliptic curve public key.
            publicKey = new ByteArrayPayload(publicKeyBytes);
        }
        else if (algorithm.tagDecoder.oid.equals("1.3.101.112") || algorithm.tagDecoder.oid.equals("1.3.101.113"))
        {
            // Edwards-curve public key.
            publicKey = new ByteArrayPayload(publicKeyBytes);
        }
        else {
            throw new CodedException2(225,
                                   "Unrecognized public key format.");
        }

        // Skips any trailing end-of-contents octets after the key bits.
        return skipEoc(in, position);
    }
}

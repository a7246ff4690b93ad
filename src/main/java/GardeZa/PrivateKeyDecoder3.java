/*
 * Reads DSA parameters and key values from a packet buffer in a fixed order, then loads keys under
 * the given name.
 */
package GardeZa;

import java.math.BigInteger;

class PrivateKeyDecoder3 extends DsaKeyBase3 {
    public PrivateKeyDecoder3(byte[] data, String name) {
        PacketBuffer2 dec = new PacketBuffer2(data);
        try {
            // Two leading integers are read and discarded.
            dec.readInt();
            dec.readInt();
            prime = new BigInteger(1, dec.readBits());
            generator = new BigInteger(1, dec.readBits());
            subprime = new BigInteger(1, dec.readBits());
            publicValue = new BigInteger(1, dec.readBits());
            privateValue = new BigInteger(1, dec.readBits());
        } catch (Exception ex) {
            // Any decoding failure becomes code 280 with a wrong-password message.
            throw new CodedException2(280, "Error decoding key: password was incorrect.");
        }
        loadKeys(name);
    }
}

/*
 * Reads an RSA modulus and public exponent from a DER blob and then calls buildKeys. The integers
 * may come as a bare sequence, or wrapped in an algorithm identifier and a bit string.
 */
package LanneTro;

import java.math.BigInteger;

class RsaPrivateKey2
        extends RsaKeyData2 {
    public RsaPrivateKey2(byte[] keyBlob, String providerName) {
        FieldWriter b = new FieldWriter(keyBlob);

        byte[] keyFormatId = null;
        try {

            b.truncateToElement();

            keyFormatId = b.readValue();
        } catch (Exception ex) {
            throw new ServiceException(280, "Error decoding key: password was incorrect.");
        }

        // Bit 0x10 marks the SEQUENCE tag of an algorithm identifier. Its OID and NULL are read
        // and discarded, and the next value is taken.
        if ((b.getLastTag() & 0x10) == 16) {
            FieldWriter b2 = new FieldWriter(keyFormatId);
            b2.readOidString();
            b2.readNull();

            keyFormatId = b.readValue();
        }

        if ((b.getLastTag() & 3) == 3) {
            // The first content byte of a bit string is its unused-bits count, so the key sequence
            // is re-read from the bytes after it.
            byte unusedBits = keyFormatId[0];
            b = new FieldWriter(StringUtil4.copyRange(keyFormatId, 1, keyFormatId.length - 1));

            b.truncateToElement();
            keyFormatId = b.readValue();
        }
        if ((b.getLastTag() & 2) == 2) {
            try {
                // Sign 1 reads the bytes as unsigned, so a leading 0x80 byte still gives a
                // positive modulus.
                this.modulus = new BigInteger(1, keyFormatId);

                this.publicExponent = new BigInteger(1, b.readValue());
            } catch (Exception ex) {
                throw new ServiceException(280, "Error decoding key: password was incorrect.");
            }
        } else {
            throw new ServiceException(280, "Unknown ASN.1 format for RSA key.");
        }

        buildKeys(providerName);
    }
}

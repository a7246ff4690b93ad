/*
 * Reads an RSA private key from BER bytes. The key may be bare, or wrapped with an algorithm
 * identifier and an octet string. It stores the modulus, both exponents, both primes, both prime
 * exponents and the coefficient, then calls buildKeys with the password.
 */
package GardeZa;

import java.math.BigInteger;

class RsaPrivateKey extends RsaKeyHolder {
    public RsaPrivateKey(byte[] encoded, String password) {
        BerCodec reader = new BerCodec(encoded);
        try {
            // The leading version integer is read and discarded; a failure here is reported as
            // error 280.
            reader.trimToLength();
            reader.readInteger();
        } catch (Exception e) {
            throw new ApiException(280, "Error decoding key: password was incorrect.");
        }

        byte[] content = reader.readContents();
        // PKCS#8 wrapper: algorithm identifier followed by the wrapped key octets
        if ((reader.getTag() & 0x10) == 0x10) {
            BerCodec seq = new BerCodec(content);
            seq.readOid();
            seq.readNull();
            content = reader.readContents();
            // When the wrapped content carries the octet-string bit, it is parsed as its own
            // structure, and its version integer is skipped the same way as the outer one.
            if ((reader.getTag() & 0x04) == 0x04) {
                reader = new BerCodec(content);
                reader.trimToLength();
                reader.readInteger();
                content = reader.readContents();
            }
        }

        // Whichever path was taken, the current element must carry the integer bit before the
        // eight values are read in order.
        if ((reader.getTag() & 0x02) != 0x02)
            throw new ApiException(280, "Unknown ASN.1 format for RSA key.");
        try {
            modulus = new BigInteger(1, content);
            publicExponent = new BigInteger(1, reader.readContents());
            privateExponent = new BigInteger(1, reader.readContents());
            prime1 = new BigInteger(1, reader.readContents());
            prime2 = new BigInteger(1, reader.readContents());
            exponent1 = new BigInteger(1, reader.readContents());
            exponent2 = new BigInteger(1, reader.readContents());
            coefficient = new BigInteger(1, reader.readContents());
        } catch (Exception e) {
            throw new ApiException(280, "Error decoding key: password was incorrect.");
        }

        buildKeys(password);
    }
}

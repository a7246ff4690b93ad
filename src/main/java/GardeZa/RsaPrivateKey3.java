/*
 * Decodes a BER-encoded RSA private key, either a bare sequence of integers or one wrapped in an
 * algorithm identifier and an octet string, into the inherited modulus, exponents, primes and
 * coefficient, then builds the keys for the given cipher algorithm id.
 */
package GardeZa;

import java.math.BigInteger;

class RsaPrivateKey3 extends RsaKeyData
{
    public RsaPrivateKey3(byte[] buff, String cipherAlgId)
    {
        BerBuffer b = new BerBuffer(buff);

        try
        {
            b.trimToValue();
            // The leading integer is read and discarded; if even this fails the input is reported
            // as a wrong password.
            b.readInt();
        }
        catch (Exception ex)
        {
            throw new ErrorUtil(280, "Error decoding key: password was incorrect.");
        }

        byte[] value = b.readContentBytes();

        // A sequence in the second position marks the wrapped form: its OID and NULL are skipped,
        // and an octet string that follows is reopened as its own buffer whose version integer is
        // likewise skipped.
        if ((b.getTagByte() & 0x10) == 0x10)
        {
            BerBuffer algorithm = new BerBuffer(value);

            algorithm.readOidString();
            algorithm.readNull();
            value = b.readContentBytes();

            if ((b.getTagByte() & 0x04) == 0x04)
            {
                b = new BerBuffer(value);
                b.trimToValue();
                b.readInt();
                value = b.readContentBytes();
            }
        }

        if ((b.getTagByte() & 0x02) != 0x02)
        {
            throw new ErrorUtil(280,"Unknown ASN.1 format for RSA key.");
        }

        try
        {
            // Integers are read unsigned in the order of the PKCS #1 RSAPrivateKey sequence;
            // reordering these lines would put values into the wrong fields.
            modulus = new BigInteger(1, value);
            publicExponent = new BigInteger(1, b.readContentBytes());
            privateExponent = new BigInteger(1, b.readContentBytes());
            prime1 = new BigInteger(1, b.readContentBytes());
            prime2 = new BigInteger(1, b.readContentBytes());
            exponent1 = new BigInteger(1, b.readContentBytes());
            exponent2 = new BigInteger(1, b.readContentBytes());
            coefficient = new BigInteger(1, b.readContentBytes());
        }
        catch (Exception ex)
        {
            throw new ErrorUtil(280, "Error decoding key: password was incorrect.");
        }

        buildKeys(cipherAlgId);
    }
}

/*
 * Reads a BER-encoded DSA private key into the inherited p, q, g, y and x values, and only then
 * stores the password. Any failure inside the try, including the format checks, is rethrown as
 * DriverException 280 reporting an incorrect password.
 */
package LanneTro;

import java.math.BigInteger;

/**
 * Decodes an ASN.1 encoded DSA private key.
 */
 
class DsaKeyDecoder4 extends DsaKeyPair
{
    /**
     * Constructs from the encoded key bytes and the key's password.
     */
    DsaKeyDecoder4(byte[] keyBytes, String password)
    {
        try
        {
            BerCodec codec = new BerCodec(keyBytes);
            // temp is the same reader as codec until codec is reassigned, so without the 0x10
            // branch the reads of p, q and g also advance temp.
            BerCodec temp = codec;
            try
            {
                codec.trimToContent();
                codec.readInt(); // version
            }
            catch (Exception e)
            {
                // we weren't able to read the int -> probably incorrect password
                throw new DriverException(280, "Error decoding key: password was incorrect.");
            }
               
            byte[] encodedKeys = codec.readBytes();
            if ((codec.getTagByte() & 0x10) == 0x10)
            {
                // Looks like we have an algorithm OID
                codec = new BerCodec(encodedKeys);
                codec.readOidString(); // algorithm
                encodedKeys = codec.readBytes();
                codec = new BerCodec(encodedKeys);
                encodedKeys = codec.readBytes();
            }

            // Tags are tested by single bits, not by full equality.
            if ((codec.getTagByte() & 2) != 2)
            {
                throw new DriverException(280, "Unknown ASN.1 format for DSA key.");   
            }

            // Signum 1 reads each array as an unsigned magnitude, so a set high bit never gives a
            // negative value.
            p = new BigInteger(1, encodedKeys);
            q = new BigInteger(1, codec.readBytes());
            g = new BigInteger(1, codec.readBytes());

            encodedKeys = temp.readBytes();
            // A value wrapped in a bit-4 tag is unwrapped once before the integer check.
            if ((temp.getTagByte() & 4) == 4)
            {
                temp = new BerCodec(encodedKeys);
                encodedKeys = temp.readBytes();
            }

            if ((temp.getTagByte() & 2) != 2)
            {
                throw new DriverException(280, "Unknown ASN.1 format for DSA key.");   
            }

            // When another element follows, this integer is y and the next one is x; otherwise the
            // lone integer is x and y is not set here.
            if (temp.hasMore())
            {
                y = new BigInteger(1, encodedKeys);
                encodedKeys = temp.readBytes();
                if ((temp.getTagByte() & 2) != 2)
                {
                    throw new DriverException(280, "Unknown ASN.1 format for DSA key.");   
                }
            }
            x = new BigInteger(1, encodedKeys);
        }
        catch (Exception e)
        {
           throw new DriverException(280, "Error decoding key: password was incorrect.");
        }
        
        setPassword(password);
    }
}

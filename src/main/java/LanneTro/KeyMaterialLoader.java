/*
 * Reads four unsigned big integers from the buffer in order (prime, subprime, generator, public
 * key) and then builds the keys with the password; any failure while reading is reported as SSH
 * error 280.
 */
package LanneTro;

import java.math.BigInteger;

class KeyMaterialLoader extends DsaKey
{
    public KeyMaterialLoader(ByteBuffer2 buf, String keyPassword)
    {
        try
        {
            prime = new BigInteger(1, buf.readBytes());
            subprime = new BigInteger(1, buf.readBytes());
            generator = new BigInteger(1, buf.readBytes());
            publicKey = new BigInteger(1, buf.readBytes());
        }
        catch (Exception ex)
        {
            throw new SshException(280, "Error decoding key: password was incorrect.");
        }
        this.buildKeys(keyPassword);
    }
}

package LanneTro;

import java.math.BigInteger;

/**
 * A password encoded private key.
 */
class PasswordEncodedKey extends RsaKeyData2
{


    /**
     * Creates a new key from the specified encoded key buffer and password.
     * @param encodedKey the buffer containing the encoded key.
     * @param password the password used to encrypt the key.
     */
    public PasswordEncodedKey(SshBuffer encodedKey, String password)
    {
        try
        {
            // The exponent is read before the modulus; both are treated as unsigned, so a leading
            // high bit never makes them negative.
            publicExponent = new BigInteger(1, encodedKey.readBytes());
            modulus = new BigInteger(1, encodedKey.readBytes());
        }
        catch (Exception re)
        {
            // Any read failure is reported as a wrong password.
            throw new ServiceException(280,
                                       "Error decoding key: password was incorrect.");
        }

        buildKeys(password);
    }


}

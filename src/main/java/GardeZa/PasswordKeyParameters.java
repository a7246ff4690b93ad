/*
 * Reads RSA public and private components from two length-prefixed buffers, then builds the keys
 * with the password.
 */
package GardeZa;

import java.math.BigInteger;

class PasswordKeyParameters extends RsaKeyData
{
    public PasswordKeyParameters(AbstractByteBuffer params, AbstractByteBuffer privParam, String pswd)
    {
        try
        {
            // Each field is read as an unsigned magnitude, so a leading high bit does not make the
            // value negative.
            modulus = new BigInteger(1, params.readLengthPrefixedBytes());
            publicExponent = new BigInteger(1, params.readLengthPrefixedBytes());

            prime1 = new BigInteger(1, privParam.readLengthPrefixedBytes());
            prime2 = new BigInteger(1, privParam.readLengthPrefixedBytes());
            coefficient = new BigInteger(1, privParam.readLengthPrefixedBytes());
            privateExponent = new BigInteger(1, privParam.readLengthPrefixedBytes());
        }
        catch (Exception ex)
        {
            // Any read failure is reported as a wrong password, with error 280.
            throw new ErrorUtil(280, "Error decoding key: password was incorrect.");
        }

        buildKeys(pswd);
    }

}

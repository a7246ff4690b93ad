package LanneTro;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Holds one MD5 digest and a pre-hashed key, so every sign call reuses the same digest instance.
 */
class JdkMd5Hmac extends HmacBase2 {
    MessageDigest digest;
    byte[] key;

    JdkMd5Hmac(byte[] key) throws ServiceException
    {
        try
        {
            digest = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException ex)
        {
            throw new ServiceException(ex);
        }
        // The key is passed through hashKey once here, so sign never rehashes it.
        this.key = hashKey(digest,key);
    }

    public byte[] sign(byte[] toBeSigned)
    {
        return computeMac(digest,key,toBeSigned);
    }

}

/*
 * Builds an MD5 digest and, from the salt, an initial state once at construction; each digest call
 * hands both, with the subject, to computeHash. A missing MD5 provider surfaces as
 * DriverException.
 */
package LanneTro;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class Md5Hasher extends SaltedHash
{
    byte[] initialState;
    MessageDigest md5;

    Md5Hasher(byte[] salt) throws DriverException
    {
        try
        {
            md5 = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException impossible)
        {
            throw new DriverException(impossible);
        }
        initialState = computeState(md5,salt);
    }

    public byte[] digest(byte[] subject)
    {
        return computeHash(md5,initialState,subject);
    }

}

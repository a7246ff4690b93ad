/*
 * Adds a key field that holds a copy of whatever setKey receives.
 */
package GardeZa;

abstract class KeyedCipher extends HashAlgorithm
{
    protected byte[] key = new byte[0];

    public void setKey(byte[] newKey) throws ConfigException
    {
        // Cloning keeps the stored key independent of the caller's array; a null newKey throws
        // NullPointerException.
        key = newKey.clone();

    }
}

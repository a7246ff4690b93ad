/*
 * Declares a buffer subtype whose lookup returns encrypted key parts, given a create flag.
 */
package GardeZa;

public abstract class AbstractLookup extends AbstractBuffer
{
    public abstract EncryptedKeyParts lookup(boolean create) throws ConfigException;
}

package LanneTro;

import java.math.BigInteger;

/**
 * Specialized version of <code>DsaKeyData3</code> which is used to initialize keys with secured key data.
 */
class PasswordKeyDecoder extends DsaKeyData3
{
    /**
     * Constructs a new instance of <code>PasswordKeyDecoder</code>, initializing with public and private
     * key data from the specified buffers.
     * @param publicBuffer a buffer containing the public key data.
     * @param privateBuffer a buffer containing the private (secured) key data.
     * @param password the password used to unlock the private key.
     */
    public PasswordKeyDecoder(PacketBuffer2 publicBuffer, PacketBuffer2 privateBuffer, String password)
    {
        try
        {
            this.prime = new BigInteger(1, publicBuffer.readBlob());
            this.subprime = new BigInteger(1, publicBuffer.readBlob());
            this.generator = new BigInteger(1, publicBuffer.readBlob());
            this.publicValue = new BigInteger(1, publicBuffer.readBlob());
            this.privateValue = new BigInteger(1, privateBuffer.readBlob());
        }
        catch (Exception ex)
        {
            // An exception here indicates a problem unpacking the key.
            // Most commonly, this is the result of an incorrect password.
            throw new EncodingException(280, "Error decoding key: password was incorrect.");
        }

        this.initKeys(password);
    }
}

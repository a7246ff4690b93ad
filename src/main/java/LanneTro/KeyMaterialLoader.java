package LanneTro;

import java.math.BigInteger;

class KeyMaterialLoader extends KeyMaterialBase
{
    public KeyMaterialLoader(ByteBuffer2 buf, String keyPassword)
    {
        try
        {
            modulus = new BigInteger(1, buf.readBytes());
            publicExponent = new BigInteger(1, buf.readBytes());
            privateExponent = new BigInteger(1, buf.readBytes());
            coefficient = new BigInteger(1, buf.readBytes());
        }
        catch (Exception ex)
        {
            throw new SshException(280, "Error decoding key: password was incorrect.");
        }
        this.setKeyPassword(keyPassword);
    }
}

package LanneTro;

import java.math.BigInteger;

class EncryptedKeyParser4 extends DsaKeyBase
{
    public EncryptedKeyParser4(byte keyBlob[], String s)
    {
        PacketBuffer3 reader = new PacketBuffer3(keyBlob);
        try
        {
            reader.readInt();
            reader.readInt();
            super.prime = new BigInteger(1, reader.readBitmap());
            super.generator = new BigInteger(1, reader.readBitmap());
            super.subprimeQ = new BigInteger(1, reader.readBitmap());
            super.publicValue = new BigInteger(1, reader.readBitmap());
            super.privateValue = new BigInteger(1, reader.readBitmap());
        }
        catch(Exception exception)
        {
            throw new ConfigException(280, "Error decoding key: password was incorrect.");
        }
        buildKeys(s);
    }
}

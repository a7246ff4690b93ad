package LanneTro;

import java.security.KeyFactory;

class EdDsaKey extends AsymmetricKey {
    protected EdCurveParameterSpec curveParams;

    public EdDsaKey()
    {
    	curveParams = null;
    }

    public EdDsaKey(int type, byte[] pub, byte[] p, String ciphername, String providerName)
    {
    	curveParams = null;
        initKey(type, pub, p, ciphername, providerName);
    }

    @Override
    public int getKeySize()
    {
        if(publicKey != null)
            return ((EdPublicKey)publicKey).length();
        if(privateKey != null)
            return ((EncodedKey)privateKey).getKeyLength();
        else
            return 0;
    }

    public void initKey(int type, byte[] pkContent, byte[] p, String ciphername, String providerName)
    {
        // At least one of the public or private data must be given.
        if(p == null && pkContent == null)
            throw new PgpException("EdDsa key data contained no public or private values.");
        keyType = 4;
        curveParams = new EdCurveParameterSpec(type);
        try
        {
            // A named provider goes through the JCA KeyFactory; otherwise the built-in key classes
            // are used.
            if(!ByteUtils.isEmpty(providerName))
            {
                KeyFactory kf = getKeyFactory("EdDSA", providerName);
                if(pkContent != null)
                    publicKey = kf.generatePublic(new PublicKeySpec(pkContent, curveParams));
                if(p != null)
                    privateKey = kf.generatePrivate(new KeyMaterialSpec2(p, curveParams));
            } else
            {
                if(pkContent != null)
                    publicKey = new EdPublicKey(pkContent, curveParams);
                if(p != null)
                    privateKey = new EncodedKey(p, pkContent, ciphername, curveParams);
            }
        }
        catch(Exception e)
        {
            throw new PgpException(280, "Could not validate EdDSA key data.");
        }
    }
}

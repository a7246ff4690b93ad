/*
 * Reads encoded private-key data protected by a password. It parses the outer element and version,
 * takes the curve from explicit parameters or from a curve identifier, and passes the key content
 * to decodeKey.
 */
package LanneTro;

class PasswordKeyLoader extends EcPrivateKey4
{
    public PasswordKeyLoader(byte[] pkcs8data, String password)
    {
        AsnCodec codec = new AsnCodec(pkcs8data);
        try
        {
            codec.trimToElement();
            codec.readInt();
        }
        catch (Exception e)
        {
            // Any failure while reading the outer element or version is reported as error 280 for
            // an incorrect password.
            throw new PgpException(280, "Error decoding key: password was incorrect.");
        }
        byte[] privateKey = codec.readContent();
        if ((codec.getTag() & 0x10) == 0x10)
        {
            AsnCodec innerCodec = new AsnCodec(privateKey);
            innerCodec.readOidString();
            Object publicKeyFieldTag = null;
            String curveId;
            // Bit 0x10 on the next byte selects parameters that are given inline and parsed into
            // curveSpec; otherwise an identifier string names the curve.
            if ((innerCodec.peekByte() & 0x10) == 0x10)
            {
                curveSpec = parseParameters(innerCodec.readContent());
                curveId = EcEngine.curveOid(curveId(curveSpec));
            }
            else
            {
                curveId = innerCodec.readOidString();
                curveSpec = lookupCurveSpec(curveId);
            }
            decodeKey(codec.readContent(), password, curveId);
        }
    }
}

package LanneTro;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

/**
 * Certificate helpers for KeyCertificate; the key conversions are those of CertUtil.
 */
class CertUtils
{
    /**
     * Exports the key pair of the certificate as XML (RSAKeyValue or DSAKeyValue).
     *
     * @param cert        the certificate whose keys are exported
     * @param includePriv true to write the private parts as well
     * @return the XML text, or "" for other key types
     */
    public static String exportKeyXml(KeyCertificate cert, boolean includePriv)
    {
	if (cert == null)
	    return "";

	return keyToXml(cert.getKeyType(), cert.hasPrivateKey() ? cert.getPrivateKey() : null, cert.getPublicKey(), includePriv);
    }

    /**
     * Exports the key pair of the certificate as XML (RSAKeyValue or DSAKeyValue).
     */
    public static String exportKeyXml(KeyCertificate2 cert, boolean includePriv)
    {
	if (cert == null)
	    return "";

	return keyToXml(cert.getKeyType(), cert.hasPrivateKey() ? cert.getPrivateKey() : null, cert.getPublicKey(), includePriv);
    }

    /**
     * Key type 1 is RSA and 2 is DSA; other types give "".
     */
    private static String keyToXml(int keyType, PrivateKey priv, PublicKey pub, boolean includePriv)
    {
	if (keyType == 1)
	{
	    RsaKey3 k = (RsaKey3) CertUtil.toRsaKeyHolder((RSAPrivateKey) priv, (RSAPublicKey) pub);
	    if (k == null)
		return "";

	    return CertUtil.rsaToXml(k, includePriv);
	}
	else if (keyType == 2)
	{
	    DsaKey3 k = (DsaKey3) CertUtil.toDsaKeyHolder((DSAPrivateKey) priv, (DSAPublicKey) pub);
	    if (k == null)
		return "";

	    return CertUtil.dsaToXml(k, includePriv);
	}

	return "";
    }

    /**
     * The EC key of the certificate: the curve in length, the private value in keyA (when the
     * certificate has its private key) and the public point in keyB (x) and keyC (y), each padded
     * to the field length of the curve.
     */
    public static KeyBundle2 getKeyInfo(KeyCertificate cert)
    {
	ECPrivateKey ecPriv = cert.hasPrivateKey() ? (ECPrivateKey) cert.getPrivateKey() : null;
	ECPublicKey ecPub = (ECPublicKey) cert.getPublicKey();

	KeyBundle2 k = new KeyBundle2();
	ECParameterSpec params = null;
	int curve = -1;

	if (ecPriv != null)
	{
	    params = ecPriv.getParams();
	    curve = EcKeyBase.curveId(params);
	    k.keyA = EcEngine.padTo(ecPriv.getS().toByteArray(), EcEngine.fieldLength(curve));
	}

	if (ecPub != null)
	{
	    params = ecPub.getParams();
	    if (curve == -1)
		curve = EcKeyBase.curveId(params);

	    ECPoint pt = ecPub.getW();
	    k.keyB = EcEngine.padTo(pt.getAffineX().toByteArray(), EcEngine.fieldLength(curve));
	    k.keyC = EcEngine.padTo(pt.getAffineY().toByteArray(), EcEngine.fieldLength(curve));
	}

	if (params != null && curve == -1)
	    throw new PgpException(280, "Error decoding key: unsupported EC curve.");

	k.length = curve;
	return k;
    }

    public static KeyBundle2 extractEcKey(KeyCertificate cert) { return getKeyInfo(cert); }

    /**
     * Reads a certificate signing request, as CertUtil.parseCsr does (a file name or the request
     * text, with its signature checked), and gives a new certificate holding the request's public
     * key, serial number, signature algorithm, subject and extensions. When extract has room, its
     * first element receives the text form of the request.
     */
    public static KeyCertificate parseCsr(String csr, String[] extract)
    {
	CertificateRecord request = CertUtil.parseCsr(csr, extract);

	KeyCertificate cert = new KeyCertificate(ByteUtils.asBytes(request.getPublicKeyEncodedRaw()));
	cert.setNew(true);

	SessionConfig2 info = cert.getCertificate();
	CertificateInfo2 entry = request.getEntry();
	info.setSerialNumber(entry.getSerialNumber());
	info.setSignatureAlgorithm(entry.getSignatureAlgorithm());
	info.setSubject(entry.getSubject());
	info.setExtensions(entry.getExtensions());
	return cert;
    }
}

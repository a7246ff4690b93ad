package GardeZa;

import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

/**
 * Key conversions of a KeyContainer, as KeyUtil and BaseFunction2 do them for a CertificateWrapper:
 * the public key counts only when the store gives its text, the private key only when the store
 * holds one.
 */
class KeyCertUtil
{
	/**
	 * The RSAKeyValue or DSAKeyValue XML of the key; the private parts are written only when
	 * includePrivate is set. Other key types give "".
	 */
	public static String encodeKeyXml(KeyContainer key, boolean includePrivate)
	{
		if (key == null)
			return "";

		if (key.getKeyType() == 1)
		{
			RSAPrivateKey priv = (RSAPrivateKey)key.getPrivateKey();
			RSAPublicKey pub = (RSAPublicKey)key.getPublicKey();
			if (key.getPublicKeyFormatted().length() <= 0)
				pub = null;
			if (!key.hasPrivateKey())
				priv = null;
			Object k = KeyUtil.toRsaKeyBean(priv, pub);
			if (k == null)
				return "";
			return KeyUtil.rsaToXml((EncryptedKeyParts)k, includePrivate);
		}
		else if (key.getKeyType() == 2)
		{
			DSAPrivateKey priv = (DSAPrivateKey)key.getPrivateKey();
			DSAPublicKey pub = (DSAPublicKey)key.getPublicKey();
			if (key.getPublicKeyFormatted().length() <= 0)
				pub = null;
			if (!key.hasPrivateKey())
				priv = null;
			Object k = KeyUtil.toDsaKeyBean(priv, pub);
			if (k == null)
				return "";
			return KeyUtil.dsaToXml((DsaParams)k, includePrivate);
		}
		return "";
	}

	/**
	 * The EC key parameters of the key, built as BaseFunction2.toEcKeyData builds them.
	 */
	public static Object toEcKey(KeyContainer key)
	{
		ECPrivateKey privKey = (ECPrivateKey)key.getPrivateKey();
		ECPublicKey pubKey = (ECPublicKey)key.getPublicKey();
		if (key.getPublicKeyFormatted().length() <= 0)
			pubKey = null;
		if (!key.hasPrivateKey())
			privKey = null;
		return BaseFunction2.toEcKeyData(privKey, pubKey);
	}
}

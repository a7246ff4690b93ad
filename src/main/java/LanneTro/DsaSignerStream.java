package LanneTro;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

/**
 * Verifies a DSA signature over data with the public key of a certificate. The signature is the
 * plain r and s values one after the other, as XML signatures write it. Hash codes are those of
 * AlgorithmUriMapper.digestNameToId: 0 SHA1, 1 SHA224, 2 SHA256.
 */
class DsaSignerStream
{
	private CertificateInfo3 certificate = null;
	private byte[] data = new byte[0];
	private byte[] signature = new byte[0];
	private int hashAlgorithm = 0;

	public DsaSignerStream(Object parent, Object config)
	{
	}

	public void setHashAlgorithm(int value)
	{
		this.hashAlgorithm = value;
	}

	/** The certificate whose public key verifies. */
	public void setCertificate(CertificateInfo3 value)
	{
		this.certificate = value;
	}

	public void setSignature(byte[] value)
	{
		signature = (value == null) ? new byte[0] : value.clone();
	}

	public void setData(byte[] value)
	{
		data = (value == null) ? new byte[0] : value.clone();
	}

	/** Verifies the signature set with setSignature over the data with the certificate's public key. */
	public boolean verify()
	{
		PublicKey key = (certificate == null) ? null : certificate.getPublicKey();
		if (key == null)
			throw new ConfigException(102, "No public key specified.");
		if (signature.length <= 0)
			throw new ConfigException(124, "HashSignature must be specified.");
		try
		{
			Signature verifier = Signature.getInstance(digestName(hashAlgorithm) + "withDSAinP1363Format");
			verifier.initVerify(key);
			verifier.update(data);
			return verifier.verify(signature);
		}
		catch (SignatureException e)
		{
			// A signature of the wrong form does not verify.
			return false;
		}
		catch (GeneralSecurityException e)
		{
			throw new ConfigException(e, 106, "DSA verification failed: " + ConfigException.messageOf(e));
		}
	}

	private static String digestName(int hash)
	{
		switch (hash)
		{
		case 0: return "SHA1";
		case 1: return "SHA224";
		case 2: return "SHA256";
		}
		throw new ConfigException(106, "Unsupported hash algorithm: " + hash);
	}
}

package GardeZa;

import java.security.PrivateKey;
import java.security.Signature;

/**
 * Signs a message with the RSA private key of a certificate (PKCS #1 v1.5), as JWT RS256 tokens
 * and OAuth 1.0 RSA-SHA1 signatures need. The certificate comes from a store given by type, path,
 * password and subject (setCertificate), or from a PFX key file with its password and alias. The
 * hash ids are those of the other signers: 0 SHA1, 1 SHA224, 2 SHA256, 3 SHA384, 4 SHA512, 5 MD2,
 * 7 MD5; SHA1 unless set.
 */
public class RsaSigner
{
	private int hashAlgorithm = 0;
	private byte[] input = new byte[0];
	private byte[] signature = new byte[0];

	private int storeType = 2;
	private String storePath = "";
	private String storePassword = "";
	private String subject = "*";

	public RsaSigner()
	{
	}

	public void setHashAlgorithm(int hashAlgorithm)
	{
		this.hashAlgorithm = hashAlgorithm;
	}

	/** The hash id (0 SHA1, as OAuth's RSA-SHA1 takes). */
	public void setMode(int mode) { setHashAlgorithm(mode); }

	/** Starts a new signing: the signature of an earlier sign is dropped. */
	public void initialize()
	{
		this.signature = new byte[0];
	}

	/**
	 * The store (by type, path or data, and password) and the subject of the signing certificate.
	 */
	public void setCertificate(int storeType, String storePath, String storePassword, String subject)
	{
		this.storeType = storeType;
		this.storePath = storePath;
		this.storePassword = storePassword;
		this.subject = subject;
	}

	/** A PFX file that holds the key; store type 2. */
	public void setKeyFile(String keyFile)
	{
		this.storeType = 2;
		this.storePath = keyFile;
	}

	public void setKeyPassword(String password)
	{
		this.storePassword = password;
	}

	/** The subject of the certificate whose key signs; "*" takes the first one. */
	public void setKeyAlias(String alias)
	{
		this.subject = alias;
	}

	/** The message to sign, as UTF-8. */
	public void setInputText(String text)
	{
		this.input = StringUtil.toBytes(text);
	}

	public void setInputMessage(String text) { setInputText(text); }

	/** The subject of the signing certificate under the name OAuth's RSA signing sets it by, "*" for the first. */
	public void setDomains(String subject) { setKeyAlias(subject); }

	public void sign()
	{
		CertificateWrapper cert = new CertificateWrapper(storeType, storePath, storePassword, subject);
		PrivateKey key = cert.getPrivateKey();
		if (key == null)
			throw new CodedException2(220, "Unable to sign data: the certificate has no private key.");
		try
		{
			Signature signer = Signature.getInstance(hashName() + "withRSA");
			signer.initSign(key);
			signer.update(input);
			signature = signer.sign();
		}
		catch (Exception ex)
		{
			throw new CodedException2(ex, 220, "Unable to sign data: " + CodedException2.messageOf(ex));
		}
	}

	public byte[] getOutputBytes()
	{
		return signature;
	}

	public byte[] getSignature() { return getOutputBytes(); }

	private String hashName()
	{
		switch (hashAlgorithm)
		{
			case 0: return "SHA1";
			case 1: return "SHA224";
			case 2: return "SHA256";
			case 3: return "SHA384";
			case 4: return "SHA512";
			case 5: return "MD2";
			case 7: return "MD5";
			default:
				throw new CodedException2(220, "Unsupported hash algorithm for RSA signing: " + hashAlgorithm);
		}
	}
}

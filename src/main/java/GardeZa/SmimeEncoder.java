package GardeZa;

import java.io.InputStream;
import java.util.Vector;

/**
 * S/MIME encoder
 */

class SmimeEncoder extends ComponentBase
{
	private boolean detached = false;
	private boolean compressed = false;
	private boolean multipart = true;
	private boolean encrypted = false;
	private boolean keyWrapped = false;
	private boolean checkChain = true;
	private boolean verbose = true;
	private boolean strict = false;
	private boolean signedOnly = false;
	private boolean compressFirst = false;
	private boolean keepFolded = true;
	private boolean binaryMode = true;
	private String digestName = "sha256";
	private String passphrase = "";
	private String recipientId = "";
	private boolean skipValidation = false;
	private String header = "";

	private String cipherOid = "";
	private int keyBits = 0; // key length
	private String digestAlgorithm = "";

	private Vector recipients = new Vector();
	private CertificateWrapper signerCert = null;
	private CertificateWrapper recipientCert = null;
	private MimeContentStream stream = null;
	private ChecksumRecorder cryptoContext = null;

	SmimeEncoder(Object args)
	{
		super(args);
	}
	/**
	 * @param recipients a Vector of recipient certificates
	 */
	public void setRecipients(Vector recipients)
	{
		this.recipients = recipients;
	}

	/**
	 * Set the recipient certificate passed to the signing stream
	 */
	public void setRecipientCert(CertificateWrapper cert)
	{
		this.recipientCert = cert;
	}

	/**
	 * Set the signer certificate passed to the signing stream
	 */
	public void setSignerCert(CertificateWrapper cert)
	{
		this.signerCert = cert;
	}

	/**
	 * Content cipher by name or OID, e.g. AESCBC256
	 */
	public void setCipher(String setCipher)
	{
		// The name is upper-cased before lookup, so "aescbc256" and "AESCBC256" give the same
		// result.
		cipherOid = ByteArrays3.getOid(setCipher.toUpperCase());
		keyBits = 0; // no known key length
		// A bare RC2 OID matches none of the RC2 branches, so it gets the default key length
		// below.
		if (cipherOid.equals("RC2CBC40"))
			keyBits = 40; // for RC2
		else if (cipherOid.equals("RC2CBC64"))
			keyBits = 64; // for RC2
		else if (cipherOid.equals("RC2CBC128"))
			keyBits = 128; // for RC2
		else if (cipherOid.equals("AESCBC128") || cipherOid.equals("2.16.840.1.101.3.4.1.2"))
			keyBits = 128; // for AES
		else if (cipherOid.equals("AESCBC192") || cipherOid.equals("2.16.840.1.101.3.4.1.22"))
			keyBits = 192; // for AES
		else if (cipherOid.equals("AESCBC256") || cipherOid.equals("2.16.840.1.101.3.4.1.42"))
			keyBits = 256; // for AES
		// The name is mapped to its OID after the key length is chosen, so the checks above still
		// see the name.
		cipherOid = AlgorithmOid.lookupOid(cipherOid);
		// default key length for these OIDs
		if ((cipherOid.equals("1.2.840.113549.3.2") || cipherOid.equals("2.16.840.1.101.3.4.1.2")) && keyBits == 0)
			keyBits = 128; // default
	}

	/**
	 * @param wrapAll key wrapping flag passed to the encrypting stream
	 */
	public void setKeyWrapped(boolean wrapAll)
	{
		keyWrapped = wrapAll;
	}

	/**
	 * Digest name passed to the encrypting stream
	 */
	public void setDigestName(String a)
	{
		digestName = a;
	}
	/**
	 * Passphrase passed to the encrypting stream
	 */
	public void setPassphrase(String password)
	{
		passphrase = password;
	}

	/**
	 * Recipient identifier method passed to the encrypting stream
	 */
	public void setRecipientId(String method)
	{
		recipientId = method;
	}

	/**
	 * true if using detached signature
	 */
	public void setDetached(boolean on)
	{
		detached = on;
	}

	/**
	 * true if signed with multipart MIME encoding
	 */
	public void setMultipart(boolean on)
	{
		multipart = on;
	}

	/**
	 * Flag passed to the signing stream
	 */
	public void setCheckChain(boolean on)
	{
		checkChain = on;
	}

	/**
	 * Flag passed to the signing stream
	 */
	public void setVerbose(boolean on)
	{
		verbose = on;
	}

	/**
	 * Flag passed to the signing stream
	 */
	public void setStrict(boolean on)
	{
		strict = on;
	}

	/**
	 * Digest algorithm used when wrap() gets no digest code
	 */
	public void setDigestAlgorithm(String s)
	{
		digestAlgorithm = s;
	}

	/**
	 * MIME headers of the outermost layer built by wrap()
	 */
	public String getHeader()
	{
		return header;
	}

	/**
	 * true if each layer is recorded for debugging
	 */
	public boolean isSigningEnabled()
	{
		return (cryptoContext != null && cryptoContext.isActive());
	}

	/**
	 * Flag passed to the signing stream
	 */
	public void setMimeSafe(boolean on)
	{
		keepFolded = on;
	}

	/**
	 * binary/canonical in sign/encrypt operations
	 */
	public void setBinaryMode(boolean on)
	{
		binaryMode = on;
	}

	/**
	 * Flag passed to the signing stream
	 */
	public void setSkipValidation(boolean on)
	{
		skipValidation = on;
	}

	/**
	 * Wrap the input stream in the requested S/MIME layers
	 * @param wrapper the content stream
	 * @param isEncrypt is true if encrypted message is produced
	 * @param isCompress is true if compressed message is produced
	 * @param isSign is true if signed message is produced
	 */
	public InputStream wrap(InputStream wrapper, boolean isEncrypt, boolean isCompress, boolean isSign, String inputName, boolean isArmored, int digestCode)
	{
	this.encrypted = isEncrypt;
	this.compressed = isCompress;
	this.signedOnly = isSign;
		// A digest code of 0 means that the default digest algorithm is used; an unknown name
		// makes digestCode throw.
		if (isSign && digestCode == 0)
			digestCode = digestCode(digestAlgorithm);
		// debug info
		if (isSigningEnabled())
			wrapper = new DebugInputStream(wrapper, cryptoContext, ".input", inputName);

		// optionally compress content (PKCS7z)
		this.stream = new MimeContentStream(wrapper, inputName, digestCode);
		InputStream base64in = this.stream;
		// When compressFirst is set, the content is compressed before it is signed; otherwise
		// compression wraps the signed output below.
		if (isCompress && compressFirst)
	{
			base64in = new ContentInfoInputStream(base64in, header);
			// Base64 is applied only to the outermost layer, so inner layers stay binary when
			// signing or encryption follows.
			boolean isArmoredStream = (isArmored && !isSign && !isEncrypt);
			header = "Content-Type: application/pkcs7-mime; smime-type=compressed-data; name=\"smime.p7z\"\r\n";
			header += "Content-Disposition: attachment; filename=smime.p7z\r\n";
			header += "Content-Transfer-Encoding: " + (isArmoredStream ? "base64" : "binary") + "\r\n\r\n";
			if (isArmoredStream)
				base64in = new Base64EncodeStream(base64in);
			if (isSigningEnabled())
				base64in = new DebugInputStream(base64in, cryptoContext, ".compress", header);
			this.stream = new MimeContentStream(base64in, header, digestCode);
		}
		// optionally perform X509 signature
		if (isSign)
	{
			// This local name hides the digestName field, which is the one later passed to the
			// encrypting stream.
			String digestName = digestName(digestCode);
			// The signature is armored only when nothing is layered on it afterwards: no
			// encryption, and no compression after signing.
			boolean isArmoredStream = (isArmored && !isEncrypt && (!isCompress || compressFirst));
			if (multipart)
		{
				// The boundary is derived from this object's hash code, so it is the same for
				// every wrap on one instance.
				String boundary = createBoundary();
				base64in = new SmimeSignedStream(this.stream, boundary, detached, checkChain, verbose, strict, digestCode, signerCert, recipientCert, keepFolded, binaryMode, skipValidation);
				header = "MIME-Version: 1.0\r\n";
				header += "Content-Type: multipart/signed; protocol=\"application/pkcs7-signature\"; micalg=" + digestName + "; boundary=\"" + boundary + "\"\r\n\r\n";
			} else
		{
				base64in = new CmsDataStream(this.stream, checkChain, verbose, strict, digestCode, signerCert, recipientCert, keepFolded, binaryMode, skipValidation);
				header = "Mime-Version: 1.0\r\n";
				header += "Content-Type: application/pkcs7-mime; smime-type=signed-data; name=\"smime.p7m\"\r\n";
				if (isArmoredStream)
					header += "Content-Transfer-Encoding: base64\r\n";
				header += "Content-Disposition: attachment; filename=\"smime.p7m\"\r\n\r\n";
				if (isArmoredStream)
					base64in = new Base64EncodeStream(base64in);
			}
			// debug info
			if (isSigningEnabled())
				base64in = new DebugInputStream(base64in, cryptoContext, ".sign", header);
		}
		if (isCompress && !compressFirst)
	{
			// Each layer is handed the header from the previous layer, so it can embed that MIME
			// part.
			base64in = new ContentInfoInputStream(base64in, header);
			boolean isArmoredStream = (isArmored && !isEncrypt);
			header = "Content-Type: application/pkcs7-mime; smime-type=compressed-data; name=\"smime.p7z\"\r\n";
			header += "Content-Disposition: attachment; filename=smime.p7z\r\n";
			header += "Content-Transfer-Encoding: " + (isArmoredStream ? "base64" : "binary") + "\r\n\r\n";
			if (isArmoredStream)
				base64in = new Base64EncodeStream(base64in);
			if (isSigningEnabled())
				base64in = new DebugInputStream(base64in, cryptoContext, ".compress", header);
		}
		// optionally perform X509 encryption
		if (isEncrypt)
	{
			// Each recipient entry is cast to CertificateWrapper; any other type throws
			// ClassCastException.
			byte[][] certs = new byte[recipients.size()][];
			for (int i = 0; i < recipients.size(); i++)
				certs[i] = ((CertificateWrapper) recipients.elementAt(i)).getRawCertificate();
			base64in = new EncryptingInputStream(base64in, header, certs, recipients.size(), cipherOid, keyBits, keyWrapped, binaryMode, digestName, passphrase, recipientId);
			header = "Mime-Version: 1.0\r\n";
			header += "Content-Type: application/pkcs7-mime; smime-type=enveloped-data; name=\"smime.p7m\"\r\n";
			// The enveloped layer is always the outermost layer, so isArmored alone decides
			// whether it is base64.
			if (isArmored)
				header += "Content-Transfer-Encoding: base64\r\n";
			header += "Content-Disposition: attachment; filename=\"smime.p7m\"\r\n\r\n";
			if (isArmored)
				base64in = new Base64EncodeStream(base64in);
			// debug info
			if (isSigningEnabled())
				base64in = new DebugInputStream(base64in, cryptoContext, ".encrypt", header);
		}
		return base64in;
	}

	private static int digestCode(String digest)
	{
		int digestCode;
		// Names are compared without case, OIDs exactly. The codes here must stay in step with
		// digestName below.
		if (digest.toLowerCase().equals("sha1") || digest.equals("1.3.14.3.2.26"))
			digestCode = 1;
		else if (digest.toLowerCase().equals("md5") || digest.equals("1.2.840.113549.2.5"))
			digestCode = 2;
		else if (digest.toLowerCase().equals("sha-256") || digest.equals("2.16.840.1.101.3.4.2.1"))
			digestCode = 4;
		else if (digest.toLowerCase().equals("sha-384") || digest.equals("2.16.840.1.101.3.4.2.2"))
			digestCode = 5;
		else if (digest.toLowerCase().equals("sha-512") || digest.equals("2.16.840.1.101.3.4.2.3"))
			digestCode = 6;
		else if (digest.toLowerCase().equals("sha-224") || digest.equals("2.16.840.1.101.3.4.2.4"))
			digestCode = 3;
		else
			throw new CryptoException4(194, "Unrecognized hash algorithm.");
		return digestCode;
	}
	private static String digestName(int digestCode)
	{
		// An unknown code gives an empty name, which then leaves micalg blank.
		String digestName = "";
		if (digestCode == 1)
			digestName = "sha1";
		else if (digestCode == 2)
			digestName = "md5";
		else if (digestCode == 4)
			digestName = "sha-256";
		else if (digestCode == 5)
			digestName = "sha-384";
		else if (digestCode == 6)
			digestName = "sha-512";
		else if (digestCode == 3)
			digestName = "sha-224";
		return digestName;
	}
	private String createBoundary()
	{
		byte b[] = ByteArrays3.intToBytes(hashCode());
		CodecStream crypto = new CodecStream(null, new Object());
		crypto.setInput(b);
		try
	{
			// Exceptions thrown by the codec are ignored, so the boundary may be built from
			// partial output.
			crypto.setEncoding(1);
			crypto.setMode(2);
		} catch (CryptoException4 ce)
	{
		} // ignore decode stream exception
		return "boundary" + ByteArrays3.bytesToString(crypto.getOutput());
	}

}

/*
 * Loads one key and any X.509 certificates from a single blob and answers certificate-store
 * queries over them. load or storeBlob first records the password and format code, then
 * parseStoreData picks a decoder: PEM blocks take priority for any format code, and otherwise a
 * format-specific path handles raw certificates, XML key values, SSH2 public keys, PPK text,
 * PKCS#8 or openssh-key-v1 data. Parsed certificates are appended to certEntries and the last
 * parsed key replaces storeKey; the query methods then scan those two pieces of state.
 * findCertificate also records the bytes it returned in certificateBytes, which getRootCertificate
 * reads afterwards. Operations that would write keys or sign throw code 702.
 */
package GardeZa;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECPoint;
import java.util.Vector;

public class RealDbSingleResultSet extends ByteDefaults implements CertificateStore
{
	/**
	 * The single key held by the store. Each key block that parseStoreData decodes overwrites it,
	 * so with several key blocks the last one wins. clear and save leave it set.
	 */
	protected BaseFunction storeKey=null;
	/**
	 * Passed as the name argument to every key object that the parse methods construct.
	 */
	protected String keyName="";
	protected String password="";
	/**
	 * Holds CertificateEntry items. Each load appends to it and nothing here removes entries, so
	 * certificates from successive loads accumulate.
	 */
	protected Vector certEntries=new Vector();
	/**
	 * Subject of the certificate that findCertificate last reported; it is only written when a
	 * certificate, not a bare public key, is reported.
	 */
	protected String lastSubject="";
	protected int formatCode=0;
	/**
	 * Overwritten with the encoded result of every findCertificate call; getRootCertificate builds
	 * its X509Certificate from whatever is here.
	 */
	protected byte[] certificateBytes=DEFAULT_BYTES;
	protected byte[] auxBytes=DEFAULT_BYTES;
	/**
	 * Filled only when a PEM block of kind PUBLIC or an SSH2 public key is loaded. Once it is
	 * non-empty, findCertificate reports this public key instead of any certificate.
	 */
	protected byte[] publicKeyBytes=DEFAULT_BYTES;
	/**
	 * Keeps the text given to load for format codes 6, 8, 13, 14 and 16, before it is replaced by
	 * the CertUtil.readFileBytes result; clear resets it to null.
	 */
	protected String encodedText=null;
	public static final String OPENSSH_MAGIC="openssh-key-v1";
	
	protected RealDbSingleResultSet() {super(new Object());}
	/**
	 * A name of "*" is stored as the empty string, so the wildcard and no name produce the same
	 * key name.
	 */
	public void setKeyName(String name) {this.keyName=ByteUtil.normalize(name);if (this.keyName.equals("*")) this.keyName="";}

	/**
	 * The password and format code are stored before parsing because parseStoreData and its PEM
	 * branch read this.password rather than a parameter.
	 */
	public void load(int formatCode,byte[] keyData,String password)	{this.password=password;this.formatCode=formatCode;parseStoreData(formatCode,keyData);}
	/**
	 * Only drops encodedText; keys and certificates stay loaded. save calls this and writes
	 * nothing.
	 */
	public void clear()	{this.encodedText=null;}
	public void storeBlob(int formatCode,byte[] keyData,String password)	{load(formatCode,keyData,password);}
	public void save()	{clear();}
	
	/**
	 * Decodes keyData according to formatCode and adds the results to certEntries and storeKey.
	 * Any match of PEM_PATTERN wins over the format code, and the format-specific branches run
	 * only when no PEM block is found. Unrecognised or malformed input raises ExceptionFormatter
	 * with code 271.
	 */
	private void parseStoreData(int formatCode,byte[] keyData)
	{
		String xml=ByteUtil.bytesToText(keyData);
		// For these codes the bytes are turned into text, handed to CertUtil.readFileBytes, and
		// the returned bytes are decoded again. The original text is kept in encodedText.
		if ((formatCode==6)||(formatCode==8)||(formatCode==13)||(formatCode==14)||(formatCode==16))
		{
			this.encodedText=xml;
			keyData=CertUtil.readFileBytes(xml);
			xml=ByteUtil.rawString(keyData);
		}
		if (ByteUtil.isEmpty(xml))
			return;
		// Counts the entries already present, so the generated-certificate step at the end can
		// tell whether this call added a certificate.
		int countInitial=this.certEntries.size();
		// Iterates every PEM block in the text. Group 3 is the block type, group 5 the label used
		// to pick a key decoder, group 7 the PRIVATE/PUBLIC kind, group 8 the header lines and
		// group 9 the body.
		RegexMatch incoming=CertUtil.PEM_PATTERN.match(xml);
		if(incoming.found())
		{
			do
			{
				String controlToken1=incoming.group(0);
				String controlToken2=incoming.group(3);
				String controlToken3=incoming.group(5);
				String controlToken5=incoming.group(7);
				String controlToken6=incoming.group(8);
				String controlToken7=incoming.group(9);

				// A block with no type group is rejected for codes 6 to 9. For codes 10 and 13 its
				// label becomes "SSH2 " plus group 7. For any remaining code the label is left as
				// found.
				if ((controlToken2==null)||(controlToken2.length()==0))
				{
					switch(formatCode)
					{
						case 6:
						case 7:
						case 8:
						case 9:
							throw new ExceptionFormatter(271,"Cannot open certificate store: public key encoding method is unknown.");
						case 10:
						case 13:
							controlToken3="SSH2 "+controlToken5;
						break;
					}
					// With no type, the password decides the kind: a non-empty password makes
					// parseKeyBlock treat the block as private, and an empty or null one makes it
					// public.
					if ((this.password!=null)&&(this.password.length()>0))
						controlToken5="PRIVATE";
					else
						controlToken5="PUBLIC";
				}
				// A CERTIFICATE block is decoded via ensureLeadingZero and added to certEntries
				// together with its formatted subject DN.
				if ((controlToken2!=null)&&controlToken2.equalsIgnoreCase("CERTIFICATE"))
				{
					CertificateEntry encodedCert1=new CertificateEntry();
					encodedCert1.certificate=decodeCertificate(CertUtil.ensureLeadingZero(ByteUtil.asciiBytes(controlToken7)));
					encodedCert1.subjectName=getSubject(encodedCert1.certificate);
					this.certEntries.add(encodedCert1);
					
				}
				else
				{
					// For public blocks the whole matched PEM text, headers included, is kept;
					// findCertificate later strips it with extractPemPayload for fingerprints.
					if (ByteUtil.equalsIgnoreCase(controlToken5,"PUBLIC"))
					{
						this.publicKeyBytes=ByteUtil.asciiBytes(controlToken1);
					}
					// Every non-certificate block reassigns storeKey, so only the last key block
					// in the text survives.
					this.storeKey=keyFromPemText(controlToken7,this.password,controlToken6,controlToken5,controlToken3,this.keyName);
				}
			}while(incoming.next());
		}
		else if ((formatCode==6) || (formatCode==7))
		{
			try
			{
				// No PEM match: for codes 6 and 7 the whole buffer is one certificate, and any
				// decoding failure becomes the generic "could not read store data" error without
				// its cause.
				CertificateEntry encodedCert1=new CertificateEntry();
				encodedCert1.certificate=decodeCertificate(CertUtil.ensureLeadingZero(keyData));
				encodedCert1.subjectName=getSubject(encodedCert1.certificate);
				this.certEntries.add(encodedCert1);
			}
			catch(ExceptionFormatter fe)
			{
				throw new ExceptionFormatter(271,"Cannot open certificate store: could not read store data.");
			}
		}
		else if ((formatCode==16) || (formatCode==17))
		{
			 // The XML must contain at least one of these three element names as a substring
			 // before it is parsed into a DOM.
			 if ((xml.indexOf("DSAKeyValue")<0) && (xml.indexOf("RSAKeyValue")<0)&& (xml.indexOf("X509Data")<0))
				throw new ExceptionFormatter(271,"Cannot open certificate store: XML encoding method is unknown.");
			 XmlDocument2 parser=new XmlDocument2(null,new Object());
			 parser.setBuildDom(true);
			 parser.parse(xml);
			 Vector keys=new Vector();
			 // Walks the whole tree, adding certificates straight to certEntries and key objects
			 // to keys. An XML document that yields neither is rejected.
			 collectXmlItems(parser.rootNode,this.keyName,this.certEntries,keys);
			if(this.certEntries.size()>0 || keys.size()>0)
			{
				if (keys.size()>0)
				{
					// Only the first key found in document order becomes storeKey; any further
					// keys are dropped.
					this.storeKey=(BaseFunction)keys.get(0);
				}
			}
			else
				throw new ExceptionFormatter(271,"Cannot open certificate store: XML encoding method is unknown.");
		}
		else if ((formatCode==13) || (formatCode==10))
		{
			// If the SSH key pattern matches, group 6 of it replaces the bytes. Otherwise the
			// whole input is treated as the key blob. In both cases the bytes also become
			// publicKeyBytes.
			RegexMatch ssh2=CertUtil.SSH_KEY_PATTERN.match(xml);
			if (ssh2.found())
				keyData=ByteUtil.encodeString(ssh2.group(6));
			this.publicKeyBytes=keyData;
			this.storeKey=parseKeyBlock(keyData,"","","PUBLIC","SSH2 PUBLIC",this.keyName);
		}
		else if ((formatCode==8) || (formatCode==9))
		{
			try
			{
				// Same single-certificate decode as codes 6 and 7, but here the failure is wrapped
				// with its cause and reported as "Invalid certificate.".
				CertificateEntry encodedCert1=new CertificateEntry();
				encodedCert1.certificate=decodeCertificate(CertUtil.ensureLeadingZero(keyData));
				encodedCert1.subjectName=getSubject(encodedCert1.certificate);
				this.certEntries.add(encodedCert1);
			}
			catch(ExceptionFormatter fe)
			{
				throw new ExceptionFormatter(fe,271,"Invalid certificate.");
			}
		}
		else if ((formatCode==14) || (formatCode==15))//ppk
		{
			// PPK text must match PUTTY_KEY_PATTERN; its groups are handed to keyFromSshBlock
			// together with the stored password.
			RegexMatch ppk=CertUtil.PUTTY_KEY_PATTERN.match(xml);
			if(ppk.found())
				this.storeKey=keyFromSshBlock(ppk,this.password,this.keyName);
			else
			{
				throw new ExceptionFormatter(271,"Cannot open certificate store: PPK encoding method is unknown.");
			}
		}
		else
			throw new ExceptionFormatter(271,"Cannot open certificate store: could not read store data.");
		// When this call added no certificate but storeKey holds a private key, a certificate is
		// generated around that key and flagged generated, so certificate lookups still find an
		// entry for it.
		if (this.certEntries.size()==countInitial&&this.storeKey!=null&&this.storeKey.getPrivateKey()!=null)// no cert found but the key is found, make a cert and pretend its there
		{
			CertificateEntry encodedCert1=new CertificateEntry();
			encodedCert1.certificate=wrapKeyInCertificate(this.storeKey);
			ByteUtil.base64Encode(getEncoded(encodedCert1.certificate),false);
			encodedCert1.subjectName=getSubject(encodedCert1.certificate);
			encodedCert1.generated=true;
			this.certEntries.add(encodedCert1);
		}
	}
	/**
	 * Builds a certificate around the key's public and private parts. Key type 2 is read as DSA
	 * and 3 as EC; every other type is cast to RSA interfaces, so a key object without RSA keys
	 * fails with a ClassCastException.
	 */
	private static ExtendedCertificateChoice wrapKeyInCertificate(BaseFunction key)
	{
		ExtendedCertificateChoice ecc=new ExtendedCertificateChoice();
		Object keyObj=null;
		if(key.getKeyType()==2)
			keyObj=CertUtil.toDsaParams((DSAPrivateKey)key.getPrivateKey(),(DSAPublicKey)key.getPublicKey());
		else if(key.getKeyType()==3)
			keyObj=CertUtil.toEcKeyParams((ECPrivateKey)key.getPrivateKey(),(ECPublicKey)key.getPublicKey());
		else
			keyObj=CertUtil.toRsaKeyParams((RSAPrivateKey)key.getPrivateKey(),(RSAPublicKey)key.getPublicKey());
		try
		{
			// The subject CN gets a random suffix from ByteUtil.randomId, so generated
			// certificates from different loads have different subjects. CryptoException3 is
			// rewrapped as ExceptionFormatter.
			ecc.certificate=CertUtil.buildTbsCertificate(keyObj,"CN=pem_key_"+ByteUtil.randomId(),1,0,365,null,null,"SHA1");
		}
		catch(CryptoException3 cfe)
		{
			throw new ExceptionFormatter(cfe);
		}
		return ecc;
	}
	/**
	 * Decodes DER bytes into a new certificate object; decode errors from ecc.decode propagate to
	 * the caller.
	 */
	private static ExtendedCertificateChoice decodeCertificate(byte[] encoded)
	{
		ExtendedCertificateChoice ecc=new ExtendedCertificateChoice();
		ecc.decode(encoded);
		return ecc;
	}
	/**
	 * Depth-first search of the XML tree. X509Data, RSAKeyValue and DSAKeyValue elements are
	 * consumed without descending into their subtrees, and any other element recurses into all its
	 * children.
	 */
	private static void collectXmlItems(XmlElement pko,String inputKeyName,Vector certs,Vector c)
	{
		if (pko==null)
			return;
		// Only the first X509Certificate child of an X509Data element is read; further siblings
		// are ignored. Its text is Base64-decoded into a certificate.
		if (pko.matchesName("X509Data"))
		{
			XmlElement child=pko.findChild("X509Certificate");
			if (child!=null)
			{
				CertificateEntry encodedCert1=new CertificateEntry();
				encodedCert1.certificate=decodeCertificate(ByteUtil.base64Decode(child.getText()));
				encodedCert1.subjectName=getSubject(encodedCert1.certificate);
				certs.add(encodedCert1);
			}
		}
		else if (pko.matchesName("RSAKeyValue"))
		{
			// Child element names map to RSA fields: Modulus to modulus, Exponent to public
			// exponent, D to private exponent, P and Q to the primes, InverseQ to the coefficient.
			// Unknown children are skipped and missing ones leave their field unset.
			EncryptedKeyParts rsaKey=new EncryptedKeyParts();
			for(int i=0;i<pko.getChildCount();i++)
			{
				XmlElement child=pko.getChildAt(i);
				if (child.matchesName("Modulus"))
				{
					rsaKey.modulus=ByteUtil.base64Decode(child.getText());
				}
				else if (child.matchesName("Exponent"))
				{
					rsaKey.publicExponent=ByteUtil.base64Decode(child.getText());
				}
				else if (child.matchesName("D"))
				{
					rsaKey.privateExponent=ByteUtil.base64Decode(child.getText());
				}
				else if (child.matchesName("P"))
				{
					rsaKey.prime1=ByteUtil.base64Decode(child.getText());
				}
				else if (child.matchesName("Q"))
				{
					rsaKey.prime2=ByteUtil.base64Decode(child.getText());
				}
				else if (child.matchesName("InverseQ"))
				{
					rsaKey.coefficient=ByteUtil.base64Decode(child.getText());
				}
			}
			// A key object is added for every RSAKeyValue element, whether or not it carried
			// private fields.
			c.add(new EncryptedKeyReader(rsaKey,inputKeyName));
		}
		else if (pko.matchesName("DSAKeyValue"))
		{
			// P, Q, G, Y and X children fill the matching DSA fields; other children are ignored.
			DsaParams dsaKey=new DsaParams();
			for(int i=0;i<pko.getChildCount();i++)
			{
				XmlElement child=pko.getChildAt(i);
				if (child.matchesName("P"))
				{
					dsaKey.p=ByteUtil.base64Decode(child.getText());
				}
				else if (child.matchesName("Q"))
				{
					dsaKey.q=ByteUtil.base64Decode(child.getText());
				}
				else if (child.matchesName("G"))
				{
					dsaKey.g=ByteUtil.base64Decode(child.getText());
				}
				else if (child.matchesName("Y"))
				{
					dsaKey.y=ByteUtil.base64Decode(child.getText());
				}
				else if (child.matchesName("X"))
				{
					dsaKey.x=ByteUtil.base64Decode(child.getText());
				}
			}
			c.add(new RsaPrivateKey2(dsaKey,inputKeyName));
		}
		else
		{
			for(int i=0;i<pko.getChildCount();i++)
			{
				XmlElement child=pko.getChildAt(i);
				collectXmlItems(child,inputKeyName,certs,c);
			}
		}

	}
	/**
	 * Builds a key from PPK regex groups. Group 3 goes to decryptAes256 along with the password,
	 * group 6 is the public blob and group 8 the encrypted private blob.
	 */
	private static BaseFunction keyFromSshBlock(RegexMatch keyBlock,String password,String nativeKeyName)
	{
		String s5=keyBlock.group(3);
		String keyData=keyBlock.group(6);
		String wrappedData=keyBlock.group(8);

		// The private part is decrypted before the algorithm is known, so a wrong password or bad
		// ciphertext fails here, before the algorithm check.
		PacketBuffer2 privateBuffer=new PacketBuffer2(CertUtil.decryptAes256(CertUtil.ensureLeadingZero(ByteUtil.asciiBytes(wrappedData)),password,s5));
		PacketBuffer2 publicBuffer=new PacketBuffer2(CertUtil.ensureLeadingZero(ByteUtil.asciiBytes(keyData)));
		String s="";
		try
		{
			s=publicBuffer.readString();
		}
		catch (ExceptionFormatter fe)
		{
			throw new ExceptionFormatter(fe,271,"Cannot open certificate store: unknown key structure. Please verify that the PEM data is correctly encoded.");
		}

		// The first string of the public blob chooses the key class: "ssh-rsa" or "ssh-dss",
		// compared case-insensitively. Any other name is rejected.
		if (s.equalsIgnoreCase("ssh-rsa"))
			return new KeyMaterialLoader(publicBuffer,privateBuffer,nativeKeyName);
		else if (s.equalsIgnoreCase("ssh-dss"))
			return new EncryptedKeyParams(publicBuffer,privateBuffer,nativeKeyName);
		else
			throw new ExceptionFormatter(271,"Cannot open certificate store: unrecognized SSH public key algorithm.");
	}
	/**
	 * Converts the PEM body text to ASCII bytes; all decoding happens in parseKeyBlock.
	 */
	private static BaseFunction keyFromPemText(String text,String password,String controlToken1,String s3,String s5,String nativeKeyName)
	{
		return parseKeyBlock(ByteUtil.asciiBytes(text),password,controlToken1,s3,s5,nativeKeyName);
	}
	/**
	 * Chooses a key decoder from the label s5 and the kind s3, with encryption details taken from
	 * the PEM header text in controlToken1. Every path that leaves key null ends in the "private
	 * key format is unknown" error.
	 */
	private static BaseFunction parseKeyBlock(byte[] binaryDerEncoded,String password,String controlToken1,String s3,String s5,String nativeKeyName)
	{
		byte[] iv=null;
		String ivB64=null;
		// Anything other than a case-insensitive "PRIVATE" kind, including null, sends the
		// non-SSH2 labels to the public branch.
		boolean publicOnly=(s3==null)||!s3.equalsIgnoreCase("PRIVATE");
		BaseFunction key=null;
		// Each header line is split into a name and a value. Only DEK-Info is used, and if it
		// appears more than once the last one wins.
		if ((controlToken1!=null)&&(controlToken1.length()>0))
		{
			RegexMatch pem2=CertUtil.HEADER_PATTERN.match(controlToken1);
			if (pem2.found())
			{
				do
				{
					String controlToken2=pem2.group(1);
					String controlToken3=pem2.group(2);
					if ((controlToken3!=null)&&(controlToken3.length()>0))
					{
						controlToken3=controlToken3.trim();
						if (controlToken2.equalsIgnoreCase("DEK-Info"))
						{
							// For "DEK-Info: AES-128-CBC,0011…" the part before the comma is
							// stored in ivB64 and later passed to decryptPem as its mode argument,
							// while the hex after the comma is decoded into the iv bytes. A value
							// without a comma makes parts[1] fail.
							String[] parts=ByteUtil.split(controlToken3,",",true);
							ivB64=parts[0];
							iv=ByteUtil.decode(ByteUtil.FORMAT_HEX,ByteUtil.asciiBytes(parts[1]));
						}
					}
				}
				while(pem2.next());
			}
		}
		// Applied once here, so every branch below, SSH2 and PEM alike, works on the converted
		// bytes.
		binaryDerEncoded=CertUtil.ensureLeadingZero(binaryDerEncoded);
		// Reads an int that must equal the constant below, skips one int, then reads the type and
		// mode strings and the ciphertext, and decrypts with decryptPem passing null for the iv
		// and true for its last flag.
		if (s5.equalsIgnoreCase("SSH2 ENCRYPTED PRIVATE"))
		{
			AbstractByteBuffer buffer=new AbstractByteBuffer(binaryDerEncoded);
			if (buffer.readInt()!=1064303083)
				throw new ExceptionFormatter(271,"Cannot open certificate store: invalid header in \""+s5+"\" data.");
			buffer.readInt();
			String type=buffer.readString();
			String mode=buffer.readString();
			byte[] cipherText=buffer.readBytes();
			byte[] data=CertUtil.decryptPem(cipherText,password,mode,null,true);
			String keyStructureTest=type.toLowerCase();
			// The lower-cased type string is matched by prefix. A type that matches none of the
			// three prefixes leaves key null and reaches the final error.
			if (keyStructureTest.startsWith("if-modn{sign{rsa"))
				key=new PasswordProtectedKey2(data,nativeKeyName);
			else if (keyStructureTest.startsWith("dl-modp{sign{dsa"))
				key=new PrivateKeyDecoder4(data,nativeKeyName);
			else if (keyStructureTest.startsWith("ec-modp"))
				key=new EncryptedPrivateKey(data,nativeKeyName);
		}
		else if (s5.equalsIgnoreCase("SSH2 PUBLIC"))
		{
			// The blob starts with an SSH string naming the algorithm. The same buffer is then
			// handed on, so each key class reads the fields that follow the name.
			AbstractByteBuffer buffer=new AbstractByteBuffer(binaryDerEncoded);
			String s="";
			try
			{
				s=buffer.readString();
			}
			catch (ExceptionFormatter fe)
			{
				throw new ExceptionFormatter(fe,271,"Cannot open certificate store: unknown key structure. Please verify that the PEM data is correctly encoded.");
			}
			if (s.equalsIgnoreCase("ssh-rsa"))
				key=new PasswordProtectedKey4(buffer,nativeKeyName);
			else if (s.equalsIgnoreCase("ssh-dss"))
				key=new SshDssPublicKey(buffer,nativeKeyName);
			else if (s.startsWith("ecdsa-sha2-"))
				key=new EcdsaKeyFormat(buffer,nativeKeyName);
			else
				throw new ExceptionFormatter(271,"Cannot open certificate store: unrecognized SSH public key algorithm.");
		}
		else if (!publicOnly)// private key picker
		{
			// Without a DEK-Info header, PKCS#8 labels go to decodePkcs8PrivateKey, and only
			// ENCRYPTED PRIVATE asks it to decrypt first. A PRIVATE label that has DEK-Info falls
			// through to the decrypting branch, matches none of its labels there, and ends in the
			// unknown-format error.
			if (ivB64==null && iv==null && (s5.equalsIgnoreCase("ENCRYPTED PRIVATE")||s5.equalsIgnoreCase("PRIVATE")))
			{
				key=decodePkcs8PrivateKey(binaryDerEncoded,false,s5.equalsIgnoreCase("ENCRYPTED PRIVATE"),password,nativeKeyName);
			}
			else if (s5.equalsIgnoreCase("OPENSSH PRIVATE"))
			{
				// The openssh-key-v1 container is decoded from the same bytes, using the password
				// for its bcrypt KDF when one is present.
				key=decodeOpenSshKey(binaryDerEncoded,password,nativeKeyName);
			}
			else
			{
				// Headers-driven PEM decryption: when no DEK-Info was found, ivB64 and iv stay
				// null and are passed to decryptPem that way. The decrypted bytes are parsed
				// according to the algorithm named in the label.
				byte[] keyBytes=CertUtil.decryptPem(binaryDerEncoded,password,ivB64,iv,false);
				if (s5.equalsIgnoreCase("RSA PRIVATE"))
					key=new RsaPrivateKey3(keyBytes,nativeKeyName);
				else if (s5.equalsIgnoreCase("DSA PRIVATE"))
					key=new DsaPrivateKeyParser(keyBytes,nativeKeyName);
				else if (s5.equalsIgnoreCase("EC PRIVATE"))
					key=new EcPrivateKey2(keyBytes,nativeKeyName);
			}
		}
		else// public key picker
		{
			// Algorithm-specific public labels pick their parser directly; a plain PUBLIC label
			// defers to decodePublicKey, which reads the algorithm OID.
			if (s5.equalsIgnoreCase("RSA PUBLIC"))
				key=new EncryptedRsaPrivateKey(binaryDerEncoded,nativeKeyName);
			else if (s5.equalsIgnoreCase("DSA PUBLIC"))
				key=new DsaPrivateKey2(binaryDerEncoded,nativeKeyName);
			else if (s5.equalsIgnoreCase("EC PUBLIC"))
				key=new EcPublicKeyParser(binaryDerEncoded,nativeKeyName);
			else if (s5.equalsIgnoreCase("PUBLIC"))
				key=decodePublicKey(binaryDerEncoded,nativeKeyName);
		}
		if (key==null)
			throw new ExceptionFormatter(271,"Cannot open certificate store: the private key format is unknown.");
		return key;
	}
	/**
	 * Derives 48 bytes from the password and salt and splits them into a 32-byte key and a 16-byte
	 * IV. Any kdfName other than "bcrypt" leaves both outputs untouched.
	 */
	static void bcryptPbkdf(String password,String kdfName,byte[] opensshSaltBytes,int rounds,byte[] keyOutput,byte[] ivOutput) throws CryptoException
	{
		if(ByteUtil.equalsIgnoreCase(kdfName,"bcrypt"))
		{
			byte[] key=new byte[48];
			byte[] out = new byte[32];
			byte[] shapwd = new byte[32];
			int complen=48;
			// With complen 48 and 32-byte blocks, stride is (48+31)/32 = 2 and xi is (48+1)/2 =
			// 24, so two rounds of 24 bytes each fill the 48-byte key.
			int stride=(complen + out.length - 1) / out.length;
			int xi=(complen + stride - 1) / stride;
			int remaining=complen;

			// The password's SHA-512 digest is computed once and reused as the bcrypt password
			// input on every iteration.
			HashAlgorithm digest=BinaryCodec.getCipher("sha512");
			digest.reset();
			byte[] passwordBytes=ByteUtil.asciiBytes(password);
			digest.update(passwordBytes,0,passwordBytes.length);
			byte[] shapwd_clone=BinaryCodec.getNonce(digest);

			// The salt is copied into a buffer four bytes longer; those last four bytes carry the
			// block counter, which is rewritten on each pass.
			byte[] tmpsalt=new byte[opensshSaltBytes.length + 4];
			ArrayUtil.copy(opensshSaltBytes,0,tmpsalt,0,opensshSaltBytes.length);

			int count=1;
			while (remaining > 0)
			{
				// Stores count big-endian after the salt; count starts at 1 and increases once per
				// output block.
				tmpsalt[opensshSaltBytes.length] = (byte)((count & ~(0xffffff)) >> 24);
				tmpsalt[opensshSaltBytes.length + 1] = (byte)((count & 0x00ff0000) >> 16);
				tmpsalt[opensshSaltBytes.length + 2] = (byte)((count & 0x0000ff00) >> 8);
				tmpsalt[opensshSaltBytes.length + 3] = (byte)(count & 0x000000ff);
				digest.reset();
				digest.update(tmpsalt, 0, tmpsalt.length);
				BcryptHash.hash(shapwd_clone, BinaryCodec.getNonce(digest), out);
				System.arraycopy(out, 0, shapwd, 0, shapwd.length);
				// Each later round hashes the previous round's output and XORs it into out, so
				// rounds is the total number of bcrypt calls per block.
				for (int i = 1; i < rounds; i++)
				{
					digest.reset();
					digest.update(shapwd, 0, shapwd.length);
					BcryptHash.hash(shapwd_clone, BinaryCodec.getNonce(digest), shapwd);
					for (int j = 0; j < out.length; j++)
						out[j] ^= shapwd[j];
				}

				// the consumed count is the unclamped amount unless the output ends early
				int size=xi;
				if (xi>remaining)
					xi=remaining;
				int index=0;
				for(int i=0;i<xi;i++)
				{
					// Output bytes are interleaved: block 1 fills indices 0, 2, …, 46 and block 2
					// fills 1, 3, …, 47. Any index past complen ends the block early.
					index=(i * stride) + (count - 1);
					if (index>=complen)
					{
						size=i;
						break;
					}
					key[index] =out[i];
				}
				remaining-=size;
				count++;
			}
			// Bytes 0 to 31 of the derived material become the AES key and bytes 32 to 47 the IV;
			// both copies assume the output arrays are no larger than those spans.
			System.arraycopy(key,0,keyOutput,0,keyOutput.length);
			System.arraycopy(key,32,ivOutput,0,ivOutput.length);
		}
	}
	/**
	 * Decodes an openssh-key-v1 blob. It reads the header, cipher and KDF settings, skips the
	 * embedded public key, decrypts the private section when the KDF is bcrypt, then builds an
	 * RSA, DSA or EC key from the plaintext.
	 */
	private static BaseFunction decodeOpenSshKey(byte[] rawData,String password,String keyNativeName)
	{
		BaseFunction key=null;
		try
		{
			byte[] opensshSaltBytes=new byte[0];
			byte[] shapwd=new byte[32];
			byte[] ivbytes=new byte[16];
			int rounds=0;

			AbstractByteBuffer buffer=new AbstractByteBuffer(rawData);
			// The magic string is read as a NUL-terminated string and compared case-insensitively
			// against OPENSSH_MAGIC.
			if (!buffer.readCString().equalsIgnoreCase(OPENSSH_MAGIC))
				throw new ExceptionFormatter("Error decoding MAGIC.");
			String cipherName=buffer.readString();
			String kdfName=buffer.readString();
			// With KDF "none" the options field is a single string that is read and discarded;
			// otherwise it is a length int followed by the salt and the round count.
			if(kdfName.equalsIgnoreCase("none"))
			{
				buffer.readString();
			}
			else
			{
				buffer.readInt();
				opensshSaltBytes=buffer.readBytes();
				rounds=buffer.readInt();
			}
			// These two ints are read and discarded so the buffer reaches the key type string.
			buffer.readInt();
			buffer.readInt();

			// Called for every KDF. For "none" it leaves shapwd and ivbytes as zero-filled arrays,
			// which are only used in the bcrypt path.
			bcryptPbkdf(password,kdfName,opensshSaltBytes,rounds,shapwd,ivbytes);

			// The public-key fields are consumed but not kept; the number of fields skipped
			// depends on the algorithm name. For any other name nothing is skipped.
			String s1=buffer.readString();
			if (s1.equalsIgnoreCase("ssh-rsa"))
			{
				buffer.readBytes();
				buffer.readBytes();
			}
			else if (s1.equalsIgnoreCase("ssh-dss"))
			{
				buffer.readBytes();
				buffer.readBytes();
				buffer.readBytes();
				buffer.readBytes();
			}
			else if (s1.equalsIgnoreCase("ecdsa-sha2-nistp256") || s1.equalsIgnoreCase("ecdsa-sha2-nistp384") || s1.equalsIgnoreCase("ecdsa-sha2-nistp521"))
			{
				buffer.readString();
				buffer.readBytes();
			}
			else if (s1.equalsIgnoreCase("ssh-ed25519"))
			{
				buffer.readBytes();
			}
			// This int is used as the byte length of the private section that follows, both for
			// the ciphertext read and for the counter buffer.
			int checkint1=buffer.readInt();
			if (ByteUtil.equalsIgnoreCase(kdfName,"bcrypt"))
			{
				BlockCipher2 cipher=null;
				try
				{
					cipher=BinaryCodec.getSymmetricCipher("aes");
				}
				catch(Exception e)
				{
					throw new ExceptionFormatter(271,ExceptionFormatter.describe(e));
				}
				BinaryCodec.setMode(cipher,1);
				BinaryCodec.setPadding(cipher,1);

				byte[] decoded;
				// A cipher name ending in "-ctr" is decrypted by hand; every other cipher name is
				// handed to the decryptor with the cipher in mode 1.
				if (cipherName.toLowerCase().endsWith("-ctr"))
				{
					// CTR: the keystream is the ECB (mode 2) encryption of the counter blocks from the IV.
					byte[] counters=new byte[checkint1];
					for (int off=0;off<checkint1;off+=16)
					{
						System.arraycopy(ivbytes,0,counters,off,16);
						// Increments the 16-byte IV as a big-endian counter, carrying into earlier
						// bytes while a byte wraps to zero.
						for (int i=15;i>=0 && ++ivbytes[i]==0;i--);
					}
					BinaryCodec.setMode(cipher,2);
					// Encrypting the counter blocks produces the keystream; XOR with the
					// ciphertext then gives the plaintext, because CTR decryption equals
					// encryption.
					decoded=cipher.createEncryptor(shapwd,ivbytes).process(counters,0,checkint1);
					byte[] encrypted=buffer.readRaw(checkint1);
					for (int i=0;i<checkint1;i++)
						decoded[i]^=encrypted[i];
				}
				else
					decoded=cipher.createDecryptor(shapwd,ivbytes).process(buffer.readRaw(checkint1),0,checkint1);

				// Replaces the buffer contents with the plaintext so the reads below take the
				// private section from it. For KDF "none" they read the original bytes in place.
				buffer.clear();
				buffer.write(decoded,0,decoded.length);
			}

			// The two leading ints of the private section are read and not compared with each
			// other.
			buffer.readInt();
			buffer.readInt();
			String s2=buffer.readString();
			if (s2.equalsIgnoreCase("ssh-rsa"))
			{
				// Fields are read in the container's order: modulus, e, d, coefficient, p, q.
				EncryptedKeyParts rsaKey=new EncryptedKeyParts();
				rsaKey.modulus=buffer.readBytes();
				rsaKey.publicExponent=buffer.readBytes();
				rsaKey.privateExponent=buffer.readBytes();
				rsaKey.coefficient=buffer.readBytes();//coefficient
				rsaKey.prime1=buffer.readBytes();//p
				rsaKey.prime2=buffer.readBytes();//q
				key=new EncryptedKeyReader(rsaKey,keyNativeName);
			}
			else if (s2.equalsIgnoreCase("ssh-dss"))
			{
				DsaParams dsaKey=new DsaParams();
				dsaKey.p=buffer.readBytes();//p
				dsaKey.q=buffer.readBytes();//q
				dsaKey.g=buffer.readBytes();//g
				dsaKey.y=buffer.readBytes();//y
				dsaKey.x=buffer.readBytes();//x
				key=new RsaPrivateKey2(dsaKey,keyNativeName);
			}
			else if (s2.equalsIgnoreCase("ecdsa-sha2-nistp256") || s2.equalsIgnoreCase("ecdsa-sha2-nistp384") || s2.equalsIgnoreCase("ecdsa-sha2-nistp521"))
			{
				// The curve name is mapped to an OID, which is used to decode the public point;
				// the private scalar is read as an unsigned big-endian integer.
				String snistp=buffer.readString();
				snistp=EcKeyMaterial.curveNameToOid(snistp);
				ECPoint w=EcKeyMaterial.decodePoint(buffer.readBytes(),snistp);
				BigInteger s=new BigInteger(1,buffer.readBytes());
				key=new NamedEcCurve(snistp,w,s,keyNativeName);
			}
			else if (s2.equalsIgnoreCase("ssh-ed25519"))
			{
				buffer.readBytes();
				buffer.readBytes();
				buffer.readBytes();
			}
		}
		catch (ExceptionFormatter fe)
		{
			// Format errors are rethrown as they are, so their own codes and messages are not
			// replaced by the generic wrappers below.
			throw fe;
		}
		catch (CryptoException cfe)
		{
			throw new ExceptionFormatter(271,"Failed to decode OpenSSH private key: "+ExceptionFormatter.describe(cfe));
		}
		catch (Exception e)
		{
			throw new ExceptionFormatter(271,"Failed to decode OpenSSH private key: "+ExceptionFormatter.describe(e));
		}
		return key;
	}
	/**
	 * Parses PKCS#8 DER, decrypting it first when encrypted is set. The algorithm OID inside the
	 * decrypted structure selects the RSA, DSA or EC key class.
	 */
	private static BaseFunction decodePkcs8PrivateKey(byte[] keyData, boolean decode,boolean encrypted,String password,String Base64EncodeKeyName)
	{
		BaseFunction key=null;
		try
		{
			// When decode is true the bytes first pass through CertUtil.ensureLeadingZero; the
			// caller in this class passes false.
			if (decode)
			{
				keyData=CertUtil.ensureLeadingZero(keyData);
			}
			if (encrypted)
			{
				// Reads the encrypted data from element 1 and, from the nested algorithm
				// identifiers, the scheme OID, the KDF OID with its salt and iteration count, and
				// the cipher OID with its IV.
				ByteWriter3 node1=new ByteWriter3(keyData);
				keyData=node1.readSubElementAt(0).readBytesAt(1);
				String encryptionOid=node1.readSubElementAt(0).readSubElementAt(0).readOidString();
				String kdfOid=node1.readSubElementAt(0).readSubElementAt(0).readSubElementAt(1).readSubElementAt(0).readOidString();
				ByteWriter3 kdfParamSeq=node1.readSubElementAt(0).readSubElementAt(0).readSubElementAt(1).readSubElementAt(0).readSubElementAt(1);
				byte[] saltBytes=kdfParamSeq.readContent();
				int iterationCount=kdfParamSeq.readInteger();
				ByteWriter3 encSchemeSeq=node1.readSubElementAt(0).readSubElementAt(0).readSubElementAt(1).readSubElementAt(1);
				String encryptionScheme=encSchemeSeq.readOidString();
				byte[] iv=encSchemeSeq.readContent();
				if ((!kdfOid.equals("1.2.840.113549.1.5.12")) || (!encryptionOid.equals("1.2.840.113549.1.5.13")))
					throw new ExceptionFormatter(271,"Failed to decode PKCS8 private key: we only support pkcs5PBKDF2 & pkcs5PBES2.");
				if ((!encryptionScheme.equals("1.2.840.113549.3.7")))
					throw new ExceptionFormatter(271,"Failed to decode PKCS8 private key: we only support DES-EDE3-CBC encryption schema.");
				// PBKDF2 with HMAC-SHA1, using the salt and iteration count read above, supplies
				// the DES-EDE3-CBC key; the result replaces keyData.
				keyData=CertUtil.decryptPemFull(keyData,password,"DES-EDE3-CBC",saltBytes,false,"hmacsha1",iterationCount,iv);
			}
			ByteWriter3 node1=new ByteWriter3(keyData);
			node1.trimToElement();
			// In PrivateKeyInfo the algorithm identifier is element 1, after the version, and its
			// OID decides the key class.
			String keyAlgoOid=node1.readSubElementAt(1).readOidString();
			if (keyAlgoOid.equals("1.2.840.113549.1.1.1"))
				key=new RsaPrivateKey3(keyData,Base64EncodeKeyName);
			else if (keyAlgoOid.equals("1.2.840.10040.4.1"))
				key=new DsaPrivateKeyParser(keyData,Base64EncodeKeyName);
			else if (keyAlgoOid.equals("1.2.840.10045.2.1"))
				key=new PrivateKeyDecoder2(keyData,Base64EncodeKeyName);
			else
				throw new ExceptionFormatter(271,"Cannot open certificate store: unknown algorithm OID: "+keyAlgoOid);
		}
		catch (ExceptionFormatter fe)
		{
			throw fe;
		}
		catch (Exception e)
		{
			throw new ExceptionFormatter(271,"Failed to decode PKCS8 private key: "+ExceptionFormatter.describe(e));
		}
		return key;
	}
	private static BaseFunction decodePublicKey(byte[] keyData,String Base64EncodeKeyName)
	{
		BaseFunction key=null;
		try
		{
			ByteWriter3 node1=new ByteWriter3(keyData);
			node1.trimToElement();
			// In SubjectPublicKeyInfo the algorithm identifier is element 0; the same three OIDs
			// as in PKCS#8 are accepted.
			String keyAlgoOid=node1.readSubElementAt(0).readOidString();
			if (keyAlgoOid.equals("1.2.840.113549.1.1.1"))
				key=new EncryptedRsaPrivateKey(keyData,Base64EncodeKeyName);
			else if (keyAlgoOid.equals("1.2.840.10040.4.1"))
				key=new DsaPrivateKey2(keyData,Base64EncodeKeyName);
			else if (keyAlgoOid.equals("1.2.840.10045.2.1"))
				key=new EcPublicKeyParser(keyData,Base64EncodeKeyName);
			else
				throw new ExceptionFormatter(271,"Cannot open certificate store: unknown algorithm OID: "+keyAlgoOid);
		}
		catch (ExceptionFormatter fe)
		{
			throw fe;
		}
		catch (Exception e)
		{
			throw new ExceptionFormatter(271,"Failed to decode public key: "+ExceptionFormatter.describe(e));
		}
		return key;
	}
	/**
	 * Issuer and serial lookup. When either argument is empty, findCertificate falls back to
	 * subject matching with an empty subject, which the substring test matches against the first
	 * certificate.
	 */
	@Override
	public CommandOptions getEntryByAlias(String token1,String token2)
	{
		return findCertificate(token1,token2,"",null);
	}
	@Override
	public CommandOptions createEntryFromBytes(String token1,byte[] token2)
	{
		// Subject-name lookup, with the byte array as an exact-encoding match that takes
		// precedence.
		return findCertificate("","",token1,token2);
	}
	/**
	 * Selects a certificate and fills a CommandOptions. A loaded public key overrides any
	 * certificate; with neither a certificate nor a key it throws code 272.
	 */
	protected CommandOptions findCertificate(String token1,String token2,String token3,byte[] token4)
	{
		String s=null;
		CertificateEntry encodedCert=null;
	    for(int i=0;i<this.certEntries.size();i++)
	    {
	      CertificateEntry candidate=(CertificateEntry)this.certEntries.get(i);
	      // Issuer and serial mode: the issuer DN must match exactly and the serial
	      // case-insensitively. There is no break, so the last matching certificate wins.
	      if( (token1.length()>0) && (token2.length()>0) )
	      {
	        String cn=getIssuer(candidate.certificate);
	        String sernum=getSerialNumber(candidate.certificate);
	        if(cn.equals(token1) && sernum.toUpperCase().equals(token2.toUpperCase()) )
	          encodedCert=candidate;
	      }
	      else
	      {
	        s=getSubject(candidate.certificate);
	        // "*" takes the first certificate. An exact or DN-normalised subject match also stops
	        // the scan, while a case-insensitive substring match is only remembered when nothing
	        // has been chosen yet.
	        if(token3.equals("*"))
	        {
	          encodedCert=candidate;
	          break;
	        }
	        if(ByteUtil.equalsIgnoreCase(s,token3) ||ByteUtil.equalsIgnoreCase(CertUtil.normalizeDn(s),CertUtil.normalizeDn(token3)))
	        {
	          encodedCert=candidate;
	          break;
	        }
	        else if( (encodedCert==null) &&( (s.toLowerCase().indexOf(token3.toLowerCase())>-1  ) || (CertUtil.normalizeDn(s).toLowerCase().indexOf(CertUtil.normalizeDn(token3.toLowerCase()))>-1)) )
	          encodedCert=candidate;
	        // An exact match of the encoded certificate bytes overrides any earlier choice,
	        // although the scan still stops at the first exact subject match.
	        if( ByteUtil.bytesEqual(token4,getEncoded(candidate.certificate)))
	        	encodedCert=candidate;
	 	  }
	    }
		CommandOptions settings=new CommandOptions();
		// Public-key report: only the encoding, algorithm, fingerprints and key size are set. Key
		// types other than 1 and 2 leave the algorithm unset.
		if ((this.publicKeyBytes!=null)&&(this.publicKeyBytes.length>0))
		{
			settings.setEncoded(this.publicKeyBytes);
			if (this.storeKey.getKeyType()==1)
				settings.setKeyAlgorithm("RSA");
			else if (this.storeKey.getKeyType()==2)
				settings.setKeyAlgorithm("DSA");
			byte[] certBytes=DEFAULT_BYTES;
			// Fingerprints are taken over the raw key bytes, or over the PEM payload when the
			// stored bytes are PEM text.
			if (!CertUtil.PEM_PATTERN.match(ByteUtil.bytesToText(this.publicKeyBytes)).found())
				certBytes=CertUtil.ensureLeadingZero(this.publicKeyBytes);
			else
				certBytes=CertUtil.extractPemPayload(this.publicKeyBytes);
			settings.setMd5Fingerprint(CertUtil.digestToString("MD5",certBytes));
			settings.setSha1Fingerprint(CertUtil.digestToString("SHA1",certBytes));
			settings.setSha256Fingerprint(CertUtil.digestToString("SHA256",certBytes));
			if (this.storeKey!=null)
				settings.setFlags(this.storeKey.getKeySize());
		}
		else if (encodedCert!=null)
		{
			// Certificate report; fingerprints are computed over the DER encoding of the chosen
			// certificate.
			this.lastSubject=getSubject(encodedCert.certificate);
			byte[] certBytes=getEncoded(encodedCert.certificate);
			settings.setEncoded(certBytes);
			settings.setName(getValidFrom(encodedCert.certificate));
			settings.setValidTo(getValidTo(encodedCert.certificate));
			settings.setEntries(getExtensions(encodedCert.certificate));
			settings.setIssuer(getIssuer(encodedCert.certificate));
			settings.setEntryName(encodedCert.subjectName);
			settings.setKeyAlgorithm(getKeyAlgorithm(encodedCert.certificate));
			settings.setFlags(getKeySize(encodedCert.certificate));
			settings.setSerialNumber(getSerialNumber(encodedCert.certificate));
			settings.setSignatureAlgorithm(getSignatureAlgorithm(encodedCert.certificate));
			settings.setSubject(this.lastSubject);
			settings.setMd5Fingerprint(CertUtil.digestToString("MD5",certBytes));
			settings.setSha1Fingerprint(CertUtil.digestToString("SHA1",certBytes));
			settings.setSha256Fingerprint(CertUtil.digestToString("SHA256",certBytes));
			settings.setVersion(getVersion(encodedCert.certificate));
			settings.setValue(encodedCert.friendlyName);
			// The enabled flag reports whether the certificate was generated around a bare key by
			// parseStoreData.
			settings.setEnabled(encodedCert.generated);
		}
		else
		{
			// With a key loaded but no certificate or public bytes, an empty CommandOptions is
			// returned instead of an error.
			if (this.storeKey==null)
				throw new ExceptionFormatter(272,"Cannot find specified certificate." );
		}
		// Stored for getRootCertificate, so that method depends on the most recent lookup.
		this.certificateBytes=settings.getEncoded();
		return settings;
	}
	@Override
	public void deleteEntry(String token1)
	{
		throw new ExceptionFormatter(702,"Not implemented." );
	}
	/**
	 * Re-encodes the certificate and returns a copy made by ByteUtil.copyOf.
	 */
	protected byte[] getEncoded(ExtendedCertificateChoice encodedCert)
	{
		return ByteUtil.copyOf(encodedCert.encode());
	}
	protected String getValidFrom(ExtendedCertificateChoice encodedCert)
	{
		// Both validity dates are parsed according to their ASN.1 time tag and formatted with the
		// same pattern.
		return DateUtil.formatDate(CertUtil.parseDate(encodedCert.certificate.tbsCertificate.validity.notBefore.expectedTag,encodedCert.certificate.tbsCertificate.validity.notBefore.timeString),"dd-MMM-yyyy HH:mm:ss");
	}
	protected String getValidTo(ExtendedCertificateChoice encodedCert)
	{
		return DateUtil.formatDate(CertUtil.parseDate(encodedCert.certificate.tbsCertificate.validity.notAfter.expectedTag,encodedCert.certificate.tbsCertificate.validity.notAfter.timeString),"dd-MMM-yyyy HH:mm:ss");
	}
	protected Vector getExtensions(ExtendedCertificateChoice encodedCert)
	{
		Vector v=new Vector();
		// Extensions are decoded only when the strict flag is set; otherwise an empty Vector is
		// returned.
		if (encodedCert.certificate.tbsCertificate.extensions.strict)
		{
			ExtensionSequence extensionList=new ExtensionSequence();
			extensionList.decode(encodedCert.certificate.tbsCertificate.extensions.content);
			v=CertUtil.toBinaryValues(extensionList);
		}
		return v;
	}
	protected String getIssuer(ExtendedCertificateChoice encodedCert)
	{
		return CertUtil.formatDn(encodedCert.certificate.tbsCertificate.issuer.inner);
	}
	protected static String getPublicKeyText(ExtendedCertificateChoice encodedCert)
	{
		return CertUtil.publicKeyPem(encodedCert.certificate.tbsCertificate.subjectPublicKeyInfo);
	}
	protected String getKeyAlgorithm(ExtendedCertificateChoice encodedCert)
	{
		return CertUtil.publicKeyAlgorithm(encodedCert.certificate.tbsCertificate.subjectPublicKeyInfo);
	}
	protected int getKeySize(ExtendedCertificateChoice encodedCert)
	{
		return CertUtil.publicKeySize(encodedCert.certificate.tbsCertificate.subjectPublicKeyInfo);
	}
	protected String getSerialNumber(ExtendedCertificateChoice encodedCert)
	{
	    byte[] serialBytes=encodedCert.certificate.tbsCertificate.serialNumber.value;
	    // The hex serial is left-padded to two digits per byte. For serial bytes 00 0A, BigInteger
	    // gives "A", which is padded to "000A".
	    String serialNo=new BigInteger(1,serialBytes).toString(16).toUpperCase();
        int len=serialNo.length();
        for(int i=len;i<serialBytes.length*2;i++)
          serialNo="0"+serialNo;
	    return serialNo;
	}
	protected String getSignatureAlgorithm(ExtendedCertificateChoice encodedCert)
	{
		return CertUtil.sigAlgName(encodedCert.certificate.signatureAlgorithm.algorithm.oid);
	}
	protected static String getSubject(ExtendedCertificateChoice encodedCert)
	{
		return CertUtil.formatDn(encodedCert.certificate.tbsCertificate.subject.inner);
	}
	protected String getVersion(ExtendedCertificateChoice encodedCert)
	{
		// The certificate's version number 0, 1 or 2 maps to V1, V2 or V3, and any other number to
		// an empty string.
		switch (((DefaultGroup)encodedCert.certificate.tbsCertificate.version.child).number)
		{
			case 0:
				return "V1";
			case 1:
				return "V2";
			case 2:
				return "V3";
			default:
				return "";
		}
	}
	@Override
	public PrivateKey getPrivateKey(String token1,String token2)
	{
		// The arguments are ignored; whichever key is loaded is returned.
		if (this.storeKey!=null)
			return this.storeKey.getPrivateKey();
		return null;
	}
	@Override
	public PublicKey getPublicKey(String token1,byte[] token2)
	{
		// A loaded key always takes precedence. Only without one are certificates searched by
		// subject or encoding.
		if (this.storeKey!=null)
			return this.storeKey.getPublicKey();
		CertificateEntry encodedCert=null;
	    for(int i=0;i<this.certEntries.size();i++)
	    {
	      CertificateEntry candidate=(CertificateEntry)this.certEntries.get(i);
	      // Unlike findCertificate, "*" and exact subject matches do not stop the scan, so the
	      // last matching certificate is chosen; a substring match still only fills an empty
	      // choice.
	      if (token1.equals("*"))
	        encodedCert=candidate;
	      else if( getSubject(candidate.certificate).equals(token1))
	        encodedCert=candidate;
	      else if( (encodedCert==null) && ( getSubject(candidate.certificate).indexOf(token1)>-1) )
	        encodedCert=candidate;
	      if( ByteUtil.bytesEqual(token2,getEncoded(candidate.certificate)))
	      	encodedCert=candidate;
		}
	    if (encodedCert==null)
	    	return null;
	    return extractPublicKey(encodedCert.certificate);
	}
	protected PublicKey extractPublicKey(ExtendedCertificateChoice encodedCert)
	{
		if (encodedCert==null)
			return null;
		return CertUtil.toPublicKey(encodedCert.certificate.tbsCertificate.subjectPublicKeyInfo);
	}
	/**
	 * Returns a public key as text, selected with the same rules as getPublicKey, but here a
	 * matching certificate is preferred over the loaded key.
	 */
	@Override
	public String encodeWithKey(String subjectCN, byte[] bFile)
	{
		CertificateEntry encodedCert=null;
    	for(int i=0;i<this.certEntries.size();i++)
    	{
		  CertificateEntry candidate=(CertificateEntry)this.certEntries.get(i);
		  if (subjectCN.equals("*"))
			encodedCert=candidate;
		  else if( getSubject(candidate.certificate).equals(subjectCN))
			encodedCert=candidate;
		  else if( (encodedCert==null) && ( getSubject(candidate.certificate).indexOf(subjectCN)>-1) )
			encodedCert=candidate;
		  if(ByteUtil.bytesEqual(bFile,getEncoded(candidate.certificate)))
			encodedCert=candidate;
		}
		byte[] keyBytes=DEFAULT_BYTES;
		PublicKey key=null;
		String algorithm="";
		if ((encodedCert!=null)&&(encodedCert.certificate!=null))
		{
			key=extractPublicKey(encodedCert.certificate);
			algorithm=getKeyAlgorithm(encodedCert.certificate);
		}
		else
		{
			if (this.storeKey!=null)
			{
				key=this.storeKey.getPublicKey();
				if (this.storeKey.getKeyType()==1)
					algorithm="RSA";
				else if (this.storeKey.getKeyType()==2)
					algorithm="DSA";
				else if (this.storeKey.getKeyType()==3)
					algorithm="ECC";
			}
		}
		if (key!=null)
			keyBytes=key.getEncoded();
		// Only RSA, DSA and ECC are wrapped in PEM; any other algorithm name returns the DER bytes
		// converted to a string as they are.
		if (algorithm.equals("RSA"))
			keyBytes=ByteUtil.pemEncode(keyBytes,"RSA PUBLIC KEY");
		else if (algorithm.equals("DSA"))
			keyBytes=ByteUtil.pemEncode(keyBytes,"DSA PUBLIC KEY");
		else if (algorithm.equals("ECC"))
			keyBytes=ByteUtil.pemEncode(keyBytes,"EC PUBLIC KEY");
		return ByteUtil.rawString(keyBytes);
	}
	@Override
	public String getPasswordFor(String subjectCN, String sernum)
	{
		try
		{
		  // Returns the loaded private key's encoding as PEM, labelled by getKeyType, or null when
		  // no key is loaded or any step throws.
		  if (this.storeKey==null)
			  return null;
		  PrivateKey pk=this.storeKey.getPrivateKey();
		  byte[] keyBytes=DEFAULT_BYTES;
		  if (pk!=null)
			  keyBytes=pk.getEncoded();
		  // A key type outside 1 to 3 leaves the bytes unwrapped.
		  switch(getKeyType())
		  {
		      case 1:
			      keyBytes=ByteUtil.pemEncode(keyBytes,"RSA PRIVATE KEY");
				  break;
			  case 2:
			      keyBytes=ByteUtil.pemEncode(keyBytes,"DSA PRIVATE KEY");
				  break;
			  case 3:
			      keyBytes=ByteUtil.pemEncode(keyBytes,"EC PRIVATE KEY");
				  break;
		  }
		  return ByteUtil.rawString(keyBytes);
		}
		catch(Exception e)
		{
			return null;
		}
	}
	@Override
	public boolean containsAlias(String token1)
	{
		try
		{
			// The alias is ignored; the result is true only when a private key was loaded.
			if (this.storeKey==null)
				return false;
			return this.storeKey.getPrivateKey()!=null;
		}
		catch(Exception e)
		{
			return false;
		}
	}
	@Override
	public String getAliasFor(String token1)
	{
		return "";
	}
	/**
	 * Returns the loaded key's type, -1 when only certificates are present, and 0 for an empty
	 * store.
	 */
	public int getKeyType()
	{
		if (this.storeKey==null)
		{
			if (this.certEntries.size()>0)
				return -1;
			else
				return 0;
		}
		else
			return this.storeKey.getKeyType();
	}
	/**
	 * Returns getKeyType rather than a count of entries.
	 */
	@Override
	public int size()	{return getKeyType();}
	@Override
	public CertificateWrapper[] getCertificateEntries(String token1)
	{
		Vector certs=new Vector();
		ExtendedCertificateChoice usercert=null;
    	for(int i=0;i<this.certEntries.size();i++)
    	{
    		CertificateEntry t=(CertificateEntry)this.certEntries.get(i);
    		// Entries are matched by exact subject name, and the last match wins. When nothing
    		// matches, the first entry is used.
    		if (t.subjectName.equals(token1))
    			usercert=t.certificate;
        }
		if (usercert==null)
		{
		    if (this.certEntries.size()>0)
		    {
		    	CertificateEntry t=(CertificateEntry)this.certEntries.get(0);
		    	usercert=t.certificate;
		    }
		}
		if (usercert!=null)
		{
			certs.add(new CertificateWrapper(ByteUtil.pemEncode(getEncoded(usercert),"CERTIFICATE")));
			// After the PEM of the chosen certificate, its verified issuers are appended in chain
			// order.
			addIssuers(usercert,certs);
		}
		return (CertificateWrapper[])certs.toArray(new CertificateWrapper[0]);
	}
	/**
	 * Recursively appends the issuer of userCert when a stored certificate with that subject
	 * verifies its signature. It stops at a self-issued certificate or when no candidate verifies.
	 */
	private void addIssuers(ExtendedCertificateChoice userCert,Vector certs)
	{
		String subjectCN=getSubject(userCert);
		String issuerCN=getIssuer(userCert);
		if(subjectCN.equals(issuerCN))
			return;
    	for(int i=0;i<this.certEntries.size();i++)
    	{
    		CertificateEntry t=(CertificateEntry)this.certEntries.get(i);
    		if (issuerCN.equals(getSubject(t.certificate)))
    		{
    			CertificateWrapper certRequest=new CertificateWrapper(ByteUtil.pemEncode(getEncoded(t.certificate),"CERTIFICATE"));
    			try
    			{
    				// Only the first candidate whose signature check passes is followed. A
    				// CryptoException3 skips that candidate and moves on to the next one.
    				if (CertUtil.verifySignature(userCert.certificate,certRequest))
    				{
    					certs.add(certRequest);
    					addIssuers(t.certificate,certs);
    					return;
    				}
    			}
    			catch(CryptoException3 cfe){}
    		}
        }
	}
	@Override
	public void importStore(CertificateLog cv) throws Exception
	{
    	// Every stored certificate, generated ones included, is logged as PEM with its subject,
    	// issuer and serial, and false as the last argument.
    	for(int i=0;i<this.certEntries.size();i++)
    	{
    		ExtendedCertificateChoice cert=((CertificateEntry)this.certEntries.get(i)).certificate;
    		cv.logCertificate( ByteUtil.pemEncode(getEncoded(cert),"CERTIFICATE") ,getSubject(cert), getIssuer(cert), getSerialNumber( cert), false);
        }
		
	}
	@Override
	public Certificate[] getCertificateChain(String keyName)
	{
		// Converts the PEM entries from getCertificateEntries into Certificate objects in the same
		// order.
		CertificateWrapper[] requests=getCertificateEntries(keyName);
		Certificate[] result=new Certificate[requests.length];
		for(int i=0;i<requests.length;i++)
			result[i]=CertUtil.certificateFromBytes(requests[i].getRawCertificate());
		return result;
	}
	/**
	 * Like the other write, key-generation and signing methods below, this rejects the call with
	 * code 702; the store's contents change only through load and storeBlob.
	 */
	@Override
	public void setKeyEntry(String alias,Certificate certificate,PrivateKey privateKey,String password,Certificate[] chain)
	{
		throw new ExceptionFormatter(702,"Functionality not available");
	}
	public void generateKey(String arg1,int arg2,int arg3,int arg4,CertificateWrapper arg5,CommandOptions arg6,Vector arg7,String arg8,int arg9,String arg10)
	{
		throw new ExceptionFormatter(702,"Functionality not available");	
	}
	public byte[] exportKey(String keyname)
	{
		throw new ExceptionFormatter(702,"Functionality not available");	
	}
	public void updatePin(String CN,String sernum,String pin,int arg4)
	{
		throw new ExceptionFormatter(702,"Functionality not available");	
	}
	public void importData(byte[] arg1,String arg2,String arg3,int arg4)
	{
		throw new ExceptionFormatter(702,"Functionality not available");	
	}
	@Override
	public void createCertificateRequest(String arg1,int arg2,int arg3,int arg4,CertificateWrapper arg5,CommandOptions arg6,Vector arg7,String arg8,int arg9,String arg10)
	{
		throw new ExceptionFormatter(702,"Functionality not available");	
	}
	public String sign(byte[] tbsBytes,long signingTime,int signDigest,int signMethod,String certificateFilename)
	{
		throw new ExceptionFormatter(702,"Functionality not available");	
	}
	@Override
	public X509Certificate getRootCertificate()
	{
		// Returns null when certificateBytes is null or empty; otherwise builds the certificate
		// from the encoding left by the last findCertificate call.
		if (this.certificateBytes==null || this.certificateBytes.length==0)
			return null;
		return CertUtil.certificateFromBytes(this.certificateBytes);
	}
	public void setX509Certificate(X509Certificate certificate)
	{
		throw new ExceptionFormatter(702,"Functionality not available");	
	}
}

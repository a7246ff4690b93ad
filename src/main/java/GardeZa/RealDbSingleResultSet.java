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
	protected BaseFunction storeKey=null;
	protected String keyName="";
	protected String password="";
	protected Vector certEntries=new Vector();
	protected String lastSubject="";
	protected int formatCode=0;
	protected byte[] certificateBytes=DEFAULT_BYTES;
	protected byte[] auxBytes=DEFAULT_BYTES;
	protected byte[] publicKeyBytes=DEFAULT_BYTES;
	protected String encodedText=null;
	public static final String OPENSSH_MAGIC="openssh-key-v1";
	
	protected RealDbSingleResultSet() {super(new Object());}
	/**
	 * "*" is stored as an empty name.
	 */
	public void setKeyName(String name) {this.keyName=ByteCodec.normalizeKeyName(name);if (this.keyName.equals("*")) this.keyName="";}

	@Override
	public void load(int formatCode,byte[] keyData,String password)	{this.password=password;this.formatCode=formatCode;parseStoreData(formatCode,keyData);}
	@Override
	public void clear()	{this.encodedText=null;}
	
	/**
	 * formatCode selects the container. Codes 6, 8, 13, 14 and 16 carry an outer text encoding
	 * that is removed first, and the original text is kept in encodedText. PEM blocks found in the
	 * text are tried before any format-specific branch.
	 */
	private void parseStoreData(int formatCode,byte[] keyData)
	{
		String xml=ByteCodec.decodeString(keyData);
		if ((formatCode==6)||(formatCode==8)||(formatCode==13)||(formatCode==14)||(formatCode==16))
		{
			this.encodedText=xml;
			keyData=CertUtil.decodeText(xml);
			xml=ByteCodec.asciiString(keyData);
		}
		if (ByteCodec.isBlank(xml))
			return;
		// Remembered so the generated-certificate step below can tell whether this load added
		// certificates, not whether the store holds any.
		int countInitial=this.certEntries.size();
		RegexMatch incoming=CertUtil.pemPattern.match(xml);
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

				// A PEM block without a recognised type word gets its private/public choice from
				// whether a password was supplied. Formats 6-9 reject such blocks, and 10 and 13
				// treat them as SSH2 data.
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
					if ((this.password!=null)&&(this.password.length()>0))
						controlToken5="PRIVATE";
					else
						controlToken5="PUBLIC";
				}
				if ((controlToken2!=null)&&controlToken2.equalsIgnoreCase("CERTIFICATE"))
				{
					CertEntry encodedCert1=new CertEntry();
					encodedCert1.cert=decodeCertificate(CertUtil.decodeBase64(ByteCodec.asciiBytes(controlToken7)));
					encodedCert1.subject=getSubject(encodedCert1.cert);
					this.certEntries.add(encodedCert1);
					
				}
				else
				{
					// The full PEM block text is kept for public keys; findCertificate later
					// reports fingerprints from it.
					if (ByteCodec.equalsIgnoreCase(controlToken5,"PUBLIC"))
					{
						this.publicKeyBytes=ByteCodec.asciiBytes(controlToken1);
					}
					// Each key block overwrites storeKey, so with several key blocks the last one
					// wins.
					this.storeKey=keyFromPemText(controlToken7,this.password,controlToken6,controlToken5,controlToken3,this.keyName);
				}
			}while(incoming.next());
		}
		else if ((formatCode==6) || (formatCode==7))
		{
			try
			{
				CertEntry encodedCert1=new CertEntry();
				encodedCert1.cert=decodeCertificate(CertUtil.decodeBase64(keyData));
				encodedCert1.subject=getSubject(encodedCert1.cert);
				this.certEntries.add(encodedCert1);
			}
			catch(ExceptionFormatter fe)
			{
				throw new ExceptionFormatter(271,"Cannot open certificate store: could not read store data.");
			}
		}
		else if ((formatCode==16) || (formatCode==17))
		{
			 // XML is accepted only if it mentions one of these elements. The parse must also
			 // yield at least one certificate or key, otherwise it fails with the same message.
			 if ((xml.indexOf("DSAKeyValue")<0) && (xml.indexOf("RSAKeyValue")<0)&& (xml.indexOf("X509Data")<0))
				throw new ExceptionFormatter(271,"Cannot open certificate store: XML encoding method is unknown.");
			 RsbParser parser=new RsbParser(null,new Object());
			 parser.setRelaxed(true);
			 parser.parse(xml);
			 Vector keys=new Vector();
			 collectXmlItems(parser.root,this.keyName,this.certEntries,keys);
			if(this.certEntries.size()>0 || keys.size()>0)
			{
				if (keys.size()>0)
				{
					// Only the first key found in document order is kept.
					this.storeKey=(BaseFunction)keys.get(0);
				}
			}
			else
				throw new ExceptionFormatter(271,"Cannot open certificate store: XML encoding method is unknown.");
		}
		else if ((formatCode==13) || (formatCode==10))
		{
			// If the SSH2 pattern does not match, the whole input is treated as the Base64 key
			// body.
			RegexMatch ssh2=CertUtil.ssh2Pattern.match(xml);
			if (ssh2.found())
				keyData=ByteCodec.encodeString(ssh2.group(6));
			this.publicKeyBytes=keyData;
			this.storeKey=parseKeyBlock(keyData,"","","PUBLIC","SSH2 PUBLIC",this.keyName);
		}
		else if ((formatCode==8) || (formatCode==9))
		{
			try
			{
				CertEntry encodedCert1=new CertEntry();
				encodedCert1.cert=decodeCertificate(CertUtil.decodeBase64(keyData));
				encodedCert1.subject=getSubject(encodedCert1.cert);
				this.certEntries.add(encodedCert1);
			}
			catch(ExceptionFormatter fe)
			{
				throw new ExceptionFormatter(fe,271,"Invalid certificate.");
			}
		}
		else if ((formatCode==14) || (formatCode==15))//ppk
		{
			RegexMatch ppk=CertUtil.ppkPattern.match(xml);
			if(ppk.found())
				this.storeKey=keyFromSshBlock(ppk,this.password,this.keyName);
			else
			{
				throw new ExceptionFormatter(271,"Cannot open certificate store: PPK encoding method is unknown.");
			}
		}
		else
			throw new ExceptionFormatter(271,"Cannot open certificate store: could not read store data.");
		// Runs only when this load added no certificate but yielded a private key. A self-signed
		// certificate is generated around the key so that lookups, chains and listings have an
		// entry to return; the entry is flagged as generated.
		if (this.certEntries.size()==countInitial&&this.storeKey!=null&&this.storeKey.getPrivateKey()!=null)// no cert found but the key is found, make a cert and pretend its there
		{
			CertEntry encodedCert1=new CertEntry();
			encodedCert1.cert=wrapKeyInCertificate(this.storeKey);
			// The Base64 result is discarded; the call only exercises encoding of the new
			// certificate.
			ByteCodec.base64Encode(getEncoded(encodedCert1.cert));
			encodedCert1.subject=getSubject(encodedCert1.cert);
			encodedCert1.generated=true;
			this.certEntries.add(encodedCert1);
		}
	}
	private static ExtendedCertificateChoice wrapKeyInCertificate(BaseFunction key)
	{
		ExtendedCertificateChoice ecc=new ExtendedCertificateChoice();
		Object keyObj=null;
		if(key.getKeyType()==2)
			keyObj=CertUtil.toKeyPair((DSAPrivateKey)key.getPrivateKey(),(DSAPublicKey)key.getPublicKey());
		else if(key.getKeyType()==3)
			keyObj=CertUtil.toKeyPair((ECPrivateKey)key.getPrivateKey(),(ECPublicKey)key.getPublicKey());
		else
			keyObj=CertUtil.toKeyPair((RSAPrivateKey)key.getPrivateKey(),(RSAPublicKey)key.getPublicKey());
		try
		{
			ecc.certificate=CertUtil.createSelfSignedCertificate(keyObj,"CN=pem_key_"+ByteCodec.uniqueId(),1,0,365,null,null,"SHA1");
		}
		catch(CryptoException cfe)
		{
			throw new ExceptionFormatter(cfe);
		}
		return ecc;
	}
	private static ExtendedCertificateChoice decodeCertificate(byte[] encoded)
	{
		ExtendedCertificateChoice ecc=new ExtendedCertificateChoice();
		ecc.decode(encoded);
		return ecc;
	}
	/**
	 * Walks the XML tree depth-first. X509Data and key-value elements are handled without
	 * descending into them, and other elements are searched recursively. Unrecognised children of
	 * a key element are ignored, and missing ones stay unset.
	 */
	private static void collectXmlItems(XmlNode pko,String inputKeyName,Vector certs,Vector c)
	{
		if (pko==null)
			return;
		if (pko.isNamed("X509Data"))
		{
			XmlNode child=pko.findChild("X509Certificate");
			if (child!=null)
			{
				CertEntry encodedCert1=new CertEntry();
				encodedCert1.cert=decodeCertificate(ByteCodec.base64Decode(child.getText()));
				encodedCert1.subject=getSubject(encodedCert1.cert);
				certs.add(encodedCert1);
			}
		}
		else if (pko.isNamed("RSAKeyValue"))
		{
			RsaKeyParams rsaKey=new RsaKeyParams();
			for(int i=0;i<pko.getChildCount();i++)
			{
				XmlNode child=pko.getChild(i);
				if (child.isNamed("Modulus"))
				{
					rsaKey.modulus=ByteCodec.base64Decode(child.getText());
				}
				else if (child.isNamed("Exponent"))
				{
					rsaKey.publicExponent=ByteCodec.base64Decode(child.getText());
				}
				else if (child.isNamed("D"))
				{
					rsaKey.privateExponent=ByteCodec.base64Decode(child.getText());
				}
				else if (child.isNamed("P"))
				{
					rsaKey.p=ByteCodec.base64Decode(child.getText());
				}
				else if (child.isNamed("Q"))
				{
					rsaKey.q=ByteCodec.base64Decode(child.getText());
				}
				else if (child.isNamed("InverseQ"))
				{
					rsaKey.inverseQ=ByteCodec.base64Decode(child.getText());
				}
			}
			c.add(new RsaKeyDecoder2(rsaKey,inputKeyName));
		}
		else if (pko.isNamed("DSAKeyValue"))
		{
			Attribute32 dsaKey=new Attribute32();
			for(int i=0;i<pko.getChildCount();i++)
			{
				XmlNode child=pko.getChild(i);
				if (child.isNamed("P"))
				{
					dsaKey.p=ByteCodec.base64Decode(child.getText());
				}
				else if (child.isNamed("Q"))
				{
					dsaKey.q=ByteCodec.base64Decode(child.getText());
				}
				else if (child.isNamed("G"))
				{
					dsaKey.g=ByteCodec.base64Decode(child.getText());
				}
				else if (child.isNamed("Y"))
				{
					dsaKey.y=ByteCodec.base64Decode(child.getText());
				}
				else if (child.isNamed("X"))
				{
					dsaKey.x=ByteCodec.base64Decode(child.getText());
				}
			}
			c.add(new CipherException(dsaKey,inputKeyName));
		}
		else
		{
			for(int i=0;i<pko.getChildCount();i++)
			{
				XmlNode child=pko.getChild(i);
				collectXmlItems(child,inputKeyName,certs,c);
			}
		}

	}
	/**
	 * The PPK public blob names the algorithm and the private blob is decrypted with the password.
	 * Only ssh-rsa and ssh-dss are accepted.
	 */
	private static BaseFunction keyFromSshBlock(RegexMatch keyBlock,String password,String nativeKeyName)
	{
		String s5=keyBlock.group(3);
		String keyData=keyBlock.group(6);
		String wrappedData=keyBlock.group(8);

		AbstractByteBuffer privateBuffer=new AbstractByteBuffer(CertUtil.decryptPpkBlob(CertUtil.decodeBase64(ByteCodec.asciiBytes(wrappedData)),password,s5));
		AbstractByteBuffer publicBuffer=new AbstractByteBuffer(CertUtil.decodeBase64(ByteCodec.asciiBytes(keyData)));
		String s="";
		try
		{
			s=publicBuffer.readString();
		}
		catch (ExceptionFormatter fe)
		{
			throw new ExceptionFormatter(fe,271,"Cannot open certificate store: unknown key structure. Please verify that the PEM data is correctly encoded.");
		}

		if (s.equalsIgnoreCase("ssh-rsa"))
			return new PpkRsaKey(publicBuffer,privateBuffer,nativeKeyName);
		else if (s.equalsIgnoreCase("ssh-dss"))
			return new PpkDsaKey(publicBuffer,privateBuffer,nativeKeyName);
		else
			throw new ExceptionFormatter(271,"Cannot open certificate store: unrecognized SSH public key algorithm.");
	}
	private static BaseFunction keyFromPemText(String text,String password,String controlToken1,String s3,String s5,String nativeKeyName)
	{
		return parseKeyBlock(ByteCodec.asciiBytes(text),password,controlToken1,s3,s5,nativeKeyName);
	}
	/**
	 * Chooses a decoder from the PEM label in s5 and the PRIVATE/PUBLIC word in s3. Any header
	 * text is scanned first for DEK-Info, which selects legacy encrypted PEM. Throws if no branch
	 * builds a key.
	 */
	private static BaseFunction parseKeyBlock(byte[] binaryDerEncoded,String password,String controlToken1,String s3,String s5,String nativeKeyName)
	{
		byte[] iv=null;
		String ivB64=null;
		boolean publicOnly=(s3==null)||!s3.equalsIgnoreCase("PRIVATE");
		BaseFunction key=null;
		if ((controlToken1!=null)&&(controlToken1.length()>0))
		{
			RegexMatch pem2=CertUtil.headerPattern.match(controlToken1);
			if (pem2.found())
			{
				do
				{
					String controlToken2=pem2.group(1);
					String controlToken3=pem2.group(2);
					if ((controlToken3!=null)&&(controlToken3.length()>0))
					{
						controlToken3=controlToken3.trim();
						// DEK-Info is "cipher,hex-IV". parts[0] names the cipher and parts[1] is
						// hex-decoded into iv. A value without a comma makes parts[1] out of
						// range.
						if (controlToken2.equalsIgnoreCase("DEK-Info"))
						{
							String[] parts=ByteCodec.split(controlToken3,",",true);
							ivB64=parts[0];
							iv=ByteCodec.decodeHex(8,ByteCodec.asciiBytes(parts[1]));
						}
					}
				}
				while(pem2.next());
			}
		}
		// Base64 is removed before any branch, so every decoder receives binary DER or SSH wire
		// data.
		binaryDerEncoded=CertUtil.decodeBase64(binaryDerEncoded);
		if (s5.equalsIgnoreCase("SSH2 ENCRYPTED PRIVATE"))
		{
			AbstractByteBuffer buffer=new AbstractByteBuffer(binaryDerEncoded);
			// The SSH2 encrypted container must begin with this fixed integer; the int after it is
			// read and ignored.
			if (buffer.readInt()!=1064303083)
				throw new ExceptionFormatter(271,"Cannot open certificate store: invalid header in \""+s5+"\" data.");
			buffer.readInt();
			String type=buffer.readString();
			String mode=buffer.readString();
			byte[] cipherText=buffer.readBytes();
			byte[] data=CertUtil.decryptPem(cipherText,password,mode,null,true);
			String keyStructureTest=type.toLowerCase();
			if (keyStructureTest.startsWith("if-modn{sign{rsa"))
				key=new PasswordProtectedKey2(data,nativeKeyName);
			else if (keyStructureTest.startsWith("dl-modp{sign{dsa"))
				key=new PrivateKeyDecoder4(data,nativeKeyName);
			else if (keyStructureTest.startsWith("ec-modp"))
				key=new JweContainer(data,nativeKeyName);
		}
		else if (s5.equalsIgnoreCase("SSH2 PUBLIC"))
		{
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
			// Unencrypted or PKCS#8-encrypted labels go to the PKCS#8 decoder only when no
			// DEK-Info was seen. A DEK-Info header sends even a plain "PRIVATE" label to the
			// legacy decryption path.
			if (ivB64==null && iv==null && (s5.equalsIgnoreCase("ENCRYPTED PRIVATE")||s5.equalsIgnoreCase("PRIVATE")))
			{
				key=decodePkcs8PrivateKey(binaryDerEncoded,false,s5.equalsIgnoreCase("ENCRYPTED PRIVATE"),password,nativeKeyName);
			}
			else if (s5.equalsIgnoreCase("OPENSSH PRIVATE"))
			{
				key=decodeOpenSshKey(binaryDerEncoded,password,nativeKeyName);
			}
			else
			{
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
			if (s5.equalsIgnoreCase("RSA PUBLIC"))
				key=new EncryptedRsaPrivateKey(binaryDerEncoded,nativeKeyName);
			else if (s5.equalsIgnoreCase("DSA PUBLIC"))
				key=new DsaPrivateKey2(binaryDerEncoded,nativeKeyName);
			else if (s5.equalsIgnoreCase("EC PUBLIC"))
				key=new EcKeyParser(binaryDerEncoded,nativeKeyName);
			else if (s5.equalsIgnoreCase("PUBLIC"))
				key=decodePublicKey(binaryDerEncoded,nativeKeyName);
		}
		if (key==null)
			throw new ExceptionFormatter(271,"Cannot open certificate store: the private key format is unknown.");
		return key;
	}
	/**
	 * Derives 48 bytes and splits them: the first 32 go to keyOutput and the last 16 to ivOutput.
	 * For any kdfName other than "bcrypt" nothing is written, so both outputs keep their
	 * zero-filled contents.
	 */
	static void bcryptPbkdf(String password,String kdfName,byte[] opensshSaltBytes,int rounds,byte[] keyOutput,byte[] ivOutput) throws CryptoException
	{
		if(ByteCodec.equalsIgnoreCase(kdfName,"bcrypt"))
		{
			byte[] key=new byte[48];
			byte[] out = new byte[32];
			byte[] shapwd = new byte[32];
			int complen=48;
			// With complen 48 and a 32-byte block, stride is (48+31)/32 = 2 and xi is (48+1)/2 =
			// 24, so each round supplies 24 bytes.
			int stride=(complen + out.length - 1) / out.length;
			int xi=(complen + stride - 1) / stride;
			int remaining=complen;

			Digest2 digest=CipherUtil.createDigest("sha512");
			digest.reset();
			byte[] passwordBytes=ByteCodec.asciiBytes(password);
			digest.update(passwordBytes,0,passwordBytes.length);
			byte[] shapwd_clone=CipherUtil.finish(digest);

			byte[] tmpsalt=new byte[opensshSaltBytes.length + 4];
			ArrayUtil.copy(opensshSaltBytes,0,tmpsalt,0,opensshSaltBytes.length);

			int count=1;
			while (remaining > 0)
			{
				// Appends the 1-based block counter to the salt as a big-endian 32-bit value,
				// giving a distinct input for each round.
				tmpsalt[opensshSaltBytes.length] = (byte)((count & ~(0xffffff)) >> 24);
				tmpsalt[opensshSaltBytes.length + 1] = (byte)((count & 0x00ff0000) >> 16);
				tmpsalt[opensshSaltBytes.length + 2] = (byte)((count & 0x0000ff00) >> 8);
				tmpsalt[opensshSaltBytes.length + 3] = (byte)(count & 0x000000ff);
				digest.reset();
				digest.update(tmpsalt, 0, tmpsalt.length);
				RsaCrtKeyFunction2.hash(shapwd_clone, CipherUtil.finish(digest), out);
				System.arraycopy(out, 0, shapwd, 0, shapwd.length);
				// Round 1 is the hash computed above. Each later round rehashes the previous
				// result and XORs it into out, so rounds below 2 leave out as the single first
				// hash.
				for (int i = 1; i < rounds; i++)
				{
					digest.reset();
					digest.update(shapwd, 0, shapwd.length);
					RsaCrtKeyFunction2.hash(shapwd_clone, CipherUtil.finish(digest), shapwd);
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
					// Output is interleaved rather than concatenated. Round 1 (count 1) fills
					// indices 0,2,...,46 and round 2 fills 1,3,...,47. Two rounds of 24 bytes each
					// therefore fill all 48.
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
			System.arraycopy(key,0,keyOutput,0,keyOutput.length);
			// The IV is taken from key[32..47], after the 32 bytes copied to keyOutput.
			System.arraycopy(key,32,ivOutput,0,ivOutput.length);
		}
	}
	/**
	 * Reads the openssh-key-v1 layout in order: magic, cipher name, KDF name and options, key
	 * count, public blob, then the private section. Every read advances the buffer, so skipping a
	 * read misaligns everything after it.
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
			if (!buffer.readCString().equalsIgnoreCase(OPENSSH_MAGIC))
				throw new ExceptionFormatter("Error decoding MAGIC.");
			buffer.readString();
			String kdfName=buffer.readString();
			// With kdf "none" the options field is read as one empty string. Otherwise it holds a
			// length, the salt and the round count.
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
			buffer.readInt();
			buffer.readInt();

			// Called even when kdfName is "none"; in that case it leaves the key and IV buffers
			// untouched and they are not used.
			bcryptPbkdf(password,kdfName,opensshSaltBytes,rounds,shapwd,ivbytes);

			String s1=buffer.readString();
			// Public-key fields are skipped here because the private section repeats them.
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
			else if (s1.equalsIgnoreCase("ecdsa-sha2-nistp256"))
			{
				buffer.readString();
				buffer.readBytes();
			}
			else if (s1.equalsIgnoreCase("ssh-ed25519"))
			{
				buffer.readBytes();
			}
			// For an encrypted key this int is the length of the ciphertext that follows. That
			// many raw bytes are decrypted and the buffer is refilled with the plaintext.
			int checkint1=buffer.readInt();
			if (ByteCodec.equalsIgnoreCase(kdfName,"bcrypt"))
			{
				BlockCipher5 cipher=null;
				try
				{
					cipher=CipherUtil.createCipher("aes");
				}
				catch(Exception e)
				{
					throw new ExceptionFormatter(271,ExceptionFormatter.describe(e));
				}
				CipherUtil.setMode(cipher,1);
				CipherUtil.setPadding(cipher,1);

				byte[] decoded=cipher.init(shapwd,ivbytes).update(buffer.readRaw(checkint1),0,checkint1);

				// Replaces the buffer contents so the private-section reads below work the same
				// for encrypted and unencrypted keys.
				buffer.clear();
				buffer.write(decoded,0,decoded.length);
			}

			// Skips the two check integers at the start of the private section; they are not
			// compared.
			buffer.readInt();
			buffer.readInt();
			String s2=buffer.readString();
			if (s2.equalsIgnoreCase("ssh-rsa"))
			{
				RsaKeyParams rsaKey=new RsaKeyParams();
				rsaKey.modulus=buffer.readBytes();
				rsaKey.publicExponent=buffer.readBytes();
				rsaKey.privateExponent=buffer.readBytes();
				// In OpenSSH order the coefficient comes before p and q, unlike the XML layout.
				rsaKey.inverseQ=buffer.readBytes();//coefficient
				rsaKey.p=buffer.readBytes();//p
				rsaKey.q=buffer.readBytes();//q
				key=new RsaKeyDecoder2(rsaKey,keyNativeName);
			}
			else if (s2.equalsIgnoreCase("ssh-dss"))
			{
				Attribute32 dsaKey=new Attribute32();
				dsaKey.p=buffer.readBytes();//p
				dsaKey.q=buffer.readBytes();//q
				dsaKey.g=buffer.readBytes();//g
				dsaKey.y=buffer.readBytes();//y
				dsaKey.x=buffer.readBytes();//x
				key=new CipherException(dsaKey,keyNativeName);
			}
			else if (s2.equalsIgnoreCase("ecdsa-sha2-nistp256"))
			{
				String snistp=buffer.readString();
				snistp=EcUtil.curveName(snistp);
				ECPoint w=EcUtil.decodePoint(buffer.readBytes(),snistp);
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
	 * When encrypted, only PBES2 with PBKDF2 (HMAC-SHA1) and DES-EDE3-CBC is decrypted. Other
	 * schemes throw before any decryption. The algorithm OID is then read from the second element
	 * of the PrivateKeyInfo.
	 */
	private static BaseFunction decodePkcs8PrivateKey(byte[] keyData, boolean decode,boolean encrypted,String password,String Base64EncodeKeyName)
	{
		BaseFunction key=null;
		try
		{
			if (decode)
			{
				keyData=CertUtil.decodeBase64(keyData);
			}
			if (encrypted)
			{
				ByteBuilder2 node1=new ByteBuilder2(keyData);
				keyData=node1.child(0).childContent(1);
				String encryptionOid=node1.child(0).child(0).oid();
				String kdfOid=node1.child(0).child(0).child(1).child(0).oid();
				ByteBuilder2 kdfParamSeq=node1.child(0).child(0).child(1).child(0).child(1);
				byte[] saltBytes=kdfParamSeq.content();
				int iterationCount=kdfParamSeq.intValue();
				ByteBuilder2 encSchemeSeq=node1.child(0).child(0).child(1).child(1);
				String encryptionScheme=encSchemeSeq.oid();
				byte[] iv=encSchemeSeq.content();
				if ((!kdfOid.equals("1.2.840.113549.1.5.12")) || (!encryptionOid.equals("1.2.840.113549.1.5.13")))
					throw new ExceptionFormatter(271,"Failed to decode PKCS8 private key: we only support pkcs5PBKDF2 & pkcs5PBES2.");
				if ((!encryptionScheme.equals("1.2.840.113549.3.7")))
					throw new ExceptionFormatter(271,"Failed to decode PKCS8 private key: we only support DES-EDE3-CBC encryption schema.");
				keyData=CertUtil.decryptPbes2(keyData,password,"DES-EDE3-CBC",saltBytes,false,"hmacsha1",iterationCount,iv);
			}
			ByteBuilder2 node1=new ByteBuilder2(keyData);
			// Steps into the outer sequence; child(0) is the version, so the algorithm identifier
			// is child(1).
			node1.advance();
			String keyAlgoOid=node1.child(1).oid();
			if (keyAlgoOid.equals("1.2.840.113549.1.1.1"))
				key=new RsaPrivateKey3(keyData,Base64EncodeKeyName);
			else if (keyAlgoOid.equals("1.2.840.10040.4.1"))
				key=new DsaPrivateKeyParser(keyData,Base64EncodeKeyName);
			else if (keyAlgoOid.equals("1.2.840.10045.2.1"))
				key=new BlockCipherKeyUtil(keyData,Base64EncodeKeyName);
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
	/**
	 * A SubjectPublicKeyInfo has no version, so the algorithm identifier is child(0) here.
	 */
	private static BaseFunction decodePublicKey(byte[] keyData,String Base64EncodeKeyName)
	{
		BaseFunction key=null;
		try
		{
			ByteBuilder2 node1=new ByteBuilder2(keyData);
			node1.advance();
			String keyAlgoOid=node1.child(0).oid();
			if (keyAlgoOid.equals("1.2.840.113549.1.1.1"))
				key=new EncryptedRsaPrivateKey(keyData,Base64EncodeKeyName);
			else if (keyAlgoOid.equals("1.2.840.10040.4.1"))
				key=new DsaPrivateKey2(keyData,Base64EncodeKeyName);
			else if (keyAlgoOid.equals("1.2.840.10045.2.1"))
				key=new EcKeyParser(keyData,Base64EncodeKeyName);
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
	@Override
	public CommandOptions getInfoByIssuerAndSerial(String token1,String token2)
	{
		return findCertificate(token1,token2,"",null);
	}
	@Override
	public CommandOptions getInfoBySubject(String token1,byte[] token2)
	{
		return findCertificate("","",token1,token2);
	}
	/**
	 * Matching is by issuer and serial when both are non-empty; the serial is compared
	 * case-insensitively. Otherwise it is by subject: "*" takes the first entry, an exact or
	 * normalised match stops the search, and a substring match is kept only as a fallback. A
	 * matching encoding in token4 overrides both.
	 */
	protected CommandOptions findCertificate(String token1,String token2,String token3,byte[] token4)
	{
		String s=null;
		CertEntry encodedCert=null;
	    for(int i=0;i<this.certEntries.size();i++)
	    {
	      CertEntry candidate=(CertEntry)this.certEntries.get(i);
	      if( (token1.length()>0) && (token2.length()>0) )
	      {
	        String cn=getIssuer(candidate.cert);
	        String sernum=getSerialNumber(candidate.cert);
	        if(cn.equals(token1) && sernum.toUpperCase().equals(token2.toUpperCase()) )
	          encodedCert=candidate;
	      }
	      else
	      {
	        s=getSubject(candidate.cert);
	        if(token3.equals("*"))
	        {
	          encodedCert=candidate;
	          break;
	        }
	        if(ByteCodec.equalsIgnoreCase(s,token3) ||ByteCodec.equalsIgnoreCase(CertUtil.normalizeName(s),CertUtil.normalizeName(token3)))
	        {
	          encodedCert=candidate;
	          break;
	        }
	        else if( (encodedCert==null) &&( (s.toLowerCase().indexOf(token3.toLowerCase())>-1  ) || (CertUtil.normalizeName(s).toLowerCase().indexOf(CertUtil.normalizeName(token3.toLowerCase()))>-1)) )
	          encodedCert=candidate;
	        if( ByteCodec.bytesEqual(token4,getEncoded(candidate.cert)))
	        	encodedCert=candidate;
	 	  }
	    }
		CommandOptions settings=new CommandOptions();
		// When a public key was loaded from text, its details are returned instead of any matched
		// certificate, and fingerprints are taken over the decoded key bytes.
		if ((this.publicKeyBytes!=null)&&(this.publicKeyBytes.length>0))
		{
			settings.setEncoded(this.publicKeyBytes);
			if (this.storeKey.getKeyType()==1)
				settings.setKeyAlgorithm("RSA");
			else if (this.storeKey.getKeyType()==2)
				settings.setKeyAlgorithm("DSA");
			byte[] certBytes=DEFAULT_BYTES;
			if (!CertUtil.pemPattern.match(ByteCodec.bytesToText(this.publicKeyBytes)).found())
				certBytes=CertUtil.decodeBase64(this.publicKeyBytes);
			else
				certBytes=CertUtil.decodePem(this.publicKeyBytes);
			settings.setMd5Fingerprint(CertUtil.fingerprint("MD5",certBytes));
			settings.setSha1Fingerprint(CertUtil.fingerprint("SHA1",certBytes));
			settings.setSha256Fingerprint(CertUtil.fingerprint("SHA256",certBytes));
			if (this.storeKey!=null)
				settings.setKeySize(this.storeKey.getKeySize());
		}
		else if (encodedCert!=null)
		{
			this.lastSubject=getSubject(encodedCert.cert);
			byte[] certBytes=getEncoded(encodedCert.cert);
			settings.setEncoded(certBytes);
			settings.setValidFrom(getValidFrom(encodedCert.cert));
			settings.setValidTo(getValidTo(encodedCert.cert));
			settings.setExtensions(getExtensions(encodedCert.cert));
			settings.setIssuer(getIssuer(encodedCert.cert));
			settings.setEntrySubject(encodedCert.subject);
			settings.setKeyAlgorithm(getKeyAlgorithm(encodedCert.cert));
			settings.setKeySize(getKeySize(encodedCert.cert));
			settings.setSerialNumber(getSerialNumber(encodedCert.cert));
			settings.setSignatureAlgorithm(getSignatureAlgorithm(encodedCert.cert));
			settings.setSubject(this.lastSubject);
			settings.setMd5Fingerprint(CertUtil.fingerprint("MD5",certBytes));
			settings.setSha1Fingerprint(CertUtil.fingerprint("SHA1",certBytes));
			settings.setSha256Fingerprint(CertUtil.fingerprint("SHA256",certBytes));
			settings.setVersion(getVersion(encodedCert.cert));
			settings.setLabel(encodedCert.label);
			settings.setGenerated(encodedCert.generated);
		}
		else
		{
			// No certificate and no raw public key is an error only when no key was loaded either;
			// with a key the settings come back empty.
			if (this.storeKey==null)
				throw new ExceptionFormatter(272,"Cannot find specified certificate." );
		}
		// Kept so that getX509Certificate returns the certificate from the most recent lookup.
		this.certificateBytes=settings.getEncoded();
		return settings;
	}
	@Override
	public void removeEntry(String token1)
	{
		throw new ExceptionFormatter(702,"Not implemented." );
	}
	protected byte[] getEncoded(ExtendedCertificateChoice encodedCert)
	{
		return ByteCodec.toByteArray(encodedCert.getEncoded());
	}
	protected String getValidFrom(ExtendedCertificateChoice encodedCert)
	{
		return DateUtil.format(CertUtil.toDate(encodedCert.certificate.tbs.validity.notBefore.content,encodedCert.certificate.tbs.validity.notBefore.tag),"dd-MMM-yyyy HH:mm:ss");
	}
	protected String getValidTo(ExtendedCertificateChoice encodedCert)
	{
		return DateUtil.format(CertUtil.toDate(encodedCert.certificate.tbs.validity.notAfter.content,encodedCert.certificate.tbs.validity.notAfter.tag),"dd-MMM-yyyy HH:mm:ss");
	}
	protected Vector getExtensions(ExtendedCertificateChoice encodedCert)
	{
		Vector v=new Vector();
		if (encodedCert.certificate.tbs.extensions.present)
		{
			PropertyList extensionList=new PropertyList();
			extensionList.load(encodedCert.certificate.tbs.extensions.content);
			v=CertUtil.extensionsToVector(extensionList);
		}
		return v;
	}
	protected String getIssuer(ExtendedCertificateChoice encodedCert)
	{
		return CertUtil.nameToString(encodedCert.certificate.tbs.issuer.value);
	}
	protected static String getPublicKeyText(ExtendedCertificateChoice encodedCert)
	{
		return CertUtil.publicKeyText(encodedCert.certificate.tbs.subjectPublicKeyInfo);
	}
	protected String getKeyAlgorithm(ExtendedCertificateChoice encodedCert)
	{
		return CertUtil.keyAlgorithm(encodedCert.certificate.tbs.subjectPublicKeyInfo);
	}
	protected int getKeySize(ExtendedCertificateChoice encodedCert)
	{
		return CertUtil.keySize(encodedCert.certificate.tbs.subjectPublicKeyInfo);
	}
	/**
	 * Pads the hex serial to two digits per encoded byte so leading zero bytes survive. For
	 * example, bytes 00 1A give "1A" from BigInteger and are padded to "001A".
	 */
	protected String getSerialNumber(ExtendedCertificateChoice encodedCert)
	{
	    byte[] serialBytes=encodedCert.certificate.tbs.serialNumber.bytes;
	    String serialNo=new BigInteger(1,serialBytes).toString(16).toUpperCase();
        int len=serialNo.length();
        for(int i=len;i<serialBytes.length*2;i++)
          serialNo="0"+serialNo;
	    return serialNo;
	}
	protected String getSignatureAlgorithm(ExtendedCertificateChoice encodedCert)
	{
		return CertUtil.signatureAlgorithmName(encodedCert.certificate.signatureAlgorithm.algorithm.value);
	}
	protected static String getSubject(ExtendedCertificateChoice encodedCert)
	{
		return CertUtil.nameToString(encodedCert.certificate.tbs.subject.value);
	}
	protected String getVersion(ExtendedCertificateChoice encodedCert)
	{
		// The stored version is zero-based: 0 means V1 and 2 means V3.
		switch (((AsnVersionElement)encodedCert.certificate.tbs.version.value).value)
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
		if (this.storeKey!=null)
			return this.storeKey.getPrivateKey();
		return null;
	}
	/**
	 * A loaded key takes precedence over certificates. Otherwise the same subject rules as
	 * exportPublicKey apply, and an encoding match in token2 wins.
	 */
	@Override
	public PublicKey getPublicKey(String token1,byte[] token2)
	{
		if (this.storeKey!=null)
			return this.storeKey.getPublicKey();
		CertEntry encodedCert=null;
	    for(int i=0;i<this.certEntries.size();i++)
	    {
	      CertEntry candidate=(CertEntry)this.certEntries.get(i);
	      if (token1.equals("*"))
	        encodedCert=candidate;
	      else if( getSubject(candidate.cert).equals(token1))
	        encodedCert=candidate;
	      else if( (encodedCert==null) && ( getSubject(candidate.cert).indexOf(token1)>-1) )
	        encodedCert=candidate;
	      if( ByteCodec.bytesEqual(token2,getEncoded(candidate.cert)))
	      	encodedCert=candidate;
		}
	    if (encodedCert==null)
	    	return null;
	    return extractPublicKey(encodedCert.cert);
	}
	protected PublicKey extractPublicKey(ExtendedCertificateChoice encodedCert)
	{
		if (encodedCert==null)
			return null;
		return CertUtil.toPublicKey(encodedCert.certificate.tbs.subjectPublicKeyInfo);
	}
	/**
	 * A certificate found by subject or encoding supplies the key. Otherwise storeKey is used.
	 * Only RSA, DSA and EC keys are PEM-wrapped; any other algorithm returns the raw encoding as
	 * ASCII.
	 */
	@Override
	public String exportPublicKey(String subjectCN, byte[] bFile)
	{
		CertEntry encodedCert=null;
    	for(int i=0;i<this.certEntries.size();i++)
    	{
		  CertEntry candidate=(CertEntry)this.certEntries.get(i);
		  if (subjectCN.equals("*"))
			encodedCert=candidate;
		  else if( getSubject(candidate.cert).equals(subjectCN))
			encodedCert=candidate;
		  else if( (encodedCert==null) && ( getSubject(candidate.cert).indexOf(subjectCN)>-1) )
			encodedCert=candidate;
		  if(ByteCodec.bytesEqual(bFile,getEncoded(candidate.cert)))
			encodedCert=candidate;
		}
		byte[] keyBytes=DEFAULT_BYTES;
		PublicKey key=null;
		String algorithm="";
		if ((encodedCert!=null)&&(encodedCert.cert!=null))
		{
			key=extractPublicKey(encodedCert.cert);
			algorithm=getKeyAlgorithm(encodedCert.cert);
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
		if (algorithm.equals("RSA"))
			keyBytes=ByteCodec.pemEncode(keyBytes,"RSA PUBLIC KEY");
		else if (algorithm.equals("DSA"))
			keyBytes=ByteCodec.pemEncode(keyBytes,"DSA PUBLIC KEY");
		else if (algorithm.equals("ECC"))
			keyBytes=ByteCodec.pemEncode(keyBytes,"EC PUBLIC KEY");
		return ByteCodec.asciiString(keyBytes);
	}
	/**
	 * Returns null when no key is loaded or on any failure. The PEM label follows the key type,
	 * and types other than 1-3 return the raw encoding as text.
	 */
	@Override
	public String exportPrivateKey(String subjectCN, String sernum)
	{
		try
		{
		  if (this.storeKey==null)
			  return null;
		  PrivateKey pk=this.storeKey.getPrivateKey();
		  byte[] keyBytes=DEFAULT_BYTES;
		  if (pk!=null)
			  keyBytes=pk.getEncoded();
		  switch(getKeyType())
		  {
		      case 1:
			      keyBytes=ByteCodec.pemEncode(keyBytes,"RSA PRIVATE KEY");
				  break;
			  case 2:
			      keyBytes=ByteCodec.pemEncode(keyBytes,"DSA PRIVATE KEY");
				  break;
			  case 3:
			      keyBytes=ByteCodec.pemEncode(keyBytes,"EC PRIVATE KEY");
				  break;
		  }
		  return ByteCodec.asciiString(keyBytes);
		}
		catch(Exception e)
		{
			return null;
		}
	}
	@Override
	public boolean hasPrivateKey(String token1)
	{
		try
		{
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
	public String getKeyDescription(String token1)
	{
		return "";
	}
	/**
	 * Returns the key's type when a key is loaded, -1 when only certificates are present, and 0
	 * for an empty store.
	 */
	@Override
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
	 * The leaf is the last entry whose subject equals token1, or the first entry if none match.
	 * Issuers follow it in order.
	 */
	@Override
	public CertRequest[] getChain(String token1)
	{
		Vector certs=new Vector();
		ExtendedCertificateChoice usercert=null;
    	for(int i=0;i<this.certEntries.size();i++)
    	{
    		CertEntry t=(CertEntry)this.certEntries.get(i);
    		if (t.subject.equals(token1))
    			usercert=t.cert;
        }
		if (usercert==null)
		{
		    if (this.certEntries.size()>0)
		    {
		    	CertEntry t=(CertEntry)this.certEntries.get(0);
		    	usercert=t.cert;
		    }
		}
		if (usercert!=null)
		{
			certs.add(new CertRequest(ByteCodec.pemEncode(getEncoded(usercert),"CERTIFICATE")));
			addIssuers(usercert,certs);
		}
		return (CertRequest[])(CertRequest[])certs.toArray(new CertRequest[0]);
	}
	/**
	 * Follows issuers recursively and stops at a self-issued certificate. Only a candidate whose
	 * signature verifies is added; verification errors just move on to the next candidate.
	 */
	private void addIssuers(ExtendedCertificateChoice userCert,Vector certs)
	{
		String subjectCN=getSubject(userCert);
		String issuerCN=getIssuer(userCert);
		if(subjectCN.equals(issuerCN))
			return;
    	for(int i=0;i<this.certEntries.size();i++)
    	{
    		CertEntry t=(CertEntry)this.certEntries.get(i);
    		if (issuerCN.equals(getSubject(t.cert)))
    		{
    			CertRequest certRequest=new CertRequest(ByteCodec.pemEncode(getEncoded(t.cert),"CERTIFICATE"));
    			try
    			{
    				if (CertUtil.isSignedBy(userCert.certificate,certRequest))
    				{
    					certs.add(certRequest);
    					addIssuers(t.cert,certs);
    					return;
    				}
    			}
    			catch(CryptoException cfe){}
    		}
        }
	}
	@Override
	public void listCertificates(CertificateManager cv) throws Exception
	{
    	for(int i=0;i<this.certEntries.size();i++)
    	{
    		ExtendedCertificateChoice cert=((CertEntry)this.certEntries.get(i)).cert;
    		cv.addCertificate( ByteCodec.pemEncode(getEncoded(cert),"CERTIFICATE") ,getSubject(cert), getIssuer(cert), getSerialNumber( cert), false);
        }
		
	}
	@Override
	public Certificate[] getCertificateChain(String keyName)
	{
		CertRequest[] requests=getChain(keyName);
		Certificate[] result=new Certificate[requests.length];
		for(int i=0;i<requests.length;i++)
			result[i]=CertUtil.toX509Certificate(requests[i].getBytes());
		return result;
	}
	@Override
	public void setKeyEntry(String arg1,Certificate arg2,PrivateKey arg3,String arg4,Certificate[] arg5)
	{
		throw new ExceptionFormatter(702,"Functionality not available");
	}
	@Override
	public void generateKey(String arg1,int arg2,int arg3,int arg4,CertRequest arg5,CommandOptions arg6,Vector arg7,String arg8,int arg9,String arg10)
	{
		throw new ExceptionFormatter(702,"Functionality not available");	
	}
	@Override
	public byte[] exportKey(String keyname)
	{
		throw new ExceptionFormatter(702,"Functionality not available");	
	}
	@Override
	public void updatePin(String CN,String sernum,String pin,int arg4)
	{
		throw new ExceptionFormatter(702,"Functionality not available");	
	}
	@Override
	public void importData(byte[] arg1,String arg2,String arg3,int arg4)
	{
		throw new ExceptionFormatter(702,"Functionality not available");	
	}
	@Override
	public void generateRequest(String arg1,int arg2,int arg3,int arg4,CertRequest arg5,CommandOptions arg6,Vector arg7,String arg8,int arg9,String arg10)
	{
		throw new ExceptionFormatter(702,"Functionality not available");	
	}
	@Override
	public String sign(byte[] tbsBytes,long signingTime,int signDigest,int signMethod,String certificateFilename)
	{
		throw new ExceptionFormatter(702,"Functionality not available");	
	}
	@Override
	public X509Certificate getX509Certificate()
	{
		if (this.certificateBytes==null || this.certificateBytes.length==0)
			return null;
		return CertUtil.toX509Certificate(this.certificateBytes);
	}
	@Override
	public void setX509Certificate(X509Certificate arg1)
	{
		throw new ExceptionFormatter(702,"Functionality not available");	
	}
}

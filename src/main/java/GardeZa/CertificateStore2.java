/*
 * Reads one certificate or key store blob in one of several text or binary encodings, keeps parsed
 * certificates in entries and at most one key in key, and answers lookups from them. load records
 * the password and format, then hands the bytes to parseStoreData. For some formats parseStoreData
 * treats the input as a file path. It tries PEM blocks first, then PuTTY, XML, SSH public key or
 * raw certificate parsing chosen by the format code. When a private key is read without any
 * certificate, a certificate is built around it so that entry lookups still find something.
 * searchCertificate, getPublicKey, getPublicKeyPem and getCertificateChain scan entries by subject
 * or encoded bytes, and searchCertificate caches the chosen encoding in certificateData for
 * getX509Certificate. The OpenSSH private key container is both decoded and encoded here, with a
 * bcrypt-based key derivation shared by the two directions.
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
import java.util.Random;
import java.util.Vector;

public class CertificateStore2 extends ProviderBase implements StoreApi{
	/**
	 * The key read from the store. Each PEM key block overwrites it, so the last one parsed wins.
	 * getPublicKey, getPrivateKey and hasPrivateKey consult it before, or instead of, the
	 * certificate entries.
	 */
	protected AsymmetricKeyHolder key = null;

	/**
	 * Handed to every key parser as its passphrase argument. load does not change it.
	 */
	protected String passphrase = "";
	/**
	 * Set by load before parsing. It is used to decrypt keys, and in PEM parsing it decides
	 * whether an unlabelled block is read as private (non-empty) or public (empty or null).
	 */
	protected String password = "";
	/**
	 * Holds EventRecord items: handler is the parsed certificate, name its formatted subject, and
	 * flagged is true for a certificate generated around a standalone key. load does not clear it,
	 * so repeated loads accumulate entries.
	 */
	protected Vector entries = new Vector();
	/**
	 * Set by searchCertificate to the subject of the entry it returns, and copied into that
	 * result's alias.
	 */
	protected String alias = "";
	protected int format = 0;
	
	/**
	 * Encoding of the last CertificateInfo built by searchCertificate. getX509Certificate decodes
	 * it, so that method returns null until a search has produced non-empty bytes.
	 */
	protected byte[] certificateData = ProviderBase.EMPTY_BYTES;
	protected byte[] encodedKey = ProviderBase.EMPTY_BYTES;
	/**
	 * Raw bytes of a public key file or PEM block. When non-empty, searchCertificate reports this
	 * key instead of any certificate entry.
	 */
	protected byte[] publicKeyData = ProviderBase.EMPTY_BYTES;
	/**
	 * Holds the original input string when a format treats the store bytes as a file path;
	 * clearKeyText resets it to null.
	 */
	protected String keyText = null;

	protected CertificateStore2() {
		super(new Object());
	}
	
	/**
	 * The fields must be set before parseStoreData runs, because the PEM path reads this.password
	 * rather than the argument.
	 */
	public void load(int format, byte[] storeBytes, String password) {
		this.password = password;
		this.format = format;
		parseStoreData(format, storeBytes);
	}
	
	public void clearKeyText(){
		keyText = null;
	}
	
    
  

	/**
	 * Parses storeBytes according to format, appending certificates to entries and setting key,
	 * publicKeyData and keyText as it goes. Failures surface as ProtocolException with code 271,
	 * and anything already added to entries in this call stays there.
	 */
	private void parseStoreData(int format, byte[] storeBytes) {
		// Converted to text so the regex patterns below can match PEM armour, PuTTY and SSH
		// layouts.
		String storeStr = ByteUtil.bytesToString(storeBytes);

		// For these format codes the input is a file name. The name is kept in keyText and
		// replaced by the file's contents before any parsing.
		if ((format == 6) || (format == 8) || 
				(format == 13) || (format == 14)
				|| (format == 16)) {
			keyText = storeStr;
			storeBytes = CertUtil2.readFileBytes(keyText);
			storeStr = ByteUtil.bytesToString(storeBytes);
		}
		// Empty input, or an empty file, returns with the store unchanged and no error.
		if (ByteUtil.isEmpty(storeStr)) {
			return;
		}
		
		// Recorded so the final step can tell whether this call added any certificate.
		int origNumEntries = entries.size();

		// Try to parse ENCRYPTED/PRIVATE key from PEM package or unencrypted PEM
		RegexMatch matcher = CertUtil2.pemPattern.match(storeStr);
		// The do/while handles each PEM block in order. Certificates accumulate, while a later key
		// block replaces the key from an earlier one.
		if (matcher.find()) {
			do {
		        // Group 0 is the whole block and is kept as publicKeyData for public keys. Group 3
		        // is tested against CERTIFICATE and group 7 against PUBLIC. Group 5 becomes the
		        // keyFormat and group 8 the header text that parseKeyBytes searches for DEK-Info.
		        String header1 = matcher.group(0);
				String header2 = matcher.group(3);
		        String header3 = matcher.group(5);
		        String header4 = matcher.group(7);
		        String header5 = matcher.group(8);
		        String data = matcher.group(9); 
		        
		        // An empty group 3 means the block is a bare key or certificate. For codes 6 to 9
		        // this is rejected. For 10 and 13, keyFormat is rebuilt from group 7: for example,
		        // "PUBLIC" yields "SSH2 PUBLIC", which parseKeyBytes decodes as an SSH public key
		        // blob.
		        if((header2 == null) || (header2.length() == 0)) { // the case of key or certificate
		        	switch(format) {
		        		case 6:
		        		case 7:
		        		case 8:
		        		case 9:
		        			throw new ProtocolException(271,
		        			"Cannot open certificate store: public key encoding method is unknown.");
		        		case 10:
		        		case 13:
		        			// This must read header4 before the password test below overwrites it.
		        			header3 = "SSH2 " + header4;
		        			break;
		        	}

	        		// Replacing header4 forces parseKeyBytes down its private branch when a
	        		// password was given and down its public branch otherwise, whatever the
	        		// block's own label said.
	        		if((password != null) && (password.length() > 0)) {
			        	header4 = "PRIVATE";
			        } else {
			        	header4 = "PUBLIC";
			        }
		        
		        }
		        
		        // Only a group 3 equal to CERTIFICATE, ignoring case, becomes a certificate entry;
		        // any other block is parsed as a key.
		        if((header2 != null) && (header2.equalsIgnoreCase("CERTIFICATE"))) {
		        	// This is an X.509 certificate
		    		EventRecord s = new EventRecord();
		    		// The block body is run through ensureUnsignedEncoding before DER decoding,
		    		// and the subject is cached in name for the later lookups.
		    		s.handler = wrapCertificate(
		    				CertUtil2.ensureUnsignedEncoding(ByteUtil.stringToBytes(data)));
		    		s.name = getSubject(s.handler);
		    		entries.add(s);
		        } else {
			        // What to do with public key files?
			        if(ByteUtil.equalsIgnoreCase(header4, 
		        			"PUBLIC")) {
			        	// The whole armoured block is stored; searchCertificate later unwraps it
			        	// before fingerprinting.
			        	this.publicKeyData = ByteUtil.stringToBytes(header1);
			        }
		        
			        // Try to parse the key
			        key = parseKeyText(data,
			        		password, header5, 
			        		header4, header3, 
			        		this.passphrase);
		        }
			} while(matcher.findNext()); 
		} else {
			// Try to extract certificate from a binary file
			if ((format == 6) || (format == 7)) {
				// No PEM armour was found, so these codes read the bytes as a single DER
				// certificate. A decode failure is reported with a generic store message.
				try {
					// This is an X.509 certificate
		    		EventRecord s = new EventRecord();
		    		s.handler = wrapCertificate(CertUtil2.ensureUnsignedEncoding(storeBytes));
		    		s.name = getSubject(s.handler);
		    		entries.add(s);
				} catch(ProtocolException e) {
					throw new ProtocolException(271,
							"Cannot open certificate store: could not read store data.");
				}
			} else if((format == 14) || (format == 15)) {
				// PuTTY-style key files must match puttyKeyPattern; the match groups are handed to
				// parsePpkKey.
				RegexMatch ssh2KeyMatcher = CertUtil2.puttyKeyPattern.match(storeStr);
				if (ssh2KeyMatcher.find()) {
					key = parsePpkKey(ssh2KeyMatcher, 
							password, 
							this.passphrase);
				} else {
					throw new ProtocolException(271,
        			"Cannot open certificate store: PPK encoding method is unknown.");
				}
			} else if((format == 16) || (format == 17)) {
				// A plain substring test decides whether the text is parsed as XML at all. Text
				// without these element names fails with the XML error below.
				if((storeStr.indexOf("DSAKeyValue") >= 0) || 
						(storeStr.indexOf("RSAKeyValue") >= 0) || 
						(storeStr.indexOf("X509Data") >= 0)) {
					// XML Signature or XML DSIG encoded key
    				XmlParser parser = new XmlParser(null, 
    						new Object());
    				// A DOM is required because collectXmlKeys walks parser.rootNode after
    				// parsing.
    				parser.setBuildDom(true);
    				parser.parseString(storeStr);
    				
    				// Certificates go straight into entries, while keys are gathered here; only
    				// the first key found is kept as this.key.
    				Vector tempKeys = new Vector();
    				CertificateStore2.collectXmlKeys(parser.rootNode,
    						this.passphrase, 
    						entries, 
    						tempKeys);
    				
    				// The XML counts as valid if it produced at least one certificate or one key.
    				if((entries.size() > 0) || (tempKeys.size() > 0)) {
    					if(tempKeys.size() > 0) {
    						this.key = (AsymmetricKeyHolder)tempKeys.get(0);
    					}
        			} else {
        				// Could not find a valid certificate or key
        				throw new ProtocolException(271,
        		        "Cannot open certificate store: XML encoding method is unknown.");
        			}
				} else {
    				// Could not find a valid certificate or key
    				throw new ProtocolException(271,
    				        "Cannot open certificate store: XML encoding method is unknown.");
    			}
			} else if ((format == 13) || 
					(format == 10)) {
				// If the SSH public key line pattern matches, group 6 is converted by
				// ByteUtil.toBytes and replaces the input. Otherwise the original bytes are parsed
				// as the blob itself.
				RegexMatch ssh2KeyMatcher = CertUtil2.sshPublicKeyPattern.match(storeStr);
				if (ssh2KeyMatcher.find()) {
					storeBytes = ByteUtil.toBytes(
							ssh2KeyMatcher.group(6));}
				
				// The blob is kept so searchCertificate reports the public key and fingerprints
				// it.
				this.publicKeyData = storeBytes;
				key = parseKeyBytes(storeBytes, 
						"", 
						"", 
						"PUBLIC", 
						"SSH2 PUBLIC", 
						this.passphrase);
			} else if ((format == 8) || 
					(format == 9)) {
				// Same DER certificate read as for codes 6 and 7, but here the decoding error is
				// kept as the cause.
				try {
					// This is an X.509 certificate
		    		EventRecord s = new EventRecord();
		    		s.handler = CertificateStore2.wrapCertificate(CertUtil2.ensureUnsignedEncoding(storeBytes));
		    		s.name = getSubject(s.handler);
		    		entries.add(s);
				} catch(ProtocolException e) {
					throw new ProtocolException(e, 271,
							"Invalid certificate.");
				}
			} else {
				// Any other format code without PEM armour is rejected.
				throw new ProtocolException(271,
				"Cannot open certificate store: could not read store data.");
			}
		}
		
        // A private key arrived with no certificate in this call. A public-only key does not reach
        // this step, since getPrivateKey is null for it.
        if((entries.size() == origNumEntries) && (this.key != null) && (key.getPrivateKey() != null)) {
        	// We have read a standalone key, and we need to construct a certificate for it...
    		EventRecord s = new EventRecord();
    		// encodeKeyPair builds a certificate from the key pair so that certificate-based
    		// lookups have an entry for it.
    		s.handler = CertificateStore2.encodeKeyPair(key);
    		byte[] der = getCertificateDer(s.handler);
    		
    		ByteUtil.clearBytes(der);
    		
    		s.name = getSubject(s.handler);
    		// Marks the entry as generated. searchCertificate passes this on through setFlagged.
    		s.flagged = true;
    		entries.add(s);
        }
	}

	/**
	 * Turns a key pair into a certificate. getKeyType selects the key class from its value: 1 RSA,
	 * 2 DSA, 3 EC, 4 EdDSA. The matching CertUtil2 builder makes the key object, and
	 * buildCertificate is given a subject of "CN=pem_key_" plus a random id, so two generated
	 * certificates get different subjects. Other key types, and CryptoException3 from the build,
	 * become ProtocolException.
	 */
	private static ExtendedCertificateOrCertificateParser encodeKeyPair(AsymmetricKeyHolder key) {
		byte[] pkcs142Bytes = null;
		ExtendedCertificateOrCertificateParser cer = new ExtendedCertificateOrCertificateParser();

		Object pkcs142;
		if(key.getKeyType() == 2) {
			pkcs142 = CertUtil2.dsaKeyObject((DSAPrivateKey)key.getPrivateKey(),
					(DSAPublicKey)key.getPublicKey());
		} else if(key.getKeyType() == 3) {
			pkcs142 = CertUtil2.ecKeyObject((ECPrivateKey)key.getPrivateKey(),
					(ECPublicKey)key.getPublicKey());
		} else if(key.getKeyType() == 1) {
			pkcs142 = CertUtil2.rsaKeyObject((RSAPrivateKey)key.getPrivateKey(),
					(RSAPublicKey)key.getPublicKey());
		} else if(key.getKeyType() == 4) {
			pkcs142 = CertUtil2.edKeyObject((EdDsaPrivateKey)key.getPrivateKey(),
					(EdDsaPublicKey)key.getPublicKey());
		} else {
			throw new ProtocolException("Unsupported key algorithm.");
		}
		
		try {
			cer.sequenceChoice = CertUtil2.buildCertificate(pkcs142, 
					"CN=" + "pem_key_" + ByteUtil.randomId(), 
					1, 
					0, 
					365,
					null, 
					null,
					"SHA1");
		} catch(CryptoException3 e) {
			throw new ProtocolException(e);
		}
		
		return cer;
	}
	
	
	/**
	 * Decodes DER bytes into a certificate parser. Decoding errors propagate to the caller, and
	 * some callers in parseStoreData turn a ProtocolException into a store error.
	 */
	private static ExtendedCertificateOrCertificateParser wrapCertificate(byte[] der) {
		ExtendedCertificateOrCertificateParser cer = new ExtendedCertificateOrCertificateParser();
		cer.decode(der);
		return cer;
	}
	
	/**
	 * Walks an XML DSIG tree depth-first. X509Data, RSAKeyValue and DSAKeyValue nodes are consumed
	 * without visiting their children, and any other element is searched recursively. A null node
	 * ends that branch. Certificates are appended to certificateEntries and key holders to
	 * keyEntries, both in document order.
	 */
	private static void collectXmlKeys(XmlElement node, 
			String passphrase, 
			Vector certificateEntries, 
			Vector keyEntries) {
    	if(node == null) {
    		return;
    	}

    	if(node.matchesName("X509Data")) {
    		// Only the first X509Certificate child is read, as base64 DER. An X509Data with none
    		// adds nothing.
    		XmlElement certNode = node.findChild("X509Certificate");
    		if(certNode != null) {
    			EventRecord s = new EventRecord();
    			s.handler = wrapCertificate(ByteUtil.base64Decode(certNode.getText()));
        		s.name = getSubject(s.handler);
    			certificateEntries.add(s);
    		}
    	} else if(node.matchesName("RSAKeyValue")) {
    		EncryptedKeyParts rsaKeyParams = new EncryptedKeyParts();
    		
    		// Children are matched by name and their text is base64-decoded into the matching
    		// field. Unknown children are ignored and absent ones leave their field unset.
    		for(int i = 0; i < node.getNodeCount(); i++) {
    			XmlElement argNode = node.getChildAt(i);
        		
    			// Public
    			if(argNode.matchesName("Modulus")) {
        			rsaKeyParams.modulus = ByteUtil.base64Decode(argNode.getText());
        		} else if(argNode.matchesName("Exponent")) {
        			rsaKeyParams.publicExponent = ByteUtil.base64Decode(argNode.getText());
        		}
    			
        		// Private
        		// d
        		else if(argNode.matchesName("D")) {
        			rsaKeyParams.privateExponent = ByteUtil.base64Decode(argNode.getText());
        		} 
        		// p
        		else if(argNode.matchesName("P")) {
        			rsaKeyParams.prime1 = ByteUtil.base64Decode(argNode.getText());
        		} 
        		// q
        		else if(argNode.matchesName("Q")) {
        			rsaKeyParams.prime2 = ByteUtil.base64Decode(argNode.getText());
        		}
        		
        		// iqmp
        		else if(argNode.matchesName("InverseQ")) {
        			rsaKeyParams.coefficient = ByteUtil.base64Decode(argNode.getText());
        		}
    		}
    		
    		// A holder is added even when only Modulus and Exponent were present, so a public-only
    		// RSAKeyValue still yields a key.
    		keyEntries.add(new EncryptedKeyReader(rsaKeyParams, passphrase));
    	} else if(node.matchesName("DSAKeyValue")) {
    		// Same pattern as the RSA case: P, Q, G, Y and X are optional children, decoded from
    		// base64.
    		DsaParams dsaParams = new DsaParams();
    		
    		for(int i = 0; i < node.getNodeCount(); i++) {
    			XmlElement argNode = node.getChildAt(i);
        		
        		// p
        		if(argNode.matchesName("P")) {
        			dsaParams.p = ByteUtil.base64Decode(argNode.getText());
        		} 
        		// q
        		else if(argNode.matchesName("Q")) {
        			dsaParams.q = ByteUtil.base64Decode(argNode.getText());
        		} 
        		// g
        		else if(argNode.matchesName("G")) {
        			dsaParams.g = ByteUtil.base64Decode(argNode.getText());
        		} 
        		// y
        		else if(argNode.matchesName("Y")) {
        			dsaParams.y = ByteUtil.base64Decode(argNode.getText());
        		} 
        		// x
        		else if(argNode.matchesName("X")) {
        			dsaParams.x = ByteUtil.base64Decode(argNode.getText());
        		}
    		}
    		
    		keyEntries.add(new KeyDecoder3(dsaParams, passphrase));	
    	} else {
    		// Process children...
    		for(int i = 0; i < node.getNodeCount(); i++) {
    			XmlElement childNode = node.getChildAt(i);
    			// Recursion passes the same output lists down, so results from the whole subtree
    			// land in one place.
    			collectXmlKeys(childNode,
    					passphrase, certificateEntries, keyEntries);
    			
    		}
    	}
	}
	
	/**
	 * Builds a key from a PuTTY-style match. Group 7 names the encryption and is passed with
	 * password to decryptAes256Payload for the private blob in group 12. Group 10 is the public
	 * blob, whose leading string selects the key class. Both streams are handed to that class.
	 */
	private static AsymmetricKeyHolder parsePpkKey(RegexMatch m, String password, 
			String passphrase) {
		// data
        String algorithm = m.group(7); 
        // The public section needs no decryption; only the private one is decrypted.
        String publicData = m.group(10); 
        String privateData = m.group(12);
        
        ByteStream privateKey = new ByteStream(
        		CertUtil2.decryptAes256Payload(
        				CertUtil2.ensureUnsignedEncoding(
        					ByteUtil.stringToBytes(privateData)), 
        				password, 
        				algorithm));
        ByteStream publicKey = new ByteStream(
				CertUtil2.ensureUnsignedEncoding(
					ByteUtil.stringToBytes(publicData)));
		
        String txtAlg = "";
		try {
			// readString consumes the algorithm name, so each key class receives the public stream
			// positioned just after it.
			txtAlg = publicKey.readString();
		} catch(ProtocolException e) {
			throw new ProtocolException(e, 271,
			"Cannot open certificate store: unknown key structure. Please verify that the PEM data is correctly encoded.");
		}
		
		// Names are compared ignoring case. The Edwards variants share one class and are told
		// apart only by the number passed to it.
		if(txtAlg.equalsIgnoreCase("ssh-rsa")) {
			// RSA	
			return  new SshRsaKeyPair(publicKey, 
					privateKey, passphrase);
		} else if(txtAlg.equalsIgnoreCase("ssh-dss")) {
			// DSS
			return  new SshDssKeyPair(publicKey, 
					privateKey, passphrase);
		} else if(txtAlg.equalsIgnoreCase("ssh-ed25519")) {
			// Ed25519
			return  new PasswordProtectedKey(publicKey, 
					privateKey, 3, passphrase);
		} else if(txtAlg.equalsIgnoreCase("ssh-ed448")) {
			// Ed448
			return  new PasswordProtectedKey(publicKey, 
					privateKey, 4, passphrase);
		} else if(txtAlg.equalsIgnoreCase("ecdsa-sha2-nistp256") || 
				txtAlg.equalsIgnoreCase("ecdsa-sha2-nistp384") ||
				txtAlg.equalsIgnoreCase("ecdsa-sha2-nistp521")) {
			// EcDSA
			return  new SshEcdsaKeyPair(publicKey, 
					privateKey, passphrase);
		} else {
			// An unlisted algorithm name ends the load instead of returning null.
			throw new ProtocolException(271,
			"Cannot open certificate store: unrecognized SSH public key algorithm.");
		}
	}

	/**
	 * Converts the PEM body text to bytes; everything else is done by parseKeyBytes.
	 */
	private static AsymmetricKeyHolder parseKeyText(String data, 
			String password,
			String header, 
			String keyType, 
			String keyFormat, 
			String passphrase) {
		byte[] keyBytes = ByteUtil.stringToBytes(data);
		return CertificateStore2.parseKeyBytes(keyBytes, password, header, keyType, keyFormat, passphrase);
	}
	
	/**
	 * Decodes one key and never returns null. keyFormat is tested in this order: SSH2 ENCRYPTED
	 * PRIVATE, then SSH2 PUBLIC, then the private or public branch chosen by keyType. If no
	 * decoder matches, a 271 error is thrown at the end.
	 */
	private static AsymmetricKeyHolder parseKeyBytes(byte[] keyBytes, 
			String password,
			String header, 
			String keyType, 
			String keyFormat, 
			String passphrase) {
		AsymmetricKeyHolder pair = null;
		String dekAlgorithm = null;
		byte[] dekIV = null;
		// keyType must equal PRIVATE, ignoring case; null or any other value selects the public
		// branch.
		boolean isPrivate = ((keyType != null) && (keyType.equalsIgnoreCase("PRIVATE")) ? true : false);
		
		// Header lines are scanned for DEK-Info, whose value has the form "algorithm,hexIV". For
		// example, "ALG,0011" gives dekAlgorithm "ALG" and dekIV bytes 0x00 0x11. Other headers
		// are ignored, and a repeated DEK-Info leaves the last value.
		if((header != null) && (header.length() > 0)) {
        	// Search for DEK-Info
        	RegexMatch headerMatcher = CertUtil2.pemHeaderPattern.match(header);
        	if(headerMatcher.find()) {
        		do {
            		String key = headerMatcher.group(1);
            		String value = headerMatcher.group(2);
            		
            		if((value != null) && (value.length() > 0)) {
            			value = value.trim();
            			if(key.equalsIgnoreCase("DEK-Info")) {
            				String[] parts = ByteUtil.split(value, ",", true);
            				dekAlgorithm = parts[0];
            				dekIV = ByteUtil.decode(ByteUtil.FORMAT_HEX, ByteUtil.stringToBytes(parts[1]));
            			}
            		}
            	} while(headerMatcher.findNext());
        	}
        }
		
		// Every branch below decodes from this normalised copy rather than the raw keyBytes.
		byte[] keyData = CertUtil2.ensureUnsignedEncoding(keyBytes);
		
		if(keyFormat.equalsIgnoreCase("SSH2 ENCRYPTED PRIVATE")) {
			// The container holds, in order: a magic int, a version int (skipped), the key
			// algorithm name, the cipher name, and the encrypted key bytes. The bytes are
			// decrypted with password and no IV before the algorithm name picks the decoder.
			ByteStream buf = new ByteStream(keyData);

			// Header (magic)
			int magic = buf.readInt();
			
			// A wrong magic value fails before any decryption is attempted.
			if(magic != 0x3f6ff9eb) { // 1064303083
				throw new ProtocolException(271,
						"Cannot open certificate store: invalid header in \"" + keyFormat + "\" data.");
			}
			
			// Version
			buf.readInt();

			// Algorithm
			String lowerAlg = buf.readString();

			// Cypto Key Algorithm
			dekAlgorithm = buf.readString();

			// Decrypt with supplied encryption key
			byte[] finalData = buf.readBytes();
			
			// Decrypt the key. 
			finalData = CertUtil2.decryptPemPayload(finalData, 
					password, 
					dekAlgorithm, 
					null, 
					true);
			

			// Read (the rest of) the key
			lowerAlg = lowerAlg.toLowerCase();
				
			// The algorithm name is lowercased and matched by prefix. A name matching none of the
			// three leaves pair null, which produces the unknown-format error below.
			if(lowerAlg.startsWith("if-modn{sign{rsa")) {
				// RSA
				pair = new DsaPrivateKey(finalData, passphrase);
			} else if(lowerAlg.startsWith("dl-modp{sign{dsa")) {
				// DSS
				pair = new KeyParameterDecoder(finalData, passphrase);
			} else if(lowerAlg.startsWith("ec-modp")) {
				// EcDSA
				pair = new PrivateKeyDecoder(finalData, passphrase);
			}
		} else if(keyFormat.equalsIgnoreCase("SSH2 PUBLIC")) {
			// The blob's first field is the algorithm name; reading it positions the stream for
			// the public key class.
			ByteStream publicKey = new ByteStream(keyData);
			
			String txtAlg = "";
			try {
				txtAlg = publicKey.readString();
			} catch(ProtocolException e) {
				throw new ProtocolException(e, 271,
				"Cannot open certificate store: unknown key structure. Please verify that the PEM data is correctly encoded.");
			}
			
			// The ECDSA test uses startsWith, so it is case-sensitive and accepts any curve
			// suffix, unlike the equalsIgnoreCase tests around it.
			if(txtAlg.equalsIgnoreCase("ssh-rsa")) {
				// RSA	
				pair = new SshRsaPublicKey(publicKey, passphrase);
			} else if(txtAlg.equalsIgnoreCase("ssh-dss")) {
				// DSS
				pair = new SshDssPublicKey(publicKey, passphrase);
			} else if(txtAlg.startsWith("ecdsa-sha2-")) {
				// EcDSA
				pair = new SshEcdsaPublicKey(publicKey, passphrase);
			} else if(txtAlg.equalsIgnoreCase("ssh-ed25519")) {
				// EdDSA
				pair = new SshEdPublicKey(publicKey, passphrase);
			} else {
				throw new ProtocolException(271,
				"Cannot open certificate store: unrecognized SSH public key algorithm.");
			}
		} else if(isPrivate) {
        	// Key types:
	        // PKCS8 PRIVATE KEY or PKCS8 ENCRYPTED PRIVATE KEY
        	if(((dekAlgorithm == null) && (dekIV == null)) &&
	        	((keyFormat.equalsIgnoreCase("ENCRYPTED PRIVATE")) ||
	        	(keyFormat.equalsIgnoreCase("PRIVATE")))){
	        	// PKCS#8
	        	pair = CertificateStore2.parsePkcs8PrivateKey(keyData, false,
	        			keyFormat.equalsIgnoreCase("ENCRYPTED PRIVATE"),
	        			password, 
	        			passphrase);
		    } else if(keyFormat.equalsIgnoreCase("OPENSSH PRIVATE")) {
		    	// OpenSSH containers carry their own cipher and KDF fields, so the DEK values are
		    	// not used here.
		    	pair = parseOpenSshPrivateKey(keyData,
		    			password, 
						passphrase);
		    } else {
	    		// This branch handles labelled PEM private keys such as RSA, DSA or EC.
	    		// decryptPemPayload receives the DEK algorithm and IV, which stay null without a
	    		// DEK-Info header. A PRIVATE or ENCRYPTED PRIVATE label that carries DEK-Info also
	    		// lands here; it matches none of the labels below and ends in the unknown-format
	    		// error.
	    		byte[] pkcs1Bytes;
				
	    		// Decrypt the key. 
	    		pkcs1Bytes = CertUtil2.decryptPemPayload(keyData, 
						password, 
						dekAlgorithm, 
						dekIV, 
						false);
			
	    		// The label alone picks the decoder for the decrypted bytes, and each decoder is
	    		// given the passphrase.
	    		if(keyFormat.equalsIgnoreCase("RSA PRIVATE")) {
	    			pair = new RsaPrivateKey3(pkcs1Bytes, passphrase);
	    		} else if(keyFormat.equalsIgnoreCase("DSA PRIVATE")) {
	    			pair = new DsaKeyDecoder(pkcs1Bytes, passphrase);
	    		} else if(keyFormat.equalsIgnoreCase("EC PRIVATE")) {
	    			pair = new EcPrivateKeyPem(pkcs1Bytes, passphrase);
	    		}
		    }
		} else {
			// Key types:
	        // PKCS8 PUBLIC KEY
			// RSA PUBLIC
			// DSA PUBLIC
			// EC PUBLIC
			if(keyFormat.equalsIgnoreCase("RSA PUBLIC")) {
				// Public keys are never decrypted. A bare PUBLIC label is parsed as a key with an
				// algorithm identifier by parsePkcs8PublicKey.
				pair = new RsaPrivateKeyParser(keyData, passphrase);
			} else if(keyFormat.equalsIgnoreCase("DSA PUBLIC")) {
				pair = new DsaKeyParser(keyData, passphrase);
		    } else if(keyFormat.equalsIgnoreCase("EC PUBLIC")) {
				pair = new EcKeyLoader(keyData, passphrase);
			} else if(keyFormat.equalsIgnoreCase("PUBLIC")) {
				pair = CertificateStore2.parsePkcs8PublicKey(keyData, passphrase);
			}
		}
		
		// Reached when no decoder matched the label or algorithm name; for public keys too, the
		// message speaks of a private key format.
		if(pair == null) {
			throw new ProtocolException(271,
					"Cannot open certificate store: the private key format is unknown.");
		}
		
		return pair;
	}

	// Derives the AES key and IV of an OpenSSH private key with bcrypt_pbkdf
	static void deriveKey(String password, 
			String kdfName, 
			byte[] salt, 
			int rounds, 
			byte[] aesKey, 
			byte[] aesIv) throws CryptoException3 {
		// The FIPS check comes before the KDF name test, so in that mode even an unencrypted
		// OpenSSH key is refused when the parser calls this.
		if(useFipsCompliant) {
			throw new CryptoException3("OpenSSH formatted keys are not supported in FIPS compliance mode.");
		}
		
		// Any KDF name other than bcrypt leaves aesKey and aesIv as the caller passed them.
		if(ByteUtil.equalsIgnoreCase(kdfName, "bcrypt")) {
			byte[] output = new byte[48];
			byte[] block = new byte[32];
			byte[] roundBlock = new byte[32];
			int remaining = 48;
			// With 48 output bytes and 32-byte bcrypt blocks, stride is (48+31)/32 = 2 and amount
			// is (48+1)/2 = 24. So two blocks are made, and 24 bytes of each are interleaved into
			// the output.
			int stride = (remaining + 32 - 1) / 32;
			int amount = (remaining + stride - 1) / stride;
			int outputLength = remaining;
			
			// Hash the password
			HashAlgorithm sha512 = BinaryCodec.getCipher("sha512");
			sha512.reset();
			byte[] passwordBytes = ByteUtil.stringToBytes(password);
			sha512.update(passwordBytes, 0, passwordBytes.length);
			byte[] passwordHash = CryptoFactory.digestFinal(sha512);
			
			// Salt followed by a 4-byte block counter, refilled for each output block.
			byte[] countSalt = new byte[salt.length + 4];
			ArrayUtil.copy(salt, 0, countSalt, 0, salt.length);
			
			int count = 1;
			while(remaining > 0) {
				// Append the big-endian block counter to the salt
				countSalt[salt.length] = (byte)((count & ~0xffffff) >> 24);
				countSalt[salt.length + 1] = (byte)((count & 0xff0000) >> 16);
				countSalt[salt.length + 2] = (byte)((count & 0xff00) >> 8);
				countSalt[salt.length + 3] = (byte)(count & 0xff);
				
				sha512.reset();
				sha512.update(countSalt, 0, countSalt.length);
				// The first bcrypt result seeds both the running XOR in block and the chain in
				// roundBlock.
				BcryptHash.hash(passwordHash, CryptoFactory.digestFinal(sha512), block);
				System.arraycopy(block, 0, roundBlock, 0, roundBlock.length);
				
				// Each extra round hashes the previous round's output, runs bcrypt again and XORs
				// the result into block. With rounds of 1 or less, only the first bcrypt result is
				// used.
				for(int round = 1; round < rounds; round++) {
					sha512.reset();
					sha512.update(roundBlock, 0, roundBlock.length);
					BcryptHash.hash(passwordHash, CryptoFactory.digestFinal(sha512), roundBlock);
					for(int j = 0; j < 32; j++) {
						block[j] ^= roundBlock[j];
					}
				}
				
				// Spread the block over the output
				int used = amount;
				amount = amount > remaining ? remaining : amount;
				for(int j = 0; j < amount; j++) {
					// Block c's byte j goes to index j*stride + c - 1. With stride 2, block 1
					// fills indices 0, 2, …, 46 and block 2 fills 1, 3, …, 47, so remaining goes
					// 48 → 24 → 0.
					int dest = j * stride + (count - 1);
					if(dest >= outputLength) {
						used = j;
						break;
					}
					output[dest] = block[j];
				}
				
				remaining -= used;
				count++;
			}
			
			// The first 32 output bytes form the key and bytes 32 to 47 the IV. The copy lengths
			// come from the arrays, so callers must pass 32- and 16-byte buffers, as both callers
			// here do.
			System.arraycopy(output, 0, aesKey, 0, aesKey.length);
			System.arraycopy(output, 32, aesIv, 0, aesIv.length);
		}
	}
	
	/**
	 * Reads an openssh-key-v1 container in order: magic, cipher name, KDF name and options, key
	 * count and public blob length (both skipped), the public blob (skipped field by field), then
	 * the private section. That section is decrypted when the KDF is bcrypt and read directly
	 * otherwise. Only the first key is decoded. An unlisted private algorithm returns null, which
	 * parseKeyBytes turns into an error.
	 */
	private static AsymmetricKeyHolder parseOpenSshPrivateKey(byte[] keyBytes, 
			String password, 
			String passphrase) {
		AsymmetricKeyHolder pair = null;
		try {
			// Defaults used by the "none" KDF: no salt and zero rounds. deriveKey leaves the
			// zeroed key and IV untouched in that case.
			byte[] salt = new byte[0];
			byte[] aesKey = new byte[32];
			byte[] aesIv = new byte[16];
			int rounds = 0;
			
			ByteStream buf = new ByteStream(keyBytes);
			// The magic string is compared ignoring case; a mismatch stops the parse before any
			// other field is read.
			if(!buf.readMagic().equalsIgnoreCase("openssh-key-v1")) {
				throw new ProtocolException("Error decoding MAGIC.");
			}
			
			// Cipher name
			String cipherName = buf.readString();
			
			// KDF name and options
			String kdfName = buf.readString();
			// With no KDF, the options are an empty string that is just consumed. Otherwise the
			// options length is skipped, then the salt and round count are read.
			if(kdfName.equalsIgnoreCase("none")) {
				buf.readString();
			} else {
				buf.readInt();
				salt = buf.readBytes();
				rounds = buf.readInt();
			}
			
			// Number of keys and length of the public key
			buf.readInt();
			buf.readInt();
			
			// Derived before the public blob is read, so a FIPS refusal or derivation failure
			// stops the parse at this point.
			deriveKey(password, kdfName, salt, rounds, aesKey, aesIv);
			
			// Skip the public key
			String publicAlg = buf.readString();
			// The public blob is consumed by field count: two for RSA, four for DSA, a curve name
			// plus a point for ECDSA, and one for Ed25519.
			if(publicAlg.equalsIgnoreCase("ssh-rsa")) {
				buf.readBytes();
				buf.readBytes();
			} else if(publicAlg.equalsIgnoreCase("ssh-dss")) {
				buf.readBytes();
				buf.readBytes();
				buf.readBytes();
				buf.readBytes();
			} else if(publicAlg.equalsIgnoreCase("ecdsa-sha2-nistp256") || publicAlg.equalsIgnoreCase("ecdsa-sha2-nistp384") || publicAlg.equalsIgnoreCase("ecdsa-sha2-nistp521")) {
				buf.readString();
				buf.readBytes();
			} else if(publicAlg.equalsIgnoreCase("ssh-ed25519")) {
				buf.readBytes();
			}
			
			// privateLength is the byte count of the private section that follows, encrypted or
			// not.
			int privateLength = buf.readInt();
			// Decryption is tied to the KDF name, not the cipher name; with kdf "none" the section
			// is read as plaintext.
			if(ByteUtil.equalsIgnoreCase(kdfName, "bcrypt")) {
				BlockCipher2 cipher = null;
				try {
					cipher = BinaryCodec.getSymmetricCipher("aes");
				} catch(Exception e) {
					throw new ProtocolException(271, ProtocolException.messageOf(e));
				}
				// Names not ending in "-ctr" are decrypted directly with cipher mode 1 and padding
				// mode 1 set here.
				BinaryCodec.setCipherMode(cipher, 1);
				BinaryCodec.setPaddingMode(cipher, 1);
				byte[] decrypted;
				if(cipherName.toLowerCase().endsWith("-ctr")) {
					// CTR: the keystream is the ECB (mode 2) encryption of the counter blocks from the IV.
					byte[] counters = new byte[privateLength];
					for(int off = 0; off < privateLength; off += 16) {
						System.arraycopy(aesIv, 0, counters, off, 16);
						// Carry loop: it increments the last byte and moves left only while a byte
						// wraps to zero.
						for(int i = 15; i >= 0 && ++aesIv[i] == 0; i--);
					}
					BinaryCodec.setCipherMode(cipher, 2);
					// Encrypting the counter blocks gives the keystream, and XOR with the
					// ciphertext yields the plaintext.
					decrypted = cipher.createEncryptor(aesKey, aesIv).process(counters, 0, privateLength);
					byte[] encrypted = buf.readRaw(privateLength);
					for(int i = 0; i < privateLength; i++)
						decrypted[i] ^= encrypted[i];
				} else
					decrypted = cipher.createDecryptor(aesKey, aesIv).process(buf.readRaw(privateLength), 0, privateLength);
				
				// Continue reading from the decrypted private section
				buf.reset();
				// The stream is reset and refilled with the plaintext, so the reads below take
				// their fields from the decrypted section.
				buf.write(decrypted, 0, decrypted.length);
			}
			
			// Check integers
			buf.readInt();
			// Two check integers precede the key; they are read and skipped.
			buf.readInt();
			
			// Field order must mirror encodeOpenSshKey. RSA is n, e, d, iqmp, p, q; DSA is p, q,
			// g, y, x; ECDSA is the curve name, point and private scalar; Ed25519 is the public
			// bytes, the private bytes (whose first 32 bytes are the seed) and the comment.
			String privateAlg = buf.readString();
			if(privateAlg.equalsIgnoreCase("ssh-rsa")) {
				EncryptedKeyParts rsaKeyParams = new EncryptedKeyParts();
				rsaKeyParams.modulus = buf.readBytes();
				rsaKeyParams.publicExponent = buf.readBytes();
				rsaKeyParams.privateExponent = buf.readBytes();
				rsaKeyParams.coefficient = buf.readBytes();
				rsaKeyParams.prime1 = buf.readBytes();
				rsaKeyParams.prime2 = buf.readBytes();
				pair = new EncryptedKeyReader(rsaKeyParams, passphrase);
			} else if(privateAlg.equalsIgnoreCase("ssh-dss")) {
				DsaParams dsaParams = new DsaParams();
				dsaParams.p = buf.readBytes();
				dsaParams.q = buf.readBytes();
				dsaParams.g = buf.readBytes();
				dsaParams.y = buf.readBytes();
				dsaParams.x = buf.readBytes();
				pair = new KeyDecoder3(dsaParams, passphrase);
			} else if(privateAlg.equalsIgnoreCase("ecdsa-sha2-nistp256") || privateAlg.equalsIgnoreCase("ecdsa-sha2-nistp384") || privateAlg.equalsIgnoreCase("ecdsa-sha2-nistp521")) {
				String curve = EcKeyBase2.curveNameToOid(buf.readString());
				ECPoint point = EcKeyBase2.decodePoint(buf.readBytes(), curve);
				// Signum 1 reads the scalar as unsigned, so a leading high bit does not make it
				// negative.
				BigInteger privateValue = new BigInteger(1, buf.readBytes());
				pair = new EcKeyHolder(curve, point, privateValue, passphrase);
			} else if(privateAlg.equalsIgnoreCase("ssh-ed25519")) {
				byte[] publicBytes = buf.readBytes();
				byte[] privateBytes = buf.readBytes();
				String comment = buf.readString();
				byte[] seed = new byte[32];
				System.arraycopy(privateBytes, 0, seed, 0, 32);
				pair = new EdDsaKey(3, publicBytes, seed, comment, passphrase);
			}
			
			return pair;
		} catch(ProtocolException e) {
			// ProtocolExceptions raised above pass through unchanged; other failures are wrapped
			// as code 271 decode errors.
			throw e;
		} catch(CryptoException3 e) {
			throw new ProtocolException(271,
					"Failed to decode OpenSSH private key: " + ProtocolException.messageOf(e));
		} catch(Exception e) {
			throw new ProtocolException(271,
					"Failed to decode OpenSSH private key: " + ProtocolException.messageOf(e));
		}
	}
	
	private static byte[] encodeOpenSshKey(AsymmetricKeyHolder keyPair, 
			String password, 
			String comment) {
		// Defaults to aes256-cbc with 16 bcrypt rounds.
		return encodeOpenSshKey(keyPair, password, comment, "aes256-cbc", 16);
	}
	
	/**
	 * Writes an openssh-key-v1 container: magic, cipher and KDF names, KDF options, a key count of
	 * 1, the public blob, and the padded, possibly encrypted, private section. An empty password
	 * yields an unencrypted key with cipher and KDF "none". With a password, only aes256-cbc is
	 * accepted, and an empty cipher name falls back to it.
	 */
	private static byte[] encodeOpenSshKey(AsymmetricKeyHolder keyPair, 
			String password, 
			String comment, 
			String cipherName, 
			int rounds) {
		String kdfName = "bcrypt";
		// A zero or negative round count is replaced by 16.
		if(rounds <= 0) {
			rounds = 16;
		}
		
		// The cipher name is only checked when a password is present; without one it is replaced
		// by "none" whatever it was.
		if(ByteUtil.isEmpty(password)) {
			cipherName = "none";
			kdfName = "none";
		} else if(ByteUtil.isEmpty(cipherName)) {
			cipherName = "aes256-cbc";
		} else if(!ByteUtil.equalsIgnoreCase(cipherName, "aes256-cbc")) {
			throw new ProtocolException(283,
					"Cannot encode certificate: unsupported encryption algorithm " + cipherName);
		}
		
		byte[] aesKey = new byte[32];
		byte[] aesIv = new byte[16];
		int blockSize = 16;
		
		ByteStream buf = new ByteStream();
		buf.writeMagic("openssh-key-v1");
		buf.writeString(cipherName);
		buf.writeString(kdfName);
		
		try {
			if(ByteUtil.equalsIgnoreCase(kdfName, "bcrypt")) {
				// A fresh random 16-byte salt is used on each call. The options blob (salt plus
				// rounds) is written as one length-prefixed field, which is what
				// parseOpenSshPrivateKey skips with readInt before reading the salt.
				byte[] salt = new byte[16];
				BinaryCodec.fillRandom(salt);
				deriveKey(password, kdfName, salt, rounds, aesKey, aesIv);
				
				ByteStream kdfOptions = new ByteStream();
				kdfOptions.writeByteArray(salt);
				kdfOptions.writeInt(rounds);
				buf.writeByteArray(kdfOptions.toByteArray());
			} else if(ByteUtil.equalsIgnoreCase(kdfName, "none")) {
				// With no KDF the options field is an empty string, matching the single readString
				// in the parser.
				buf.writeString("");
			}
			
			// Number of keys
			buf.writeInt(1);
			ByteStream publicBlob = new ByteStream();
			
			// The same random value is written twice as the check integers the parser reads first.
			int checkInt = new Random().nextInt();
			ByteStream privateSection = new ByteStream();
			privateSection.writeInt(checkInt);
			privateSection.writeInt(checkInt);
			
			// Key type 1 is RSA, 2 DSA, 3 ECDSA, 4 Edwards; other types fail. RSA writes e then n
			// in the public blob, and n, e, d, iqmp, p, q in the private section, the order the
			// parser reads back.
			int keyType = keyPair.getKeyType();
			if(keyType == 1) {
				RsaKeyData rsaKey = (RsaKeyData)keyPair;
				publicBlob.writeString("ssh-rsa");
				privateSection.writeString("ssh-rsa");
				publicBlob.writeByteArray(rsaKey.publicExponent.toByteArray());
				publicBlob.writeByteArray(rsaKey.modulus.toByteArray());
				privateSection.writeByteArray(rsaKey.modulus.toByteArray());
				privateSection.writeByteArray(rsaKey.publicExponent.toByteArray());
				privateSection.writeByteArray(rsaKey.privateExponent.toByteArray());
				privateSection.writeByteArray(rsaKey.coefficient.toByteArray());
				privateSection.writeByteArray(rsaKey.prime1.toByteArray());
				privateSection.writeByteArray(rsaKey.prime2.toByteArray());
			} else if(keyType == 2) {
				publicBlob.writeString("ssh-dss");
				privateSection.writeString("ssh-dss");
				DsaPrivateKeyData dsaKey = (DsaPrivateKeyData)keyPair;
				publicBlob.writeByteArray(dsaKey.p.toByteArray());
				publicBlob.writeByteArray(dsaKey.q.toByteArray());
				publicBlob.writeByteArray(dsaKey.g.toByteArray());
				publicBlob.writeByteArray(dsaKey.y.toByteArray());
				privateSection.writeByteArray(dsaKey.p.toByteArray());
				privateSection.writeByteArray(dsaKey.q.toByteArray());
				privateSection.writeByteArray(dsaKey.g.toByteArray());
				privateSection.writeByteArray(dsaKey.y.toByteArray());
				privateSection.writeByteArray(dsaKey.x.toByteArray());
			} else if(keyType == 3) {
				EcKeyBase2 ecKey = (EcKeyBase2)keyPair;
				// Curve ids 0, 1 and 2 map to nistp256, nistp384 and nistp521; any other curve is
				// rejected.
				int curve = EcKeyBase2.getCurveId(ecKey.curveParams);
				String sshCurve;
				if(curve == 0) {
					publicBlob.writeString("ecdsa-sha2-nistp256");
					sshCurve = "nistp256";
				} else if(curve == 1) {
					publicBlob.writeString("ecdsa-sha2-nistp384");
					sshCurve = "nistp384";
				} else if(curve == 2) {
					publicBlob.writeString("ecdsa-sha2-nistp521");
					sshCurve = "nistp521";
				} else {
					throw new ProtocolException(283, "Unsupported curve.");
				}
				
				// The public point is encoded from its affine coordinates and written to both
				// sections.
				byte[] point = EcKeyBase2.encodePoint(ecKey.publicPoint.getAffineX().toByteArray(), 
						ecKey.publicPoint.getAffineY().toByteArray(), 
						curve);
				publicBlob.writeString(sshCurve);
				publicBlob.writeByteArray(point);
				privateSection.writeString("ecdsa-sha2-" + sshCurve);
				privateSection.writeString(sshCurve);
				privateSection.writeByteArray(point);
				privateSection.writeByteArray(ecKey.privateValue.toByteArray());
			} else if(keyType == 4) {
				EdDsaKey edKey = (EdDsaKey)keyPair;
				// For keyType 4 the encoded keys already begin with the algorithm name string.
				publicBlob.writeRaw(edKey.getPublicKey().getEncoded());
				privateSection.writeRaw(edKey.getPrivateKey().getEncoded());
			} else {
				throw new ProtocolException("Unsupported key algorithm.");
			}
			
			// The public blob is complete at this point. The comment goes into the private section
			// before padding, so it is both padded and encrypted.
			buf.writeByteArray(publicBlob.toByteArray());
			privateSection.writeString(comment);
			
			// Pad the private section to the cipher block size
			int padLength = blockSize - privateSection.size() % blockSize;
			byte[] padding = new byte[padLength];
			for(int i = 0; i < padLength; i++) {
				padding[i] = (byte)(i + 1);
			}
			privateSection.writeRaw(padding);
			
			byte[] privateBytes = privateSection.toByteArray();
			// Encryption uses the key and IV derived above with the same cipher and padding modes
			// the parser sets; with "none" the padded plaintext is written.
			if(ByteUtil.equalsIgnoreCase(cipherName, "aes256-cbc")) {
				BlockCipher2 cipher = BinaryCodec.getSymmetricCipher("aes");
				BinaryCodec.setCipherMode(cipher, 1);
				BinaryCodec.setPaddingMode(cipher, 1);
				BlockTransform2 encryptor = cipher.createEncryptor(aesKey, aesIv);
				try {
					privateBytes = encryptor.process(privateBytes, 0, privateBytes.length);
				} catch(Exception e) {
					throw new ProtocolException(283, ProtocolException.messageOf(e));
				}
			}
			
			buf.writeByteArray(privateBytes);
		} catch(CryptoException3 e) {
			throw new ProtocolException(271,
					"Failed to encode OpenSSH private key: " + ProtocolException.messageOf(e));
		}
		
		return buf.toByteArray();
	}

	/**
	 * Reads a PKCS#8 private key. isNotWrapped applies ensureUnsignedEncoding first; parseKeyBytes
	 * passes false because its bytes are already normalised. Encrypted input must use PBES2 with
	 * PBKDF2 and DES-EDE3-CBC, and is decrypted to plaintext PKCS#8. The algorithm OID then picks
	 * RSA, DSA or EC, and the whole plaintext goes to that decoder.
	 */
	private static AsymmetricKeyHolder parsePkcs8PrivateKey(byte[] keyBytes,
			boolean isNotWrapped,
			boolean isEncrypted,
			String password,
			String passphrase) {
		byte[] pkcs8Bytes = null;
		DerBuffer pkcs8 = null;
		DerBuffer pkcs8Key = null;
		
		// PKCS8 PRIVATE KEY
		try {
			if(isNotWrapped) {
				pkcs8Bytes = CertUtil2.ensureUnsignedEncoding(keyBytes);
			} else {
				pkcs8Bytes = keyBytes;
			}
			
			if(isEncrypted) {
				pkcs8 = new DerBuffer(pkcs8Bytes);
				
			    // The encrypted key is the second element of the outer sequence. The algorithm
			    // identifiers are reached by walking nested content indexes from the first
			    // element.
			    byte[] encKey = pkcs8.readContentAt(0).readBytesAt(1);
			    String cryptoType = pkcs8.readContentAt(0).readContentAt(0).readOidString();
			    String encType = pkcs8.readContentAt(0).readContentAt(0).readContentAt(1).readContentAt(0).readOidString();
			    
			    // PBES2 details...
			    DerBuffer pbes2Block = pkcs8.readContentAt(0).readContentAt(0).readContentAt(1).readContentAt(0).readContentAt(1);
			    // Salt and iteration count are read in that order from the PBKDF2 parameter block.
			    byte[] encSalt = pbes2Block.readValueBytes();
			    int iterCount = pbes2Block.readInteger();
			    
			    // PBKDF2 crypto details
			    DerBuffer pbes2CryptoBlock = pkcs8.readContentAt(0).readContentAt(0).readContentAt(1).readContentAt(1);
			    String cryptoType2 = pbes2CryptoBlock.readOidString();
			    byte[] cryptoIV = pbes2CryptoBlock.readValueBytes();
			    
			    if(!encType.equals("1.2.840.113549.1.5.12") || // 1.2.840.113549.1.5.12 is the PBKDF2 object id; 1.2.840.113549.1.5.13 is the PBES2 object id
			    	!cryptoType.equals("1.2.840.113549.1.5.13")){
			    	throw new ProtocolException(271,
			    			"Failed to decode PKCS8 private key: we only support pkcs5PBKDF2 & pkcs5PBES2.");
			    }
			    
			    if(!cryptoType2.equals("1.2.840.113549.3.7")) { // 1.2.840.113549.3.7 is the DES-EDE3-CBC object id
			    	throw new ProtocolException(271,
			    			"Failed to decode PKCS8 private key: we only support DES-EDE3-CBC encryption schema.");
			    }
			    
				// Decrypts with the PBKDF2 salt, iteration count and IV taken from the structure,
				// using HMAC-SHA1 as the KDF hash.
				pkcs8Bytes = CertUtil2.decryptPemPayload(encKey, 
						password, 
						"DES-EDE3-CBC", 
						encSalt, 
						false,
						"hmacsha1",
						iterCount,
						cryptoIV);

				pkcs8 = null;
			}
			
			// Parsed again from the plaintext. The OID is read from element 1 because element 0 is
			// the version.
			pkcs8 = new DerBuffer(pkcs8Bytes);
			pkcs8.readHeader();
			
			AsymmetricKeyHolder pair = null;
			// Just use the parsers for simplicity
			String algorithm = pkcs8.readContentAt(1).readOidString();
			if(algorithm.equals("1.2.840.113549.1.1.1")) {
				// RSA
				pair = new RsaPrivateKey3(pkcs8Bytes, 
						passphrase);
			} else if(algorithm.equals("1.2.840.10040.4.1")) {
				// DSS
				pair = new DsaKeyDecoder(pkcs8Bytes, passphrase);
			} else if(algorithm.equals("1.2.840.10045.2.1")) {
				// EcDSA
				pair = new EcPkcs8Key(pkcs8Bytes, passphrase);
			} else {
				throw new ProtocolException(271,
						"Cannot open certificate store: unknown algorithm OID: " + algorithm);
			}
			
			return pair;
		} catch (ProtocolException e) {
			// Errors already reported as ProtocolException are kept; anything else becomes a 271
			// decode failure.
			throw e;
		} catch(Exception e) {
			throw new ProtocolException(271,
					"Failed to decode PKCS8 private key: " + ProtocolException.messageOf(e));
		}
	}
	
	/**
	 * Reads a public key with an algorithm identifier. The OID at element 0 picks the decoder,
	 * which receives the whole encoding, and unknown OIDs are rejected.
	 */
	private static AsymmetricKeyHolder parsePkcs8PublicKey(byte[] keyBytes,
			String passphrase) {
		byte[] pkcs8Bytes = keyBytes;
		DerBuffer pkcs8 = null;
		DerBuffer pkcs8Key = null;
		
		// PKCS8 PUBLIC KEY
		try {
			pkcs8 = new DerBuffer(pkcs8Bytes);
			pkcs8.readHeader();
			
			AsymmetricKeyHolder pair = null;
			// Just use the parsers for simplicity
			String algorithm = pkcs8.readContentAt(0).readOidString();
			if(algorithm.equals("1.2.840.113549.1.1.1")) {
				// RSA
				pair = new RsaPrivateKeyParser(pkcs8Bytes, 
						passphrase);
			} else if(algorithm.equals("1.2.840.10040.4.1")) {
				// DSS
				pair = new DsaKeyParser(pkcs8Bytes, passphrase);
			} else if(algorithm.equals("1.2.840.10045.2.1")) {
				// EcDSA
				pair = new EcKeyLoader(pkcs8Bytes, passphrase);
			} else {
				throw new ProtocolException(271,
						"Cannot open certificate store: unknown algorithm OID: " + algorithm);
			}
			
			return pair;
		} catch (ProtocolException e) {
			throw e;
		} catch(Exception e) {
			throw new ProtocolException(271,
					"Failed to decode public key: " + ProtocolException.messageOf(e));
		}
	}
	
	public CertificateInfo findCertificateInfo(String subject, byte[] thumbprint) {
		// Empty issuer and serial number force searchCertificate's subject and thumbprint branch.
		return searchCertificate("", "", subject, thumbprint);
	}
	
	/**
	 * Finds an entry by issuer plus serial number when both are non-empty, otherwise by subject or
	 * encoded bytes, and fills a CertificateInfo. A public key file takes precedence over any
	 * match. With no match and no key, it throws 272. With a key but no match, it returns info
	 * with no certificate fields.
	 */
	protected CertificateInfo searchCertificate(String issuer, String serialNumber, 
			String subject, byte[] thumbprint) {
		CertificateInfo certInfo = new CertificateInfo();
		EventRecord foundEntry = null;
		
		for(int i = 0; i < entries.size(); i++) {
			EventRecord e = (EventRecord)(entries.get(i));
			
			// Issuer must match exactly and the serial ignoring case. There is no break, so the
			// last matching entry wins.
			if((issuer.length() > 0) && 
					(serialNumber.length() > 0)) {
				String iss = this.getIssuer(e.handler);
				String sn = this.getSerialNumber(e.handler);
				
				if(iss.equals(issuer) && 
						sn.toUpperCase().equals(serialNumber.toUpperCase())) {
					foundEntry = e;
				}
			} else {
				String subjStr = getSubject(e.handler);
				
				// Check if the string is a match
				if(subject.equals("*")) {
					foundEntry = e;
					break;
				} else if(ByteUtil.equalsIgnoreCase(subjStr, subject)) {
					foundEntry = e;
					break;
				} else if(ByteUtil.equalsIgnoreCase(CertUtil2.normalizeDn(subjStr), 
						CertUtil2.normalizeDn(subject))) {
					// DN normalized match
					foundEntry = e;
					break;
				}
				
				// A substring match is taken only while nothing is found yet, so the first such
				// entry is kept. An empty subject is contained in every subject, so it selects the
				// first entry at the latest.
				if(foundEntry == null) {
					// Then check if the string matches inside the certificate subject
					if(subjStr.toLowerCase().indexOf(subject.toLowerCase()) > -1) {
						foundEntry = e;
					} else if(CertUtil2.normalizeDn(subjStr).toLowerCase().
							indexOf(CertUtil2.normalizeDn(subject.toLowerCase())) > -1) {
						// DN normalized match
						foundEntry = e;
					}
				}
				
				// Check if the thumbprint is a match
				byte[] encodedBytes = getCertificateDer(e.handler); 
				// The argument is compared with the entry's whole DER encoding and overrides any
				// earlier match. Callers must pass the encoded certificate bytes to match this
				// way.
				if(ByteUtil.bytesEqual(thumbprint, encodedBytes)) {
					foundEntry = e;
				}
			}
		}
    		
		// A store loaded from a public key file reports that key. The algorithm name comes from
		// the key type, with the same 1 to 4 mapping used in getPublicKeyPem.
		if((publicKeyData != null) && (publicKeyData.length > 0)) {
			certInfo.setEncoded(publicKeyData);
			if(key.getKeyType() == 1) {
				certInfo.setPublicKeyAlgorithm("RSA");
			} else if(key.getKeyType() == 2) {
				certInfo.setPublicKeyAlgorithm("DSA");
			} else if(key.getKeyType() == 3) {
				certInfo.setPublicKeyAlgorithm("ECC");
			} else if(key.getKeyType() == 4) {
				certInfo.setPublicKeyAlgorithm("EdDSA");
			}
			
			// Compute the fingerprints
			byte[] pkBytes = ProviderBase.EMPTY_BYTES;
			// PEM-armoured data is unwrapped and anything else normalised, so the fingerprints
			// cover the key bytes and not the armour.
			if(!CertUtil2.pemPattern.match(ByteUtil.bytesToString(publicKeyData)).find()) {
	    		pkBytes = CertUtil2.ensureUnsignedEncoding(
	    				publicKeyData);
			} else {
				pkBytes = CertUtil2.unwrapPemBytes(
						publicKeyData);
	    	}
			certInfo.setMd5Fingerprint(CertUtil2.decryptToHex("MD5", pkBytes));
			certInfo.setSha1Fingerprint(
					CertUtil2.decryptToHex("SHA1", pkBytes));
			certInfo.setSha256Fingerprint(
					CertUtil2.decryptToHex("SHA256", pkBytes));
			
			if(this.key != null) {
				// The reported size is whatever getVariant returns for the stored key.
				certInfo.setKeySize(this.key.getVariant());
			}
		} else if(foundEntry != null){	
			// The alias becomes the found entry's formatted subject, and stays set on this store
			// for later calls.
			this.alias = getSubject(foundEntry.handler);
			
			// Extract all fields etc.
			// These we set in the certificate info block
			byte[] c = getCertificateDer(foundEntry.handler);
			certInfo.setEncoded(c);
			certInfo.setNotBefore(getNotBefore(foundEntry.handler));
			certInfo.setNotAfter(getNotAfter(foundEntry.handler));
			certInfo.setKeyUsages(getKeyUsages(foundEntry.handler));
			certInfo.setIssuer(getIssuer(foundEntry.handler));
			certInfo.setSubject(foundEntry.name);
			certInfo.setPublicKeyAlgorithm(getPublicKeyAlgorithmName(foundEntry.handler));
			certInfo.setKeySize(getKeySize(foundEntry.handler));
			certInfo.setSerialNumber(getSerialNumber(foundEntry.handler));
			certInfo.setSignatureAlgorithm(getSignatureAlgorithm(foundEntry.handler));
			certInfo.setAlias(this.alias);
			
			// Compute the fingerprints
			certInfo.setMd5Fingerprint(
					CertUtil2.decryptToHex("MD5", c));
			certInfo.setSha1Fingerprint(
					CertUtil2.decryptToHex("SHA1", c));
			certInfo.setSha256Fingerprint(
					CertUtil2.decryptToHex("SHA256", c));
			
			// The version and the value stored in the entry are copied as well; flagged tells
			// callers whether the certificate was generated from a standalone key.
			certInfo.setVersion(getVersion(foundEntry.handler));
			certInfo.setValue(foundEntry.value);
			certInfo.setFlagged(foundEntry.flagged);
		} else if(key == null) {
			throw new ProtocolException(272,
			"Cannot find specified certificate.");
		}
		
		// Cached for getX509Certificate, so that method reflects the most recent search.
		this.certificateData = certInfo.getEncoded();
			
		return certInfo;
	}
	
	public void deleteEntry(String passphrase) {
		throw new ProtocolException(702, "Not implemented.");
	}

	protected byte[] getCertificateDer(ExtendedCertificateOrCertificateParser cer) {
		byte[] encoded = cer.getBytes();
		return ByteUtil.copyBytes(encoded);
	}
	
	/**
	 * parseTime uses the stored tag to choose how to read the time value before it is formatted
	 * with the fixed pattern.
	 */
	protected String getNotBefore(ExtendedCertificateOrCertificateParser cer) {
		return DateTime2.formatWithPattern(
				CertUtil2.parseTime(
						cer.sequenceChoice.tbsCertificate.validity.notBefore.expectedTag, 
						cer.sequenceChoice.tbsCertificate.validity.notBefore.value),
				"dd-MMM-yyyy HH:mm:ss");
	}
	
	protected String getNotAfter(ExtendedCertificateOrCertificateParser cer) {
		return DateTime2.formatWithPattern(
				CertUtil2.parseTime(
						cer.sequenceChoice.tbsCertificate.validity.notAfter.expectedTag, 
						cer.sequenceChoice.tbsCertificate.validity.notAfter.value),
				"dd-MMM-yyyy HH:mm:ss");
	}
	
	protected Vector getKeyUsages(ExtendedCertificateOrCertificateParser cer) {
		// Extensions are decoded only when the extensions field reports isStrict; otherwise an
		// empty list is returned.
		if(cer.sequenceChoice.tbsCertificate.extensions.isStrict()) {
			ExtensionList3 list = new ExtensionList3();
			list.decode(cer.sequenceChoice.tbsCertificate.extensions.content);
			
			return CertUtil2.toExtensionList(list);
    	}
    	
		return new Vector();
	}
	
	protected String getIssuer(ExtendedCertificateOrCertificateParser cer) {
		return CertUtil2.formatDn(cer.sequenceChoice.tbsCertificate.issuer);
	}
	
	protected static String getPublicKeyAlgorithm(ExtendedCertificateOrCertificateParser cer) {
		return CertUtil2.publicKeyPem(cer.sequenceChoice.tbsCertificate.subjectPublicKeyInfo);
	}
	
	protected String getPublicKeyAlgorithmName(ExtendedCertificateOrCertificateParser cer) {
		return CertUtil2.publicKeyAlgorithm(cer.sequenceChoice.tbsCertificate.subjectPublicKeyInfo);
	}
	
	protected int getKeySize(ExtendedCertificateOrCertificateParser cer) {
		return CertUtil2.publicKeySize(cer.sequenceChoice.tbsCertificate.subjectPublicKeyInfo);
	}
	
	/**
	 * Formats the serial as uppercase hex with two digits per content byte. For example, bytes 00
	 * 0A give BigInteger 10, "A", padded to "000A", so leading zero bytes survive.
	 */
	protected String getSerialNumber(ExtendedCertificateOrCertificateParser cer) {
		byte[] bytes = cer.sequenceChoice.tbsCertificate.serialNumber.content;  
	    
		// Convert the serial number to hex...
		String s = new java.math.BigInteger(1,
				bytes).toString(16).toUpperCase();
	    
	    // Pad with zeros if necessary
	    for(int i = s.length(); i < (bytes.length * 2); i++) {
	    	s = "0" + s;
	    }
		
		return s;
	}
	
	protected String getSignatureAlgorithm(ExtendedCertificateOrCertificateParser cer) {
		return CertUtil2.signatureAlgorithmName(
				cer.sequenceChoice.signatureAlgorithm.algorithm.oid);
	}

	protected static String getSubject(ExtendedCertificateOrCertificateParser cer) {
		return CertUtil2.formatDn(
				cer.sequenceChoice.tbsCertificate.subject);
	}

	protected String getVersion(ExtendedCertificateOrCertificateParser cer) {
		// Version field values 0, 1 and 2 map to V1, V2 and V3; anything else yields an empty
		// string.
		switch(((IntegerField)cer.sequenceChoice.tbsCertificate.version.delegate).value) {
			case 0:
				return "V1";
			case 1:
				return "V2";
			case 2:
				return "V3";
		}
		
		return "";
	}
	
	/**
	 * Both arguments are ignored; the result is the stored key's private part, or null without a
	 * key.
	 */
	public PrivateKey getPrivateKey(String subjectKey, String keypass) {
		if(this.key != null) {
			return this.key.getPrivateKey();
		}
		return null;
	}

	/**
	 * A stored key wins over certificates. Otherwise the scan runs to the end with no break: "*"
	 * selects the last entry, an exact case-sensitive subject replaces earlier picks, a substring
	 * match counts only while nothing is chosen, and equal DER bytes override. null is returned
	 * when nothing matches.
	 */
	public PublicKey getPublicKey(String subjectKey, byte[] thumbprint) {
		if(this.key != null) {
			return this.key.getPublicKey();
		}
		
		EventRecord foundEntry = null;
		
		for(int i = 0; i < entries.size(); i++) {
			EventRecord e = (EventRecord)(entries.get(i));
			
			// Check if the subject key string is a match
			if(subjectKey.equals("*")) {
				foundEntry = e;
			} else if(getSubject(e.handler).equals(subjectKey)) {
				foundEntry = e;
			} else if((foundEntry == null) && 
					(getSubject(e.handler).indexOf(subjectKey) > -1)) {
				foundEntry = e;
			}
			
			// Check if the thumbprint is a match
			byte[] encodedBytes = getCertificateDer(e.handler);
			if(ByteUtil.bytesEqual(thumbprint, encodedBytes)) {
				foundEntry = e;
			}
		}
		
		if(foundEntry == null) {
			return null;
		}
		
		return toPublicKey(foundEntry.handler);
	}
	
	protected PublicKey toPublicKey(ExtendedCertificateOrCertificateParser cer) {
		// Returns null for a null parser; otherwise the key is built from the certificate's public
		// key info.
		if(cer == null) {
			return null;
		}
		return CertUtil2.toJavaPublicKey(cer.sequenceChoice.tbsCertificate.subjectPublicKeyInfo);
	}

	/**
	 * Uses the same scan as getPublicKey, but a matching certificate takes precedence over the
	 * stored key. RSA, DSA and EC keys are PEM-wrapped under their own labels and EdDSA keys are
	 * armoured as an SSH2 public key. An unmatched algorithm yields the raw encoding as text, and
	 * no key at all yields an empty string.
	 */
	public String getPublicKeyPem(String subjectKey, byte[] thumbprint) {
		EventRecord foundEntry = null;
		
		for(int i = 0; i < entries.size(); i++) {
			EventRecord e = (EventRecord)(entries.get(i));
			
			// Check if the subject key string is a match
			if(subjectKey.equals("*")) {
				foundEntry = e;
			} else if(getSubject(e.handler).equals(subjectKey)) {
				foundEntry = e;
			} else if((foundEntry == null) && 
					(getSubject(e.handler).indexOf(subjectKey) > -1)) {
				foundEntry = e;
			}
			
			// Check if the thumbprint is a match
			byte[] encodedBytes = getCertificateDer(e.handler);
			if(ByteUtil.bytesEqual(thumbprint, encodedBytes)) {
				foundEntry = e;
			}
		}
		
		byte[] encoded = ProviderBase.EMPTY_BYTES;
		PublicKey publicKey = null;
		String algorithm = "";
		
		if((foundEntry != null) && (foundEntry.handler != null)) {
			publicKey = toPublicKey(foundEntry.handler);
			algorithm = getPublicKeyAlgorithmName(foundEntry.handler);
		} else if(this.key != null) {
			publicKey = this.key.getPublicKey();
			
			// The stored key's type maps 1 to RSA, 2 to DSA, 3 to ECC and 4 to EdDSA, matching the
			// names certificates report.
			if(key.getKeyType() == 1) {
				algorithm = "RSA";
			} else if(key.getKeyType() == 2) {
				algorithm = "DSA";
			} else if(key.getKeyType() == 3) {
				algorithm = "ECC";
			} else if(key.getKeyType() == 4) {
				algorithm = "EdDSA";
			}
		}
		
		if (publicKey != null) {
			encoded = publicKey.getEncoded();
		}
		
		if(algorithm.equals("RSA")) {
			encoded = ByteUtil.wrapPem(encoded, "RSA PUBLIC KEY");
		} else if(algorithm.equals("DSA")) {
			encoded = ByteUtil.wrapPem(encoded, "DSA PUBLIC KEY");
		} else if(algorithm.equals("ECC")) {
			encoded = ByteUtil.wrapPem(encoded, "EC PUBLIC KEY");
		} else if(algorithm.equals("EdDSA")) {
			encoded = ByteUtil.wrapArmored(encoded, "SSH2 PUBLIC KEY", 4, 72, "");
		}
		
		return ByteUtil.bytesToString(encoded);
	}
	
	/**
	 * subjectKey is ignored, and keyPassphrase is used only to encrypt an OpenSSH export for key
	 * type 4. RSA, DSA and EC keys are wrapped from getEncoded without encryption. Any exception,
	 * including a failed cast or encode, returns null.
	 */
	public String getPrivateKeyPem(String subjectKey, String keyPassphrase) {
		try {
			if(this.key == null) {
				return null;
			}
			
			// Try to export the key
			PrivateKey privateKey = this.key.getPrivateKey();
			byte[] encoded = ProviderBase.EMPTY_BYTES;
			if (privateKey != null) {
				encoded = privateKey.getEncoded();
			}
			
			// Encode to appropriate format...
			switch(getKeyType()) {
				case 1:
					// RSA
					encoded = ByteUtil.wrapPem(encoded, 
							"RSA PRIVATE KEY");
					break;
				case 2:
					// DSA
					encoded = ByteUtil.wrapPem(encoded, 
							"DSA PRIVATE KEY");
					break;
				case 3:
					// EC
					encoded = ByteUtil.wrapPem(encoded, 
							"EC PRIVATE KEY");
					break;
				case 4:
					// The OpenSSH container needs both halves of the key; if either is missing,
					// null is returned.
					if((key.getPrivateKey() != null) && (key.getPublicKey() != null)) {
						encoded = encodeOpenSshKey(
								this.key,
								keyPassphrase,
								((KeyWithDigest)privateKey).getComment());
						encoded = ByteUtil.wrapPem(encoded, 
								"OPENSSH PRIVATE KEY");
						break;
					} else {
						return null;
					}
			}
			
			return ByteUtil.bytesToString(encoded);
		} catch(Exception e) {
			return null;
		}
	}
	
	
	/**
	 * subjectName is ignored; the answer depends only on the stored key having a private part, and
	 * errors count as false.
	 */
	public boolean hasPrivateKey(String subjectName) {
		try {
			if(this.key == null) {
				return false;
			}
			
			return (this.key.getPrivateKey() != null);
		} catch(Exception e) {
			return false;
		}
	}
	
	public String getKeyName(String subjectKey) {
		return "";
	}

	/**
	 * Returns 0 for an empty store, -1 when only certificates are held, and otherwise the key kind
	 * from the key's getKeyType.
	 */
	public int getKeyType() {
		if(key == null) {
			if(entries.size() > 0) {
				return -1;
			} else {
				return 0;
			}
			
		} else {
			return key.getKeyType();
		}
	}
	
	/**
	 * The last entry whose cached name equals subjectKey exactly is chosen. Failing that, the
	 * first entry is used. The chain starts with that certificate as PEM, followed by verified
	 * issuers from the store.
	 */
	public SecurityParams[] getCertificateChain(String subjectKey) {
		Vector list = new Vector();
		ExtendedCertificateOrCertificateParser cer = null;
		
		for(int i = 0; i < entries.size(); i++) {
    		EventRecord e = (EventRecord)(entries.get(i));
    		if(e.name.equals(subjectKey)) {
    			cer = e.handler;
    		} 
    	}
		
		if((cer == null) && (entries.size() > 0)) {
			// Just take the first one
			cer = ((EventRecord)entries.get(0)).handler;
		}
		
		if(cer != null) {
			SecurityParams first = new SecurityParams(
					ByteUtil.wrapPem(getCertificateDer(cer), "CERTIFICATE"));
			list.add(first);
			
			// Add the chain, if it is available
			addIssuerChain(cer, list);
		}
		
		SecurityParams[] array = (SecurityParams[])list.toArray(new SecurityParams[0]);
	    return array;
	}
	
	/**
	 * Appends issuers recursively until a certificate whose subject equals its issuer is reached.
	 * Among entries whose subject equals the issuer DN, the first whose signature verifies is
	 * appended and followed. A CryptoException3 moves on to the next candidate, and if none
	 * verifies the chain stops.
	 */
	private void addIssuerChain(ExtendedCertificateOrCertificateParser cer, Vector list) {
		String subjectDn = getSubject(cer);
		String issuerDn = getIssuer(cer);
		
		if(subjectDn.equals(issuerDn)) {
			return;
			// Self-signed root
		} 
		
		// Verify signature
		for(int i = 0; i < entries.size(); i++) {
    		EventRecord e = (EventRecord)(entries.get(i));
    		String candSubject = getSubject(e.handler);
    		
    		if(issuerDn.equals(candSubject)) {
    			SecurityParams candidate = new SecurityParams(
    					ByteUtil.wrapPem(
    						getCertificateDer(e.handler), "CERTIFICATE"));
    			try {
    				if(CertUtil2.verifyCertificateSignature(cer.sequenceChoice, candidate)) {
    					// Legitimate previous link in the chain...
    					list.add(candidate);
    					
    					// Continue up the chain (if there are more links)
    					addIssuerChain(e.handler, list);
    					
    					break;
    				}
    			} catch(CryptoException3 be) {
    				// Continue until we find one that we are able to use to 
    				// verify the signature of the current certificate
    			}
    		} 
    	}
	}

	/**
	 * Hands each entry to the session as PEM with its subject, issuer and serial number, in entry
	 * order.
	 */
	public void exportEntries(CertificateSession crtSession) throws Exception {
		for(int i = 0; i < entries.size(); i++) {
    		EventRecord e = (EventRecord)(entries.get(i));
    		
    		ExtendedCertificateOrCertificateParser cer = e.handler;
    		byte[] pem = ByteUtil.wrapPem(
					getCertificateDer(cer), "CERTIFICATE");
    		crtSession.appendEntry(pem,
    				getSubject(cer),
    				getIssuer(cer),
    				getSerialNumber(cer),
    				false);
    	}
	}
	
	/**
	 * The PEM chain from getCertificateChain is decoded into Java certificates, keeping the chain
	 * order.
	 */
	public Certificate[] getCertificates(String subjectKey) {
		SecurityParams[] chain = getCertificateChain(subjectKey);
		Certificate[] javaCertChain = new Certificate[chain.length];
				
		for(int i = 0; i < chain.length; i++) {
			javaCertChain[i] = CertUtil2.decodeCertificate(
					chain[i].getRawBytes());
		}
		
		return javaCertChain;
	}
    
    public void importKeyEntry(String subjectKey, Certificate javaCert, 
    		PrivateKey privateKey, String storePassword, Certificate[] javaCertChain) {
		throw new ProtocolException(702,
		"Functionality not available");
    }

	public void importEntry(String name, int algorithm,
			int type, int keySize,
			SecurityParams cryptoKeyPair,
			CertificateInfo cryptKeyCertificate, Vector retVal, String password,
			int importKeyFlags, String c14nMethod) {
		throw new ProtocolException(702,
		"Functionality not available");
	}

	public X509Certificate getX509Certificate() {
		// Null until searchCertificate has stored a non-empty encoding in certificateData.
		if((this.certificateData != null) && (this.certificateData.length > 0)) {
			return CertUtil2.decodeCertificate(this.certificateData);
    	} else {
    		return null;
    	}
	}
	
	public void setX509Certificate( X509Certificate cer) {
		throw new ProtocolException(702,
		"Functionality not available");
	}
}

/*
 * Loads certificates and asymmetric keys from text or binary input into a list of Declaration
 * entries plus one AsymmetricKey, then answers lookups against them. load stores the passphrase
 * and calls parse. parse reads PEM blocks when the text has them, and otherwise picks a DER
 * certificate, SSH2 public key, PPK, XML key-value or failure path from the numeric store type. If
 * a private key was read but no certificate was added, parse adds a certificate built from that
 * key. selectCertificate, getPublicKey and getPublicKeyEncoded search the entries by issuer name,
 * "*" or encoded bytes, and selectCertificate leaves the chosen bytes in encodedCert for
 * getX509Certificate.
 */
package LanneTro;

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

/**
 * All results live in mutable fields: load and selectCertificate fill entries, privateKey,
 * publicKeyBytes, alias and encodedCert, and the accessors read them. Calls on one instance
 * therefore depend on load running before any lookup.
 */
public class CertificateStore8 extends CryptoBase2 implements CertificateStoreApi
{
    /**
     * Passed to every key constructor and decoder below; it starts as an empty string.
     */
    protected String provider = "";
    /**
     * Set by load before parsing. parse also uses it to decide whether a PEM block with no
     * algorithm group is read as PRIVATE (non-empty passphrase) or PUBLIC.
     */
    protected String passphrase = "";
    /**
     * Bytes of the data reported by the last selectCertificate call; getX509Certificate parses
     * them, and an empty array means no lookup has run yet.
     */
    protected byte[] encodedCert = EMPTY_BYTES;
    /**
     * Raw Vector of Declaration items; type holds the parsed certificate and name its issuer name,
     * so callers cast on each read.
     */
    protected Vector entries = new Vector();
    /**
     * At most one key is kept: each key block parsed overwrites the previous one, so the last key
     * in the input wins.
     */
    protected AsymmetricKey privateKey = null;
    /**
     * Overwritten with the issuer name of the certificate chosen by selectCertificate.
     */
    protected String alias = "";
    /**
     * Non-empty only after a PUBLIC PEM block or an SSH2 public key was read; while non-empty,
     * selectCertificate reports the key instead of any matched certificate.
     */
    protected byte[] publicKeyBytes = EMPTY_BYTES;
    /**
     * Copy of the type passed to load; parse itself receives the type as an argument and does not
     * read this field.
     */
    protected int storeType = 0;
    protected byte[] rawData = EMPTY_BYTES;
    /**
     * For types 6, 8, 13, 14 and 16, holds the input text that was handed to
     * CertificateKeyUtil.readFileOrThrow; null otherwise or after clearPemText.
     */
    protected String pemText = null;

    /**
     * Protected, so instances come from subclasses or from this package; a fresh Object is handed
     * to the CryptoBase2 constructor.
     */
    protected CertificateStore8()
    {
        super(new Object());
    }

    /**
     * The password is stored before parse runs because parse reads the passphrase field rather
     * than a parameter. entries and privateKey are not cleared, so a second load appends
     * certificates and may replace the key.
     */
    public void load(int type, byte[] data, String password)
    {
        this.passphrase = password;
        storeType = type;
	parse(type, data);
    }

    public void clearPemText()
    {
        pemText = null;
    }

    /**
     * PEM blocks are handled the same way for any type, and the type only matters for blocks with
     * no algorithm group and for input with no PEM match. Parse errors surface as ConfigException
     * with code 271.
     */
    private void parse(int type, byte[] date)
    {
        byte[] data = date;
        String props = StringUtil3.toText(data);
        if((type == 6) ||(type == 8) ||(type == 13) ||(type == 14) ||(type == 16))
	{
	    // The original text is kept before data and props are replaced by whatever readFileOrThrow
	    // returns for that text.
	    pemText = props;
	    data = CertificateKeyUtil.readFileOrThrow(props);
	    props = StringUtil3.toText(data);
	}
        // Empty text returns quietly, leaving entries and privateKey as they were.
        if(StringUtil3.isEmpty(props))
            return;
        // The entry count before parsing lets the final step tell whether this call added any
        // certificate.
        int orig_len = this.entries.size();
        // Groups are read by position below, so pemPattern's group numbering must stay in step
        // with indexes 0, 3, 5, 7, 8 and 9.
        PatternMatch pem = CertificateKeyUtil.pemPattern.find(props);
	if(pem.hasMatch())
	{
	    do
	    {
	        String content = pem.group(0);
	        String algorithm = pem.group(3);
	        String info = pem.group(5);
	        String encoding = pem.group(7);
	        String extra = pem.group(8);
	        String dataS = pem.group(9);
	        // A block with no algorithm group is rejected for types 6 to 9. For types 10 and 13,
	        // info becomes "SSH2 " plus the captured encoding; for example, encoding "PUBLIC"
	        // gives info "SSH2 PUBLIC". encoding is then overwritten from the passphrase.
	        if((algorithm == null) ||(algorithm.length() == 0))
	        {
	            switch(type)
		    {
		        case 6:
		        case 7:
		        case 8:
		        case 9:
		            throw new ConfigException(271, "Cannot open certificate store: public key encoding method is unknown.");
		        case 10:
		        case 13:
		        {
		            info = "SSH2 " + encoding;
		        }
		        break;
		    }
	            if((passphrase != null) &&(passphrase.length() > 0))
		    {
		        encoding = "PRIVATE";
		    }
		    else
		    {
		        encoding = "PUBLIC";
		    }
	        }
	        // CERTIFICATE blocks become entries named by their issuer; every other block is
	        // treated as a key.
	        if((algorithm != null) &&(algorithm.equalsIgnoreCase("CERTIFICATE")))
	        {
			Declaration entry = new Declaration();
			entry.type = parseCertificate(CertificateKeyUtil.toPositiveBytes(StringUtil3.decodeBase64(dataS)));
			entry.name = getIssuerName(entry.type);
			entries.add(entry);
	        }
	        else
	        {
	            // Only PUBLIC blocks store the whole matched block text; that text later switches
	            // selectCertificate into key mode and is PEM-unwrapped there.
	            if(StringUtil3.equalsIgnoreCase(encoding, "PUBLIC"))
		        publicKeyBytes = StringUtil3.toAsciiBytes(content);
	            // extra carries the block's header lines, which parseKeyData scans for DEK-Info.
	            privateKey = parseKeyString(dataS, passphrase, extra, encoding, info, provider);
	        }
	    }
	    while(pem.next());
	}
	else
        {
            // Non-PEM input for types 8 and 9 must be one DER certificate; a decode failure is
            // rethrown with the cause attached.
            if((type == 8) ||(type == 9))
            {
                try
                {
		    Declaration entry = new Declaration();
		    entry.type = parseCertificate(CertificateKeyUtil.toPositiveBytes(data));
		    entry.name = getIssuerName(entry.type);
		    entries.add(entry);
                }
                catch(ConfigException ex0)
                {
                    throw new ConfigException(ex0, 271, "Invalid certificate.");
                }
            }
            else if((type == 13) ||(type == 10))
            {
                // A one-line SSH key has group 6 base64-decoded; without a match, the bytes are
                // used as they are. publicKeyBytes gets the binary blob, not text.
                pem = CertificateKeyUtil.sshKeyPattern.find(props);
                if(pem.hasMatch())
                    data = StringUtil3.decodeBase64Raw(pem.group(6));
               
                publicKeyBytes = data;
                privateKey = parseKeyData(data, "", "", "PUBLIC", "SSH2 PUBLIC", provider);
            }
            else if((type == 14) ||(type == 15))
            {
                // PPK input must match puttyKeyPattern; there is no fallback.
                pem = CertificateKeyUtil.puttyKeyPattern.find(props);
                if(pem.hasMatch())
                    privateKey = parsePpkKey(pem, passphrase, provider);
                else
                    throw new ConfigException(271, "Cannot open certificate store: PPK encoding method is unknown.");
            }
            else if((type == 16) ||(type == 17))
            {
                // A cheap marker check runs before building a DOM. A document that has a marker
                // but yields nothing still fails after collectKeys.
                if((props.indexOf("DSAKeyValue") < 0) &&(props.indexOf("RSAKeyValue") < 0) &&(props.indexOf("X509Data") < 0))
                    throw new ConfigException(271, "Cannot open certificate store: XML encoding method is unknown.");
               
                XmlNode3 doc = new XmlNode3(null, new Object());
                doc.setBuildDom(true);
                doc.parse(props);
                Vector keys = new Vector();
                // collectKeys adds certificates straight into entries; keys go into a separate
                // list, of which only the first is kept.
                collectKeys(doc.root, provider, entries, keys);
                if((entries.size() <= 0) &&(keys.size() <= 0))
                    throw new ConfigException(271, "Cannot open certificate store: XML encoding method is unknown.");
                
                if(keys.size() > 0)
                    privateKey =(AsymmetricKey)keys.elementAt(0);
            }
            else if((type == 7) ||(type == 6))
            {
                // Types 6 and 7 also expect one DER certificate, but unlike types 8 and 9 the
                // cause is not attached to the new exception.
                try
                {
                    Declaration item = new Declaration();
		    item.type = parseCertificate(CertificateKeyUtil.toPositiveBytes(data));
		    item.name = getIssuerName(item.type);
		    entries.add(item);
                }
                catch(ConfigException ex)
                {
                    throw new ConfigException(271, "Cannot open certificate store: could not read store data.");
                }
            }
            else
                throw new ConfigException(271, "Cannot open certificate store: could not read store data.");
            
        }
        // Runs only when this call added no certificate and the key has a private part. The entry
        // built from the key gives certificate lookups something to find.
        if((entries.size() == orig_len) &&(privateKey != null) && (privateKey.getPrivateKey() != null))
        {
            Declaration declaration_item = new Declaration();
	    declaration_item.type = createCertificateHolder(privateKey);
	    StringUtil3.zeroFill(getEncodedCertificate(declaration_item.type));
	    declaration_item.name = getIssuerName(declaration_item.type);
	    // isFinal marks the entry built from the key; selectCertificate reports it through
	    // setEnabled.
	    declaration_item.isFinal = true;
	    entries.add(declaration_item);
        }
    }

    /**
     * Key type 1 is cast to the RSA interfaces, 2 to DSA, 3 to EC and 4 to the EdDSA types; any
     * other type throws. The casts fail if getPrivateKey or getPublicKey return objects of another
     * kind.
     */
    private static CertificateChoice createCertificateHolder(AsymmetricKey key)
    {
        CertificateChoice cert = new CertificateChoice();
        Object xyz = null;
        if(key.getKeyType() == 2)
            xyz = CertificateKeyUtil.buildDsaKey((DSAPrivateKey)key.getPrivateKey(),(DSAPublicKey)key.getPublicKey());
        else if(key.getKeyType() == 3)
            xyz = CertificateKeyUtil.buildEcKey((ECPrivateKey)key.getPrivateKey(),(ECPublicKey)key.getPublicKey());
        else if(key.getKeyType() == 1)
            xyz = CertificateKeyUtil.buildRsaKey((RSAPrivateKey)key.getPrivateKey(),(RSAPublicKey)key.getPublicKey());
        else if(key.getKeyType() == 4)
            xyz = CertificateKeyUtil.buildEdKey((EdDsaPrivateKey)key.getPrivateKey(),(EdDsaPublicKey)key.getPublicKey());
        else
            throw new ConfigException("Unsupported key algorithm.");

        try
	{
	   // The subject is "CN=pem_key_" plus a random suffix, so two calls give different names. A
	   // ProcessingException from building is rewrapped as ConfigException.
	   cert.sequenceChoice = CertificateKeyUtil.buildCertificate(xyz, "CN=pem_key_" + StringUtil3.randomSuffix(), 1, 0, 365, null, null, "SHA1");
        }
	catch(ProcessingException ex)
	{
	   throw new ConfigException(ex);
        }
        return cert;
    }

    /**
     * decodeAll errors propagate unchanged; callers decide whether to rewrap them.
     */
    private static CertificateChoice parseCertificate(byte[] data)
    {
        CertificateChoice cert = new CertificateChoice();
	cert.decodeAll(data);
	return cert;
    }

    /**
     * Walks the tree depth first. X509Data adds a certificate from its X509Certificate child,
     * RSAKeyValue and DSAKeyValue build a key from named children, and any other node recurses.
     * Children of a matched node are not searched further. A null node returns.
     */
    private static void collectKeys(XPathNode node, String provider, Vector certs, Vector keys)
    {
        if (node == null)
            return;

        if (node.matchesName("X509Data"))
        {
            XPathNode temp = node.findChild("X509Certificate");
            // An X509Data element without an X509Certificate child adds nothing.
            if(temp != null)
            {
                Declaration item = new Declaration();
		item.type = parseCertificate(StringUtil3.decodeBase64Xml(temp.getText()));
		item.name = getIssuerName(item.type);
		certs.add(item);
            }
        }
        else
        {
            if(node.matchesName("RSAKeyValue"))
            {
                AttributeBag params = new AttributeBag();
                // Children are matched by name in any order. If a name repeats, the last one wins;
                // unknown names are ignored, and missing ones leave that field unset.
                for(int i = 0; i < node.getChildCount(); i++)
                {
                    XPathNode child = node.childAt(i);
                    if(child.matchesName("Modulus"))
                        params.modulus = StringUtil3.decodeBase64Xml(child.getText());
                    else if(child.matchesName("Exponent"))
                        params.publicExponent = StringUtil3.decodeBase64Xml(child.getText());
                    else if(child.matchesName("D"))
                        params.privateExponent = StringUtil3.decodeBase64Xml(child.getText());
                    else if(child.matchesName("P"))
                        params.primeP = StringUtil3.decodeBase64Xml(child.getText());
                    else if(child.matchesName("Q"))
                        params.primeQ = StringUtil3.decodeBase64Xml(child.getText());
                    else if(child.matchesName("InverseQ"))
                        params.crtCoefficient = StringUtil3.decodeBase64Xml(child.getText());
                }
                keys.add(new RsaKey2(params, provider));
            }
            else
            {
                if(node.matchesName("DSAKeyValue"))
                {
                    DsaKeyData2 params = new DsaKeyData2();
                    // Same name-driven fill for the DSA values P, Q, G, Y and X, which are then
                    // passed to RsaKey as shown.
                    for(int i = 0; i < node.getChildCount(); i++)
                    {
                        XPathNode child = node.childAt(i);
                        if(child.matchesName("P"))
                            params.p = StringUtil3.decodeBase64Xml(child.getText());
                        else if(child.matchesName("Q"))
                            params.q = StringUtil3.decodeBase64Xml(child.getText());
                        else if(child.matchesName("G"))
                            params.g = StringUtil3.decodeBase64Xml(child.getText());
                        else if(child.matchesName("Y"))
                            params.y = StringUtil3.decodeBase64Xml(child.getText());
                        else if(child.matchesName("X"))
                            params.x = StringUtil3.decodeBase64Xml(child.getText());
                    }
                    keys.add(new RsaKey(params, provider));
                }
                else
                {
                    for(int i = 0; i < node.getChildCount(); i++)
                        collectKeys(node.childAt(i), provider, certs, keys);
                }
            }
        }
    }

    /**
     * Group 7 gives the cipher name, group 10 the base64 public blob and group 12 the base64
     * private blob. The private part is decrypted before the key type is read, so a bad password
     * or cipher fails before the type check.
     */
    private static AsymmetricKey parsePpkKey(PatternMatch pem, String password, String provider)
    {
        String cipherName = pem.group(7);
        String publicKey = pem.group(10);
        String privateKey = pem.group(12);
        byte[] cipherText = StringUtil3.decodeBase64(privateKey);
        byte[] clearText = CertificateKeyUtil.decryptPemBlock(CertificateKeyUtil.toPositiveBytes(cipherText), password, cipherName);
        PacketBuffer3 clearData = new PacketBuffer3(clearText);
        byte[] publicText = StringUtil3.decodeBase64(publicKey);
        PacketBuffer3 publicData = new PacketBuffer3(CertificateKeyUtil.toPositiveBytes(publicText));
        String pubKeyType = "";
	try
	{
            // The first string in the public blob names the algorithm; publicData stays positioned
            // after it for the key constructor.
            pubKeyType = publicData.readString();
        }
        catch(ConfigException px)
	{
            throw new ConfigException(px, 271, "Cannot open certificate store: unknown key structure. Please verify that the PEM data is correctly encoded.");
        }
        // The type names are compared ignoring case; ssh-ed25519 and ssh-ed448 share EdKey and
        // differ only in the number passed (3 or 4).
        if(pubKeyType.equalsIgnoreCase("ssh-rsa"))
            return new EncryptedKey(publicData, clearData, provider);
        else if(pubKeyType.equalsIgnoreCase("ssh-dss"))
            return new PasswordKeyParams(publicData, clearData, provider);
        else if(pubKeyType.equalsIgnoreCase("ssh-ed25519"))
            return new EdKey(publicData, clearData, 3, provider);
        else if(pubKeyType.equalsIgnoreCase("ssh-ed448"))
            return new EdKey(publicData, clearData, 4, provider);
        else if(pubKeyType.equalsIgnoreCase("ecdsa-sha2-nistp256") || pubKeyType.equalsIgnoreCase("ecdsa-sha2-nistp384") || pubKeyType.equalsIgnoreCase("ecdsa-sha2-nistp521"))
            return new PasswordProtectedKey2(publicData, clearData, provider);
        else
            throw new ConfigException(271, "Cannot open certificate store: unrecognized SSH public key algorithm.");
    }

    /**
     * Base64-decodes the PEM body and hands the bytes to parseKeyData.
     */
    private static AsymmetricKey parseKeyString(String dataString, String password, String cipherName, String pemType, String pemHeader, String provider)
    {
        return parseKeyData(StringUtil3.decodeBase64(dataString), password, cipherName, pemType, pemHeader, provider);
    }

    /**
     * pemHeader chooses the decoder: SSH2 encrypted private, SSH2 public, then private or public
     * PEM labels. A PEM label with no matching decoder reaches the single "format is unknown"
     * error at the end.
     */
    private static AsymmetricKey parseKeyData(byte[] data, String password, String cipherName, String pemType, String pemHeader, String provider)
    {
        byte[] iv = null;
        String algorithm = null;
        boolean privateKey =(pemType != null && pemType.equalsIgnoreCase("PRIVATE"));
        AsymmetricKey outputKey = null;
        if(cipherName != null && cipherName.length() > 0)
        {
            // Header lines are scanned for DEK-Info "ALG,VALUE". For example, "DEK-Info:
            // DES-EDE3-CBC,VALUE" sets algorithm to DES-EDE3-CBC, and iv gets StringUtil3.toBytes
            // of VALUE cut to its first 8 bytes.
            PatternMatch match = CertificateKeyUtil.pemHeaderPattern.find(cipherName);
            if(match.hasMatch())
            {
                do
                {
                    String name = match.group(1);
                    String headerValue = match.group(2);
                    if(headerValue != null && headerValue.length() > 0)
                    {
                        String value = headerValue.trim();
                        if(name.equalsIgnoreCase("DEK-Info"))
                        {
                            String[] tokens = StringUtil3.split(value, ",", true);
                            algorithm = tokens[0];
                            byte[] ivBytes = StringUtil3.toBytes(tokens[1]);
                            ivBytes = StringUtil3.takeLeading(8, ivBytes);
                            iv = ivBytes;
                        }
                    }
                }
		while(match.next());
            }
        }
	// data2 is used by every branch below, so parsePkcs8Key is later called with pemContent false
	// to avoid converting twice.
	byte[] data2 = CertificateKeyUtil.toPositiveBytes(data);
        if(pemHeader.equalsIgnoreCase("SSH2 ENCRYPTED PRIVATE"))
        {
            int magic = 0;
            PacketBuffer3 reader = new PacketBuffer3(data2);
            magic = reader.readInt();
            // magic number of the SSH2 encrypted private key format
            if(magic != 1064303083)
            {
                String message = "Cannot open certificate store: invalid header in \"" + pemHeader + "\" data.";
                throw new ConfigException(271, message);
            }
            // After the magic check, one int is skipped, then the algorithm string and cipher
            // string are read. The length-prefixed key blob is decrypted with the password before
            // dispatch.
            reader.readInt();
            String inputAlg = reader.readString();
            String clear = reader.readString();
            byte[] rawKey = reader.readLengthPrefixedBytes();
            rawKey = CertificateKeyUtil.cipherData(rawKey, password, clear, null, true);
            // The algorithm is lowercased so the prefix tests are case-insensitive. An unmatched
            // prefix leaves outputKey null and ends at the generic error.
            inputAlg = inputAlg.toLowerCase();
            if(inputAlg.startsWith("if-modn{sign{rsa"))
                outputKey = new KeyDecoder(rawKey, provider);
            else if(inputAlg.startsWith("dl-modp{sign{dsa"))
                outputKey = new EncryptedKeyParser4(rawKey, provider);
            else if(inputAlg.startsWith("ec-modp"))
                outputKey = new EncryptedKeyDecoder(rawKey, provider);
            
        }
        else if(pemHeader.equalsIgnoreCase("SSH2 PUBLIC"))
        {
            PacketBuffer3 pubKeyReader = new PacketBuffer3(data2);
            String pubkeyType = "";
	    try
	    {
                // The key type string is read first; the reader is left after it so each
                // constructor reads only the key fields.
                pubkeyType = pubKeyReader.readString();
            }
            catch(ConfigException px)
	    {
                throw new ConfigException(px, 271, "Cannot open certificate store: unknown key structure. Please verify that the PEM data is correctly encoded.");
            }
            if(pubkeyType.equalsIgnoreCase("ssh-rsa"))
                outputKey = new PasswordKeyCipher(pubKeyReader, provider);
            else if(pubkeyType.equalsIgnoreCase("ssh-dss"))
                outputKey = new SshDssPublicKey(pubKeyReader, provider);
            else if(pubkeyType.startsWith("ecdsa-sha2-"))
                outputKey = new EncryptedEcKey(pubKeyReader, provider);
            else if(pubkeyType.equalsIgnoreCase("ssh-ed25519"))
                outputKey = new SshEdKeyHandler(pubKeyReader, provider);
            else
                throw new ConfigException(271, "Cannot open certificate store: unrecognized SSH public key algorithm.");
        }
        else if(privateKey)
        {
            // The PKCS8 path is taken only when no DEK-Info header set algorithm or iv; the
            // "ENCRYPTED PRIVATE" label selects password decryption.
            if(algorithm == null && iv == null && (pemHeader.equalsIgnoreCase("ENCRYPTED PRIVATE") || pemHeader.equalsIgnoreCase("PRIVATE")))
            {
                outputKey = parsePkcs8Key(data2, false, pemHeader.equalsIgnoreCase("ENCRYPTED PRIVATE"), password, provider);
            }
            else if(pemHeader.equalsIgnoreCase("OPENSSH PRIVATE"))
            {
                outputKey = parseOpenSshKey(data2, password, provider);
            }
            else
            {
                // Traditional labels pass algorithm and iv straight to cipherData; both are null
                // when no DEK-Info header was present. An unmatched private label leaves outputKey
                // null.
                byte[] rawKey = CertificateKeyUtil.cipherData(data2, password, algorithm, iv, false);
                if(pemHeader.equalsIgnoreCase("RSA PRIVATE"))
                    outputKey = new RsaKeyDecoder2(rawKey, provider);
                else
                {
                    if(pemHeader.equalsIgnoreCase("DSA PRIVATE"))
                        outputKey = new DsaKeyParser(rawKey, provider);
                    else if (pemHeader.equalsIgnoreCase("EC PRIVATE"))
                        outputKey = new EcPrivateKey2(rawKey, provider);
		}
            }
        }
        else
        {
            // Labels here follow the pemType test, so a "PUBLIC" block with an unknown label also
            // falls to the generic error.
            if(pemHeader.equalsIgnoreCase("RSA PUBLIC"))
                outputKey = new RsaPrivateKey2(data2, provider);
            else if(pemHeader.equalsIgnoreCase("DSA PUBLIC"))
                outputKey = new DsaPrivateKeyDecoder2(data2, provider);
            else if(pemHeader.equalsIgnoreCase("EC PUBLIC"))
                outputKey = new EcPrivateKey3(data2, provider);
            else if(pemHeader.equalsIgnoreCase("PUBLIC"))
                outputKey = parsePublicKeyDer(data2, provider);
        }
        // One message covers every unmatched case, including public-key labels.
        if(outputKey == null)
            throw new ConfigException(271, "Cannot open certificate store: the private key format is unknown.");
        
        return outputKey;
    }

    /**
     * Only the "bcrypt" cipher derives anything; other names return with key and iv untouched,
     * which leaves callers' freshly allocated zero arrays. FIPS mode rejects every call. The
     * password is hashed once with SHA-512, and each 32-byte block comes from hashing salt plus a
     * counter and then rounds-1 more hash and XOR passes.
     */
    static void bcryptPbkdf(String password, String cipher, byte[] salt, int rounds, byte[] key, byte[] iv) throws ProcessingException
    {
        if(fipsEnabled)
            throw new ProcessingException("OpenSSH formatted keys are not supported in FIPS compliance mode.");
        if(StringUtil3.equalsIgnoreCase(cipher, "bcrypt"))
        {
            byte[] output = new byte[48];
            byte[] tmpout = new byte[32];
            byte[] countsalt = new byte[32];
            int stride, amt, origamt;
            int count;
            byte[] salt2;
            HashAlgorithm sha2 = CryptoUtils.getDigestEngine("sha512");
            sha2.reset();
            byte[] opass = StringUtil3.toBytes(password);
            sha2.process(opass, 0, opass.length);
            opass = CryptoUtils.getParamBytes(sha2);
            // With 48 output bytes: nblocks = (48+31)/32 = 2, amt = (48+1)/2 = 24 and stride 2.
            // Block 1 fills bytes 0, 2, ... 46 and block 2 fills 1, 3, ... 47, so the loop ends
            // after two blocks with offset 48.
            int nblocks =(output.length + 32 - 1) / 32; 
            origamt = amt =(output.length + nblocks - 1) / nblocks;  
            salt2 = new byte[salt.length + 4];
	    ArrayUtil.copyRange(salt, 0, salt2, 0, salt.length);
            stride = nblocks;
            int offset = 0;
            count = 1;
            while(offset < output.length)
            {
                // append the big-endian block counter to the salt
                salt2[salt.length + 3] =(byte)(count & 255);
                // For count 1 the four suffix bytes are 00 00 00 01; the mask and shift pairs pick
                // each byte of the int.
                salt2[salt.length + 2] =(byte)((count & 65280) >> 8);
                salt2[salt.length + 1] =(byte)((count & 16711680) >> 16);
                salt2[salt.length] =(byte)((count & -16777216) >> 24);
                sha2.reset();
                sha2.process(salt2, 0, salt2.length);
                byte[] hash = CryptoUtils.getParamBytes(sha2);
                XorUtil.xor(opass, hash, tmpout);
                System.arraycopy(tmpout, 0, countsalt, 0, countsalt.length);
                // With rounds of 1 or less, no extra iterations run and tmpout keeps only the
                // first salt hash combined with the password hash.
                for(int r = 1; r < rounds; r++)
                {

                    sha2.reset();
                    sha2.process(countsalt, 0, countsalt.length);
                    hash = CryptoUtils.getParamBytes(sha2);
                    XorUtil.xor(opass, hash, countsalt);
                    for(int i = 0; i < countsalt.length; i++)
                        tmpout[i] ^= countsalt[i];
                   
                }
                amt = origamt > output.length ? output.length : origamt;
                // spread the block's bytes over the output with the given stride
                for(int i = 0; i < amt; i++)
                {
                    int dest = i * stride +(count - 1);
                    if(dest >= output.length)
                        break;
                    
                    output[dest] = tmpout[i];
                }
                offset += amt;
                count++;
            }
            // The first key.length bytes become the key and bytes from index 32 the iv; callers
            // pass 32 and 16, which uses all 48 bytes.
            System.arraycopy(output, 0, key, 0, key.length);
            System.arraycopy(output, 32, iv, 0, iv.length);
        }
    }

    /**
     * Reads the openssh-key-v1 layout in order: magic C string, two names, KDF options, two ints,
     * the public section, then the private section. The first name is kept in encName for the -ctr
     * test; the second, in cipherName, is compared with none and bcrypt. An unknown private key
     * type returns null, which parseKeyData turns into its unknown-format error.
     */
    private static AsymmetricKey parseOpenSshKey(byte[] data, String password, String provider)
    {
        byte[] saltBytes;
        byte[] key;
        byte[] iv;
	int kdf_rounds;
	try
	{
            saltBytes = new byte[0];
            key = new byte[32];
            iv = new byte[16];
	    kdf_rounds = 0;
            PacketBuffer3 reader = new PacketBuffer3(data);
            String str = reader.readCString();
            if(!str.equalsIgnoreCase("openssh-key-v1"))
	        throw new ConfigException("Error decoding MAGIC.");
			
            String encName = reader.readString();
            String cipherName = reader.readString();
            // With "none", a single string is consumed; otherwise an int is skipped, then the salt
            // bytes and round count are read.
            if(cipherName.equalsIgnoreCase("none"))
	    {
		reader.readString();
            }
            else
            {
                reader.readInt();
                saltBytes = reader.readLengthPrefixedBytes();
                kdf_rounds = reader.readInt();
            }
	    reader.readInt();
	    reader.readInt();
            // Derivation runs before the private section is reached; key and iv stay zero unless
            // cipherName is bcrypt.
            bcryptPbkdf(password, cipherName, saltBytes, kdf_rounds, key, iv);
            // The public section is skipped by consuming the fields each type carries; an unlisted
            // type consumes nothing more here.
            String keyType = reader.readString();
            if(keyType.equalsIgnoreCase("ssh-rsa"))
            {
                reader.readLengthPrefixedBytes();
                reader.readLengthPrefixedBytes();
            }
            else
            {
                if(keyType.equalsIgnoreCase("ssh-dss"))
                {
                    reader.readLengthPrefixedBytes();
                    reader.readLengthPrefixedBytes();
                    reader.readLengthPrefixedBytes();
                    reader.readLengthPrefixedBytes();
                }
                else if(keyType.equalsIgnoreCase("ecdsa-sha2-nistp256") || keyType.equalsIgnoreCase("ecdsa-sha2-nistp384") || keyType.equalsIgnoreCase("ecdsa-sha2-nistp521"))
                {
                    reader.readString();
                    reader.readLengthPrefixedBytes();
                }
                else if(keyType.equalsIgnoreCase("ssh-ed25519"))
                    reader.readLengthPrefixedBytes();
                
            }
	    // This int is used as the private section's byte length for reading and decrypting.
	    int magic = reader.readInt();
	    // Only bcrypt triggers decryption; otherwise the reader continues over plaintext in the
	    // original buffer.
	    if(StringUtil3.equalsIgnoreCase(cipherName, "bcrypt"))
	    {
	        byte[] clear = null;
		BlockCipherSpec3 cipher;
	        try
	        {
	            cipher = CryptoUtils.getSymmetricCipher("aes");
	        }
	        catch(Exception ex)
	        {
	            throw new ConfigException(271, ConfigException.describe(ex));
                }

                // AES is set to mode 1 with flag 1 for the default decryptor; the CTR branch
                // switches the same cipher object to mode 2 before encrypting the counters.
                CryptoUtils.setCipherMode(cipher, 1);
                CryptoUtils.setCipherFlag(cipher, 1);
                BlockTransform decryptor = cipher.newDecryptor(key, iv);
                byte[] rawBytes = reader.readBytes(magic);
                if(encName.toLowerCase().endsWith("-ctr"))
                {
                    // CTR: the keystream is the ECB (mode 2) encryption of the counter blocks from the IV.
                    byte[] counters = new byte[magic];
                    // Each 16-byte slot gets the current iv, which is then incremented as a
                    // big-endian counter with carry: an iv ending in FF becomes 00 and the byte
                    // before it rises by one.
                    for(int off = 0; off < magic; off += 16)
                    {
                        System.arraycopy(iv, 0, counters, off, 16);
                        for(int i = 15; i >= 0 && ++iv[i] == 0; i--);
                    }
                    CryptoUtils.setCipherMode(cipher, 2);
                    clear = cipher.newEncryptor(key, iv).process(counters, 0, magic);
                    for(int i = 0; i < magic; i++)
                        clear[i] ^= rawBytes[i];
                }
                else
                    clear = decryptor.process(rawBytes, 0, magic);
                // The reader is reset and re-pointed at the decrypted bytes, so the reads below
                // come from plaintext.
                reader.reset();
                reader.wrapRange(clear, 0, clear.length);
            }
	    int check1 = reader.readInt();
	    int check2 = reader.readInt();
            keyType = reader.readString();
            if(keyType.equalsIgnoreCase("ssh-rsa"))
            {
                // The RSA private fields are read in the order modulus, public exponent, private
                // exponent, coefficient, P, Q; encodeOpenSshKeyData writes the same order.
                AttributeBag params = new AttributeBag();
                params.modulus = reader.readLengthPrefixedBytes();
                params.publicExponent = reader.readLengthPrefixedBytes();
                params.privateExponent = reader.readLengthPrefixedBytes();
                params.crtCoefficient = reader.readLengthPrefixedBytes();
                params.primeP = reader.readLengthPrefixedBytes();
                params.primeQ = reader.readLengthPrefixedBytes();
                return new RsaKey2(params, provider);
            }
            else if(keyType.equalsIgnoreCase("ssh-dss"))
            {
                DsaKeyData2 prms = new DsaKeyData2();
                prms.p = reader.readLengthPrefixedBytes();
                prms.q = reader.readLengthPrefixedBytes();
                prms.g = reader.readLengthPrefixedBytes();
                prms.y = reader.readLengthPrefixedBytes();
                prms.x = reader.readLengthPrefixedBytes();
                return new RsaKey(prms, provider);
            }
            else if(keyType.equalsIgnoreCase("ecdsa-sha2-nistp256") || keyType.equalsIgnoreCase("ecdsa-sha2-nistp384") || keyType.equalsIgnoreCase("ecdsa-sha2-nistp521"))
            {
                // The curve name is mapped to an OID and the point decoded against it; the scalar
                // is read as an unsigned BigInteger.
                String curve = reader.readString();
                curve = EcKeyBase2.curveNameToOid(curve);
                byte[] blob = reader.readLengthPrefixedBytes();
                ECPoint point = EcKeyBase2.decodePoint(blob, curve);
                blob = reader.readLengthPrefixedBytes();
                BigInteger s = new BigInteger(1, blob);
                return new NamedEcCurve(curve, point, s, provider);
            }
            else if(keyType.equalsIgnoreCase("ssh-ed25519"))
            {
                // Only the first 32 bytes of the private blob are kept; a shorter blob makes
                // arraycopy throw, which the generic catch rewraps.
                byte[] pubKey = reader.readLengthPrefixedBytes();
                byte[] priv = reader.readLengthPrefixedBytes();
                String comment = reader.readString();
                byte[] priv2 = new byte[32];
                System.arraycopy(priv, 0, priv2, 0, 32);
                return new EdDsaKey3(3, pubKey, priv2, comment, provider);
            }
	}
	catch(ConfigException xx)
	{
	    throw xx;
	}
	catch(ProcessingException ex)
	{
	    throw new ConfigException(271, "Failed to decode OpenSSH private key: " + ConfigException.describe(ex));
	}
	catch(Exception ex)
	{
	    throw new ConfigException(271, "Failed to decode OpenSSH private key: " + ConfigException.describe(ex));
	}
	return null;
    }

    /**
     * Fixes aes256-cbc and 16 rounds as the defaults.
     */
    private static byte[] encodeOpenSshKey(AsymmetricKey key, String password, String comment)
    {
        return encodeOpenSshKeyData(key, password, comment, "aes256-cbc", 16);
    }

    /**
     * Builds an openssh-key-v1 blob: magic, cipher and KDF names, KDF options, a key count of 1,
     * the public blob, then the private section. The private section holds two check ints, the key
     * fields, the comment and padding, and is AES-encrypted when a password is given.
     */
    private static byte[] encodeOpenSshKeyData(AsymmetricKey key, String password, String comment, String cipherName, int kdfRounds)
    {
        String kdfName = "bcrypt";
        byte[] key32;
	byte[] iv;
	int ivLen;
	PacketBuffer3 message;
	int magic;
	PacketBuffer3 privkeyWriter;
	// A zero or negative round count becomes 16.
	if(kdfRounds <= 0)
            kdfRounds = 16;

        // An empty password forces "none" for both names whatever cipherName was; with a password,
        // only aes256-cbc or an empty name (defaulted) is accepted, and anything else throws code
        // 283.
        if(StringUtil3.isEmpty(password))
        {
            cipherName = "none";
            kdfName = "none";
        }
        else
        {
            if(StringUtil3.isEmpty(cipherName))
                cipherName = "aes256-cbc";
            else if(!StringUtil3.equalsIgnoreCase(cipherName, "aes256-cbc"))
                throw new ConfigException(283, "Cannot encode certificate: unsupported encryption algorithm " + cipherName);
        }
        key32 = new byte[32];
	iv = new byte[16];
	ivLen = 16;
	message = new PacketBuffer3();
	message.writeCString("openssh-key-v1");
	message.writeString(cipherName);
	message.writeString(kdfName);
	try
	{
	    // A random 16-byte salt drives the derivation, and the salt and round count are written as
	    // a length-prefixed options block.
	    if(StringUtil3.equalsIgnoreCase(kdfName, "bcrypt"))
	    {
	        byte[] kdfBytes = new byte[16];
		CryptoUtils.fillRandom(kdfBytes);
		bcryptPbkdf(password, kdfName, kdfBytes, kdfRounds, key32, iv);
		PacketBuffer3 kdfWriter = new PacketBuffer3();
		kdfWriter.writeLengthPrefixed(kdfBytes);
		kdfWriter.writeInt(kdfRounds);
		message.writeLengthPrefixed(kdfWriter.toByteArray());
	    }
            else if(StringUtil3.equalsIgnoreCase(kdfName, "none"))
                message.writeString("");

            message.writeInt(1);
	    // The same random value is written twice as the two check integers at the start of the
	    // private section.
	    magic = (new Random()).nextInt();
	    privkeyWriter = new PacketBuffer3();
	    privkeyWriter.writeInt(magic);
	    privkeyWriter.writeInt(magic);
	    PacketBuffer3 publicBlob = new PacketBuffer3();
	    int keyType = key.getKeyType();
	    if(keyType == 1)
	    {
	        // The public blob carries the exponent then the modulus; the private section carries
	        // modulus, public exponent, private exponent, coefficient and the two primes, matching
	        // parseOpenShhKey's read order.
	        RsaKeyData2 pkey = (RsaKeyData2)key;
		publicBlob.writeString("ssh-rsa");
		privkeyWriter.writeString("ssh-rsa");
		publicBlob.writeLengthPrefixed(pkey.publicExponent.toByteArray());
		publicBlob.writeLengthPrefixed(pkey.modulus.toByteArray());
		privkeyWriter.writeLengthPrefixed(pkey.modulus.toByteArray());
	        privkeyWriter.writeLengthPrefixed(pkey.publicExponent.toByteArray());
		privkeyWriter.writeLengthPrefixed(pkey.privateExponent.toByteArray());
		privkeyWriter.writeLengthPrefixed(pkey.coefficient.toByteArray());
		privkeyWriter.writeLengthPrefixed(pkey.prime1.toByteArray());
		privkeyWriter.writeLengthPrefixed(pkey.prime2.toByteArray());
            }
            else if(keyType == 2)
            {
                // The public blob holds p, q, g and y; the private section repeats them and adds
                // x.
                publicBlob.writeString("ssh-dss");
                privkeyWriter.writeString("ssh-dss");
                DsaKeyBase mkey = (DsaKeyBase)key;
                publicBlob.writeLengthPrefixed(mkey.prime.toByteArray());
                publicBlob.writeLengthPrefixed(mkey.subprimeQ.toByteArray());
                publicBlob.writeLengthPrefixed(mkey.generator.toByteArray());
                publicBlob.writeLengthPrefixed(mkey.publicValue.toByteArray());
                privkeyWriter.writeLengthPrefixed(mkey.prime.toByteArray());
                privkeyWriter.writeLengthPrefixed(mkey.subprimeQ.toByteArray());
                privkeyWriter.writeLengthPrefixed(mkey.generator.toByteArray());
                privkeyWriter.writeLengthPrefixed(mkey.publicValue.toByteArray());
                privkeyWriter.writeLengthPrefixed(mkey.privateValue.toByteArray());
            }
            else if(keyType == 3)
            {
                EcKeyBase2 mkey = (EcKeyBase2)key;
		String curveStr;
                // curveId 0, 1 and 2 are written as nistp256, nistp384 and nistp521; any other
                // value throws code 283.
                int curve = EcKeyBase2.curveId(mkey.curveParams);
                if(curve == 0)
		{
		    publicBlob.writeString("ecdsa-sha2-nistp256");
		    curveStr = "nistp256";
		}
                else if(curve == 1)
		{
		    publicBlob.writeString("ecdsa-sha2-nistp384");
		    curveStr = "nistp384";
		}
                else if(curve == 2)
		{
		    publicBlob.writeString("ecdsa-sha2-nistp521");
		    curveStr = "nistp521";
		}
                else
                    throw new ConfigException(283, "Unsupported curve.");

		byte[] point = EcKeyBase2.encodePoint(mkey.publicPoint.getAffineX().toByteArray(), mkey.publicPoint.getAffineY().toByteArray(), curve);
		publicBlob.writeString(curveStr);
		publicBlob.writeLengthPrefixed(point);
	        privkeyWriter.writeString("ecdsa-sha2-" + curveStr);
	        privkeyWriter.writeString(curveStr);
		privkeyWriter.writeLengthPrefixed(point);
		privkeyWriter.writeLengthPrefixed(mkey.privateValue.toByteArray());
            }
            else if(keyType == 4)
            {
                // The EdDSA branch writes the keys' getEncoded bytes directly, with no separate
                // type strings, so the layout follows those encodings.
                EdDsaKey3 mkey = (EdDsaKey3)key;
		publicBlob.writeBytes(mkey.getPublicKey().getEncoded());
		byte[] privkey = mkey.getPrivateKey().getEncoded();
		privkeyWriter.writeBytes(privkey);
            }
            else
                throw new ConfigException("Unsupported key algorithm.");
            
            message.writeLengthPrefixed(publicBlob.toByteArray());
            privkeyWriter.writeString(comment);
            // pad the private section to the cipher block size
            int bs = ivLen;
            // Padding is always between 1 and 16 bytes and counts 1, 2, 3 and so on. A 45-byte
            // section gets 3 bytes (1, 2, 3); a 48-byte section gets a full 16 rather than none.
            int finalSize = bs - privkeyWriter.getLength() % bs;
            byte[] padding = new byte[finalSize];
            for(int i = 0; i < finalSize; i++)
                padding[i] =(byte)(i + 1);
            
            privkeyWriter.writeBytes(padding);
            byte[] clear = privkeyWriter.toByteArray();
	    // With cipherName "none" the private section is written in plaintext.
	    if(StringUtil3.equalsIgnoreCase(cipherName, "aes256-cbc"))
	    {
		BlockCipherSpec3 cipher = CryptoUtils.getSymmetricCipher("aes");
		CryptoUtils.setCipherMode(cipher, 1);
		CryptoUtils.setCipherFlag(cipher, 1);
	        BlockTransform encryptor = cipher.newEncryptor(key32, iv);
	        try
	        {
		    clear = encryptor.process(clear, 0, clear.length);
	        }
		catch(Exception ex)
	 	{
		    throw new ConfigException(283, ConfigException.describe(ex));
		}
            }
            message.writeLengthPrefixed(clear);
        }
	catch(ProcessingException ex)
	{
	    throw new ConfigException(271, "Failed to encode OpenSSH private key: " + ConfigException.describe(ex));
        }
        return message.toByteArray();
    }

    /**
     * Without encryption, data is read directly as PKCS8. With encryption, the algorithm
     * identifiers, salt, round count, cipher OID and iv are read first, then the ciphertext is
     * decrypted with HMAC-SHA1 key derivation and DES-EDE3-CBC.
     */
    private static AsymmetricKey parsePkcs8Key(byte[] data, boolean pemContent, boolean encryptedPem, String password, String provider)
    {
        byte[] cipherText =(byte[])null;
	String keyOid =(String)null;
	try
        {
            AsymmetricKey outputKey;

            if(pemContent)
                data = CertificateKeyUtil.toPositiveBytes(data);
            
            if(encryptedPem)
            {
                DerWriter3 reader = new DerWriter3(data);
                cipherText = reader.readSubtreeAt(0).readContentAt(1);
                // All the OIDs and parameters are read before the support checks, so input shaped
                // differently fails here with the generic "Failed to decode PKCS8" message, not
                // the specific ones below.
                String pbesSchema = reader.readSubtreeAt(0).readSubtreeAt(0).readOid();
                String pbkdfOID = reader.readSubtreeAt(0).readSubtreeAt(0).readSubtreeAt(1).readSubtreeAt(0).readOid();
                DerWriter3 kdfParams = reader.readSubtreeAt(0).readSubtreeAt(0).readSubtreeAt(1).readSubtreeAt(0).readSubtreeAt(1);
		byte[] pbkdfSalt = kdfParams.readContent();
                int rounds = kdfParams.readInteger();
                DerWriter3 cipherParams = reader.readSubtreeAt(0).readSubtreeAt(0).readSubtreeAt(1).readSubtreeAt(1);
		String cipherOID = cipherParams.readOid();
                byte[] ivBytes = cipherParams.readContent();
                // Only the PBES2 scheme with PBKDF2 is accepted, as the message states; other
                // schemes throw before any decryption.
                if((!pbkdfOID.equals("1.2.840.113549.1.5.12")) ||(!pbesSchema.equals("1.2.840.113549.1.5.13")))
                    throw new ConfigException(271, "Failed to decode PKCS8 private key: we only support pkcs5PBKDF2 & pkcs5PBES2.");
                if(!cipherOID.equals("1.2.840.113549.3.7"))
                    throw new ConfigException(271, "Failed to decode PKCS8 private key: we only support DES-EDE3-CBC encryption schema.");
                cipherText = CertificateKeyUtil.cipherDataWithIv(cipherText, password, "DES-EDE3-CBC", pbkdfSalt, false, "hmacsha1", rounds, ivBytes);
                data = cipherText;
            }
            DerWriter3 pkcs8Reader = new DerWriter3(data);
            pkcs8Reader.truncateToLength();
            // The algorithm OID sits in the second element; each decoder receives the whole
            // decrypted structure, not just the key bytes.
            keyOid = pkcs8Reader.readSubtreeAt(1).readOid();
            if(keyOid.equals("1.2.840.113549.1.1.1"))
                outputKey = new RsaKeyDecoder2(data, provider);
            else if(keyOid.equals("1.2.840.10040.4.1"))
                outputKey = new DsaKeyParser(data, provider);
            else if(keyOid.equals("1.2.840.10045.2.1"))
                outputKey = new EncryptedKeyParser(data, provider);
            else
            {
                String message = "Cannot open certificate store: unknown algorithm OID: " + keyOid;
                throw new ConfigException(271, message);
            }

            return outputKey;
        }
	catch(ConfigException xx)
	{
	    throw xx;
	}
        catch(Exception ex)
        {
            throw new ConfigException(271, "Failed to decode PKCS8 private key: " + ConfigException.describe(ex));
        }
    }

    /**
     * Reads the algorithm OID from the first element of the public key structure and hands the
     * whole DER to the matching decoder; any other OID throws code 271.
     */
    private static AsymmetricKey parsePublicKeyDer(byte[] data, String provider)
    {
        String keyOid =(String)null;
        byte[] subjectInfo =(byte[])null;
        try
        {
            AsymmetricKey outputKey;
            DerWriter3 x509Reader = new DerWriter3(data);
            x509Reader.truncateToLength();
            keyOid = x509Reader.readSubtreeAt(0).readOid();
            if(keyOid.equals("1.2.840.113549.1.1.1"))
                outputKey = new RsaPrivateKey2(data, provider);
            else if(keyOid.equals("1.2.840.10040.4.1"))
                outputKey = new DsaPrivateKeyDecoder2(data, provider);
            else if(keyOid.equals("1.2.840.10045.2.1"))
                outputKey = new EcPrivateKey3(data, provider);
            else
            {
                String message = "Cannot open certificate store: unknown algorithm OID: " + keyOid;
                throw new ConfigException(271, message);
            }
            return outputKey;
        }
	catch(ConfigException xx)
	{
	    throw xx;
	}
        catch(Exception ex)
        {
            throw new ConfigException(271, "Failed to decode public key: " + ConfigException.describe(ex));
        }
    }

    /**
     * Empty name and serial always put selectCertificate into alias and fingerprint mode.
     */
    public ConnectionOptions2 findCertificate(String certAlias, byte[] fingerprint)
    {
        return selectCertificate("", "", certAlias, fingerprint);
    }

    /**
     * With both name and serial given, an entry must match the subject exactly and the serial
     * ignoring case, and the last such entry wins. Otherwise entries are matched on issuer name.
     * The result reports the key when publicKeyBytes is set, else the chosen certificate, else it
     * throws 272 when there is no key either.
     */
    protected ConnectionOptions2 selectCertificate(String defaultName, String serialNumber, String certAlias, byte[] fingerprint)
    {
        Object cert0 = null;
        for(int i = 0; i < entries.size(); i++)
        {
            Object cert = (Declaration)entries.elementAt(i);
            if((defaultName.length() > 0) && (serialNumber.length() > 0))
            {
                String subject = getSubjectName(((Declaration)cert).type);
                String serialS = getSerialNumber(((Declaration)cert).type);
                if(subject.equals(defaultName))
		{
                    if(serialS.toUpperCase().equals(serialNumber.toUpperCase()))
                        cert0 = cert;
                }
	    }
            else
            {
                String name = getIssuerName(((Declaration)cert).type);
		// "*" takes the first entry and stops the scan.
		if(certAlias.equals("*"))
		{
		    cert0 = cert;
		    break;
		}
                // An exact or normalized-DN match (ignoring case) wins at once and stops the scan.
                if(StringUtil3.equalsIgnoreCase(name, certAlias) ||
                    StringUtil3.equalsIgnoreCase(CertificateKeyUtil.normalizeDistinguishedName(name), CertificateKeyUtil.normalizeDistinguishedName(certAlias)))
                {
                    cert0 = cert;
                    break;
                }
                else if(cert0 == null && (
                        (name.toLowerCase().indexOf(certAlias.toLowerCase()) > -1) ||
                        (CertificateKeyUtil.normalizeDistinguishedName(name).toLowerCase().indexOf(CertificateKeyUtil.normalizeDistinguishedName(certAlias.toLowerCase())) > -1) ))
                    cert0 = cert;
		
                // The fingerprint is compared with the entry's full encoded bytes, and a match
                // replaces any earlier pick without stopping the scan.
                if(StringUtil3.bytesEqual(fingerprint, getEncodedCertificate(((Declaration)cert).type)))
                    cert0 = cert;
                
            }
        }
        ConnectionOptions2 params = new ConnectionOptions2();
        // Key mode takes priority over any matched certificate, and the alias becomes RSA, DSA,
        // ECC or EdDSA from the key type.
        if((publicKeyBytes != null) && ((this.publicKeyBytes).length > 0))
        {
            params.setData(publicKeyBytes);
            if(privateKey.getKeyType() == 1)
                params.setAlias("RSA");
            else if(privateKey.getKeyType() == 2)
                params.setAlias("DSA");
            else if(privateKey.getKeyType() == 3)
                params.setAlias("ECC");
	    else if(privateKey.getKeyType() == 4)
                params.setAlias("EdDSA");
            byte[] publicKey;
            // publicKeyBytes holds PEM text after a PUBLIC block and a raw blob after the SSH2
            // path; the check chooses to unwrap or convert before the MD5, SHA1 and SHA256 digests
            // are taken.
            String pubKeyText = StringUtil3.toAscii(publicKeyBytes);
            PatternMatch pem = CertificateKeyUtil.pemPattern.find(pubKeyText);
            if(!pem.hasMatch())
                publicKey = CertificateKeyUtil.toPositiveBytes(publicKeyBytes);
            else
                publicKey = CertificateKeyUtil.unwrapPemIfPresent(publicKeyBytes);
            
            params.setDriver(CertificateKeyUtil.computeDigestString("MD5", publicKey));
            params.setPath(CertificateKeyUtil.computeDigestString("SHA1", publicKey));
            params.setLabel(CertificateKeyUtil.computeDigestString("SHA256", publicKey));
            if(privateKey != null)
                params.setDatabase(privateKey.getKeySize());
        }
        else if(cert0 != null)
        {
	    // The alias field is updated as a side effect of the lookup.
	    alias = getIssuerName(((Declaration)cert0).type);
            byte[] encoded = getEncodedCertificate(((Declaration)cert0).type);
            params.setData(encoded);
            params.setHost(getNotBefore(((Declaration)cert0).type));
            params.setUsername(getNotAfter(((Declaration)cert0).type));
            params.setParameters(getExtensions(((Declaration)cert0).type));
            params.setPassword(getSubjectName(((Declaration)cert0).type));
            params.setCatalog(((Declaration)cert0).name);
            params.setAlias(getPublicKeyAlgorithm(((Declaration)cert0).type));
            params.setDatabase(getKeySize(((Declaration)cert0).type));
            params.setCharset(getSerialNumber(((Declaration)cert0).type));
            params.setEncoding(getSignatureOid(((Declaration)cert0).type));
            params.setUrl(alias);
	    params.setDriver(CertificateKeyUtil.computeDigestString("MD5", encoded));
	    params.setPath(CertificateKeyUtil.computeDigestString("SHA1", encoded));
	    params.setLabel(CertificateKeyUtil.computeDigestString("SHA256", encoded));
	    params.setComment(getVersion(((Declaration)cert0).type));
	    params.setTag(((Declaration)cert0).value);
	    params.setEnabled(((Declaration)cert0).isFinal);
        }
        else
        {
            // With a key but no certificate and no public key bytes, an empty params object is
            // returned instead of throwing.
            if(privateKey == null)
                throw new ConfigException(272, "Cannot find specified certificate.");
            
        }
        // encodedCert is overwritten on every successful call, which getX509Certificate depends
        // on.
        encodedCert = params.getData();
        return params;
    }

    public void deleteEntry(String password)
    {
        // Always throws code 702.
        throw new ConfigException(702, "Not implemented.");
    }

    /**
     * Re-encodes on every call, so searches that compare fingerprints encode each entry once per
     * lookup.
     */
    protected byte[] getEncodedCertificate(CertificateChoice cert)
    {
        return(StringUtil3.copyOf(cert.encode()));
    }

    protected String getNotBefore(CertificateChoice cert)
    {
        // parseDate receives both the stored tag and the text; both date getters format with the
        // same pattern.
        return DateValue.formatDate(CertificateKeyUtil.parseDate(cert.sequenceChoice.tbs.validity.notBefore.tag, cert.sequenceChoice.tbs.validity.notBefore.text), "dd-MMM-yyyy HH:mm:ss");
    }

    protected String getNotAfter(CertificateChoice cert)
    {
        return DateValue.formatDate(CertificateKeyUtil.parseDate(cert.sequenceChoice.tbs.validity.notAfter.tag, cert.sequenceChoice.tbs.validity.notAfter.text), "dd-MMM-yyyy HH:mm:ss");
    }

    protected Vector getExtensions(CertificateChoice cert)
    {
        Vector extensions;
        // Extensions are decoded only when isAllowEmpty returns true; otherwise an empty Vector is
        // returned.
        if(cert.sequenceChoice.tbs.extensions.isAllowEmpty())
        {
            ExtensionList coll = new ExtensionList();
            coll.decodeAll(cert.sequenceChoice.tbs.extensions.content);
            extensions = CertificateKeyUtil.toAttributeList(coll);
        }
        else
	    extensions = new Vector();
        return extensions;
    }

    protected String getSubjectName(CertificateChoice cert)
    {
	return CertificateKeyUtil.formatDistinguishedName(cert.sequenceChoice.tbs.subject.encoder);
    }

    protected static String getKeyAlgorithmName(CertificateChoice cert)
    {
        return CertificateKeyUtil.publicKeyPem(cert.sequenceChoice.tbs.subjectPublicKeyInfo);
    }

    protected String getPublicKeyAlgorithm(CertificateChoice cert)
    {
        return CertificateKeyUtil.keyAlgorithmName(cert.sequenceChoice.tbs.subjectPublicKeyInfo);
    }

    protected int getKeySize(CertificateChoice cert)
    {
        return CertificateKeyUtil.publicKeyBits(cert.sequenceChoice.tbs.subjectPublicKeyInfo);
    }

    /**
     * Uppercase hex, left-padded with zeros to two digits per content byte. For example, content
     * 00 0A gives BigInteger 10, "A", padded to "000A".
     */
    protected String getSerialNumber(CertificateChoice cert)
    {
        byte[] magn = cert.sequenceChoice.tbs.serialNumber.content;
        String number = new BigInteger(1, magn).toString(16).toUpperCase();
        for(int i = number.length(); i < magn.length * 2; i++)
            number = "0" + number;
        
        return number;
    }

    protected String getSignatureOid(CertificateChoice cert)
    {
        return CertificateKeyUtil.sigAlgorithmLabel(cert.sequenceChoice.signatureAlgorithm.algorithmId.oidString);
    }

    protected static String getIssuerName(CertificateChoice cert)
    {
        return CertificateKeyUtil.formatDistinguishedName(cert.sequenceChoice.tbs.issuer.encoder);
    }

    protected String getVersion(CertificateChoice cert)
    {
        // Values 0, 1 and 2 map to V1, V2 and V3, and any other value gives an empty string; the
        // cast assumes the inner value is a SignedIntegerPacket.
        switch(((SignedIntegerPacket)cert.sequenceChoice.tbs.version.inner).value)
        {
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
     * Both arguments are ignored; the single loaded key answers every alias.
     */
    public PrivateKey getPrivateKey(String certAlias, String passwd)
    {
        if(this.privateKey != null)
            return privateKey.getPrivateKey();
        else
            return null;
    }

    /**
     * The loaded key wins over any certificate. Unlike selectCertificate, this search is
     * case-sensitive and never stops early: "*" ends with the last entry, a later exact issuer
     * match replaces an earlier one, and a fingerprint match replaces anything.
     */
    public java.security.PublicKey getPublicKey(String certAlias, byte[] fingerprint)
    {
        if(this.privateKey != null)
            return privateKey.getPublicKey();
        Object cert = null;
        for(int i = 0; i < entries.size(); i++)
        {
            Object cur = (Declaration)entries.elementAt(i);
            if(certAlias.equals("*"))
                cert = cur;
            else
            {
                if(getIssuerName(((Declaration)cur).type).equals(certAlias))
                    cert = cur;
                else if(cert == null && getIssuerName(((Declaration)cur).type).indexOf(certAlias) > -1)
                    cert = cur;
                
            }
            if(StringUtil3.bytesEqual(fingerprint, getEncodedCertificate(((Declaration)cur).type)))
                cert = cur;
        }
        if(cert == null)
            return null;
        return toPublicKey(((Declaration)cert).type);
    }

    protected java.security.PublicKey toPublicKey(CertificateChoice cert)
    {
        if(cert == null)
            return null;
        else
            return CertificateKeyUtil.toPublicKey(cert.sequenceChoice.tbs.subjectPublicKeyInfo);
    }

    /**
     * Uses the same search as getPublicKey, but a found certificate wins over the loaded key. The
     * key's encoding is PEM-wrapped under a label chosen by algorithm, and the wrapped bytes are
     * base64-encoded again before return.
     */
    public String getPublicKeyEncoded(String certAlias, byte[] fingerprint)
    {
        Object cert = null;
        for(int i = 0; i < entries.size(); i++)
        {
            Object cur = (Declaration)entries.elementAt(i);
            if(certAlias.equals("*"))
                cert = cur;
            else
            {
                if(getIssuerName(((Declaration)cur).type).equals(certAlias))
                    cert = cur;
                else if(cert == null && getIssuerName(((Declaration)cur).type).indexOf(certAlias) > -1)
                    cert = cur;
                
            }
            if(StringUtil3.bytesEqual(fingerprint, getEncodedCertificate(((Declaration)cur).type)))
                cert = cur;
        }
        byte[] encoded = EMPTY_BYTES;
        PublicKey pkey = null;
        String alg = "";
	// The key is used only when no entry matched or the matched entry has no parsed certificate.
	if((cert == null) || (((Declaration)cert).type == null))
	{
            if(privateKey != null)
            {
                pkey = privateKey.getPublicKey();
                if(privateKey.getKeyType() == 1)
                    alg = "RSA";
                else if(privateKey.getKeyType() == 2)
                    alg = "DSA";
		else if(privateKey.getKeyType() == 3)
		    alg = "ECC";
		else if(privateKey.getKeyType() == 4)
		    alg = "EdDSA";
            }
	}
        else
	{
            pkey = toPublicKey(((Declaration)cert).type);
            alg = getPublicKeyAlgorithm(((Declaration)cert).type);
            
        }
        if(pkey != null)
	    encoded = pkey.getEncoded();
        // Any other algorithm name leaves the encoded bytes unwrapped; EdDSA uses the
        // line-wrapping variant with the SSH2 PUBLIC KEY label.
        if(alg.equals("RSA"))
	    encoded = StringUtil3.pemWrap(encoded, "RSA PUBLIC KEY");
	else if(alg.equals("DSA"))
	    encoded = StringUtil3.pemWrap(encoded, "DSA PUBLIC KEY");
	else if(alg.equals("ECC"))
	    encoded = StringUtil3.pemWrap(encoded, "EC PUBLIC KEY");
	else if(alg.equals("EdDSA"))
	    encoded = StringUtil3.pemWrapLines(encoded, "SSH2 PUBLIC KEY", 4, 72, "");

        return StringUtil3.encodeBase64(encoded);
    }

    /**
     * The alias is ignored. Types 1 to 3 wrap the key's own encoding under a traditional PEM
     * label, type 4 builds an OpenSSH blob protected by the password, and other types return the
     * raw encoding base64-encoded. Any exception yields null.
     */
    public String getPrivateKeyEncoded(String certAlias, String password)
    {
        try
        {
            if(privateKey == null)
                return null;

	    PrivateKey pkey = privateKey.getPrivateKey();
            byte[] encoded = EMPTY_BYTES;
            if(pkey != null)
                encoded = pkey.getEncoded();
            switch(getKeyType())
            {
                case 1:
                {
                    encoded = StringUtil3.pemWrap(encoded, "RSA PRIVATE KEY");
                    break;
                }
                case 2:
                {
                    encoded = StringUtil3.pemWrap(encoded, "DSA PRIVATE KEY");
                    break;
                }
                case 3:
                    encoded = StringUtil3.pemWrap(encoded, "EC PRIVATE KEY");
                    break;
                case 4:
                {
                    // Type 4 needs both halves of the key; the comment comes from casting the
                    // private key to EncodedKey.
                    if(this.privateKey.getPrivateKey() == null || this.privateKey.getPublicKey() == null)
                        return null;
                    byte[] data = encodeOpenSshKey(this.privateKey, password, ((EncodedKey)pkey).getComment());
                    encoded = StringUtil3.pemWrap(data, "OPENSSH PRIVATE KEY"); 
                }
            }
            return StringUtil3.encodeBase64(encoded);
        }
        catch(Exception px)
        {
            return null;
        }
    }

    /**
     * Any exception while reading the key counts as no private key.
     */
    public boolean hasPrivateKey(String certAlias)
    {
        try
        {
            if(privateKey == null)
                return false;
            return privateKey.getPrivateKey() != null;
        }
        catch(Exception e)
        {
            return false;
        }
    }

    public String getContainerName(String certAlias)
    {
        return "";
    }

    /**
     * Returns 0 when nothing was loaded and -1 when only certificates were loaded; otherwise it
     * returns the key's own type code.
     */
    public int getKeyType()
    {
        if(this.privateKey == null)
        {
            if(entries.size() > 0)
                return -1;
            else        // no key and no parsed entries
                return 0;
        }
        else
	    return privateKey.getKeyType();
    }

    /**
     * Entry names are issuer names, so certAlias is compared with issuers. The last equal entry
     * becomes the start, falling back to the first entry, and issuers are appended after it. An
     * empty store returns an empty array.
     */
    public CertificateInfo3[] getCertificateChain(String certAlias)
    {
        Vector chainCerts = new Vector();
        CertificateChoice rootCert = null;
        for(int i = 0; i < entries.size(); i++)
        {
            Declaration item = (Declaration)entries.elementAt(i);
            if(item.name.equals(certAlias))
                rootCert = item.type;
        }
        if(rootCert == null && entries.size() > 0)
            rootCert =((Declaration)entries.elementAt(0)).type;
        if(rootCert != null)
        {
            CertificateInfo3 root = new CertificateInfo3(StringUtil3.pemWrap(getEncodedCertificate(rootCert), "CERTIFICATE"));
            chainCerts.add(root);
            addIssuerChain(rootCert, chainCerts);
        }
        CertificateInfo3[] array = new CertificateInfo3[chainCerts.size()];
        array =(CertificateInfo3[])chainCerts.toArray(array);
        return array;
    }

    /**
     * Stops at a certificate whose issuer equals its subject. Otherwise the first entry whose
     * subject equals the issuer and whose signature check passes is added, and the walk recurses
     * from it; if none verifies, the chain ends there.
     */
    private void addIssuerChain(CertificateChoice subject, Vector items)
    {
        String issuerName = getIssuerName(subject);
        String subjName = getSubjectName(subject);
        if(issuerName.equals(subjName))
            return;
        for(int i = 0; i < entries.size(); i++)
        {
            Declaration item = (Declaration)entries.elementAt(i);
            if(issuerName.equals(getSubjectName(item.type)))
            {
                CertificateInfo3 next = new CertificateInfo3(StringUtil3.pemWrap(getEncodedCertificate(item.type), "CERTIFICATE"));
                try
                {
                    boolean check = CertificateKeyUtil.verifyCertificateSignature(subject.sequenceChoice, next);
                    if(check)
                    {
                        items.add(next);
                        addIssuerChain(item.type, items);
                        return;
                    }
                }
                catch(ProcessingException px)
                {
                    // signature could not be checked; try the next entry
                }
            }
        }
    }

    /**
     * Reports every entry as PEM together with its issuer, subject and serial, passing false for
     * the last argument each time.
     */
    public void visitCertificates(CertificateStore7 collection) throws Exception
    {
        for(int i = 0; i < entries.size(); i++)
        {
            CertificateChoice curCert =((Declaration)entries.elementAt(i)).type;
            byte[] encoded = getEncodedCertificate(curCert);
            collection.recordCertificate(StringUtil3.pemWrap(encoded, "CERTIFICATE"),
                getIssuerName(curCert),
                getSubjectName(curCert),
                getSerialNumber(curCert),
                false);
        }
    }

    /**
     * Keeps getCertificateChain's order, with the selected certificate first and its issuers after
     * it.
     */
    public Certificate[] getChain(String certAlias)
    {
       CertificateInfo3[] certs = getCertificateChain(certAlias);
       Certificate[] chain = new Certificate[certs.length];
       for(int i = 0; i < certs.length; i++)
           chain[i] = CertificateKeyUtil.parseX509Certificate(certs[i].getCertificateBytes());
       
       return chain;
    }

    public void setKeyEntry(String certAlias, Certificate rootCert, PrivateKey pk, String pk_password, Certificate[] certs)
    {
        // Always throws code 702.
        throw new ConfigException(702, "Functionality not available");
    }

    public void addEntry(String certAlias, int flags, int certEncoding, int keyType, CertificateInfo3 subjectcert, ConnectionOptions2 issuer, Vector chain, String algorithm, int keySize, String password)
    {
        // Always throws code 702.
        throw new ConfigException(702, "Functionality not available");
    }

    /**
     * encodedCert is set only by selectCertificate, so before any lookup this returns null.
     */
    public X509Certificate getX509Certificate()
    {
        if(encodedCert != null && encodedCert.length > 0)
            return CertificateKeyUtil.parseX509Certificate(encodedCert);
        return null;
    }

    public void setX509Certificate(X509Certificate cert)
    {
        // Always throws code 702.
        throw new ConfigException(702, "Functionality not available");
    }
}

/*
 * Loads keys and certificates from one blob into a list of certificate entries plus a single
 * parsed key, then answers lookups over them. The blob can hold PEM blocks, DER certificates, SSH2
 * public keys, PuTTY PPK files, XML key values, OpenSSH private keys or PKCS#8 keys. load stores
 * the password and format, and parseStore dispatches on the format code and on PEM labels to the
 * private parse helpers; the results live in instance fields that every query reads. A load that
 * yields a private key but no certificate also gets a generated self-signed certificate.
 * findCertificateBy records the DER that getX509Certificate later returns, and the write and
 * alias-change methods are refused with code 702.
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
 * Holds at most one key at a time, since each parsed key block replaces key; certificates only
 * grow, because nothing in this class removes entries from the list.
 */
public class CertificateStore extends SecurityProviderBase implements StoreAccessor {
    /**
     * The key from the most recent key block or key format parsed, null when only certificates
     * were loaded; getKeyType, getPrivateKey and getPublicKey consult it before any certificate.
     */
    protected CryptoKey key = null;
    /**
     * Handed as the alias to every key constructor during parsing; nothing in this class assigns
     * it another value.
     */
    protected String alias = "";
    /**
     * Set by load before parsing, because parseStore reads it both to decrypt keys and, for PEM
     * blocks without a label, to choose between PRIVATE and PUBLIC.
     */
    protected String password = "";
    /**
     * AttributeEntry items in the order parsed, so lookups that stop at the first match favour
     * earlier entries, including those from earlier loads.
     */
    protected Vector certificates = new Vector();
    /**
     * Subject of the certificate last described by findCertificateBy, copied into its result as
     * the cert name.
     */
    protected String certName = "";
    protected int format = 0;
    /**
     * DER of the last findCertificateBy result; getX509Certificate returns null until that call
     * has produced a non-empty encoding.
     */
    protected byte[] certData = CertificateStore.EMPTY_BYTES;
    protected byte[] encodedKey = CertificateStore.EMPTY_BYTES;
    /**
     * Public key bytes, either a whole PEM block with its armour lines or an SSH2 key blob; when
     * non-empty, findCertificateBy reports on the key and ignores every certificate.
     */
    protected byte[] publicKeyData = CertificateStore.EMPTY_BYTES;
    /**
     * Input text for formats 6, 8, 13, 14 and 16, kept before that text is replaced by what
     * CertUtil.readFileBytes returns; clearPem resets it to null.
     */
    protected String pemText = null;

    protected CertificateStore() {
        super(new Object());
    }

    /**
     * Entries accumulate across calls: a second load appends to certificates and may replace key,
     * but clears neither.
     */
    public void load(int format, byte[] data, String password) {
        this.password = password;
        this.format = format;
        parseStore(format, data);
    }

    public void clearPem() {
        this.pemText = null;
    }

    /**
     * Parses in two stages: any PEM blocks found in the text are walked first, and only when none
     * match does the format code pick a single non-PEM parser. The errors raised directly in this
     * method carry code 271.
     */
    private void parseStore(int format, byte[] data) {
        // Text view of the input, used for all pattern matching below.
        String text = CommonUtils.textOf(data);
        // For these formats the input text is passed to CertUtil.readFileBytes; both data and text
        // are replaced by its result, so everything below parses those bytes while pemText keeps
        // the text that came in.
        if (format == 6 || format == 8 || format == 13 || format == 14 || format == 16) {
            this.pemText = text;
            text = CommonUtils.encodeText(data = CertUtil.readFileBytes(text));
        }
        // Empty input, or empty bytes from the read above, leaves the store unchanged without
        // error, and the self-signed step at the end is skipped too.
        if (CommonUtils.isEmpty(text)) {
            return;
        }
        // Entry count before this load, compared at the end to tell whether this call added any
        // certificate.
        final int size = this.certificates.size();
        final PatternMatch matcher = CertUtil.PEM_PATTERN.match(text);
        // Each PEM block is handled in turn: certificates are appended, key blocks overwrite key,
        // so with two key blocks only the last survives.
        if (matcher.isFound()) {
            do {
                final String block = matcher.group(0);
                final String label = matcher.group(3);
                String keyType = matcher.group(5);
                String keyClass = matcher.group(7);
                final String headers = matcher.group(8);
                final String body = matcher.group(9);
                // A block without a label carries no type: formats 6 to 9 refuse it, formats 10
                // and 13 treat it as an SSH2 key, any other format keeps the captured type, and
                // the class then follows the password. Example: format 13, captured class PUBLIC
                // and password "x" give type "SSH2 PUBLIC" and class PRIVATE; publicKeyData is not
                // set, yet parseKeyBytes still reads it as a public key because SSH2 types are
                // tested first.
                if (label == null || label.length() == 0) {
                    switch (format) {
                        case 6:
                        case 7:
                        case 8:
                        case 9: {
                            throw new DriverException(271, "Cannot open certificate store: public key encoding method is unknown.");
                        }
                        case 10:
                        case 13: {
                            keyType = "SSH2 " + keyClass;
                            break;
                        }
                    }
                    if (this.password != null && this.password.length() > 0) {
                        keyClass = "PRIVATE";
                    }
                    else {
                        keyClass = "PUBLIC";
                    }
                }
                // The label is compared ignoring case; the body text is turned back into bytes,
                // decoded as a certificate, and its formatted subject becomes the entry name.
                if (label != null && label.equalsIgnoreCase("CERTIFICATE")) {
                    final AttributeEntry entry = new AttributeEntry();
                    entry.cert = certFromBytes(CertUtil.ensurePrefixByte(CommonUtils.textOf(body)));
                    entry.name = getSubject(entry.cert);
                    this.certificates.add(entry);
                }
                else {
                    // For a public key the whole block, armour lines included, is kept, so
                    // findCertificateBy has to strip the PEM again before hashing.
                    if (CommonUtils.sameText(keyClass, "PUBLIC")) {
                        this.publicKeyData = CommonUtils.textOf(block);
                    }
                    // The body goes through parseKeyBytes together with the block's headers, so
                    // DEK-Info encryption details reach the decryptor.
                    this.key = parseKeyString(body, this.password, headers, keyClass, keyType, this.alias);
                }
            } while (matcher.find());
        }
        else if (format == 8 || format == 9) {
            try {
                final AttributeEntry entry = new AttributeEntry();
                entry.cert = certFromBytes(CertUtil.ensurePrefixByte(data));
                entry.name = getSubject(entry.cert);
                this.certificates.add(entry);
            }
            catch (DriverException ex) {
                throw new DriverException(ex, 271, "Invalid certificate.");
            }
        }
        else if (format == 13 || format == 10) {
            final PatternMatch sshMatcher = CertUtil.SSH_PUBLIC_KEY_PATTERN.match(text);
            if (sshMatcher.isFound()) {
                data = CommonUtils.decodeBytes(sshMatcher.group(6));
            }
            this.publicKeyData = data;
            this.key = parseKeyBytes(data, "", "", "PUBLIC", "SSH2 PUBLIC", this.alias);
        }
        else if (format == 14 || format == 15) {
            final PatternMatch ppkMatcher = CertUtil.PUTTY_KEY_PATTERN.match(text);
            if (!ppkMatcher.isFound()) {
                throw new DriverException(271, "Cannot open certificate store: PPK encoding method is unknown.");
            }
            this.key = parsePpk(ppkMatcher, this.password, this.alias);
        }
        else if (format == 16 || format == 17) {
            if (text.indexOf("DSAKeyValue") < 0 && text.indexOf("RSAKeyValue") < 0 && text.indexOf("X509Data") < 0) {
                throw new DriverException(271, "Cannot open certificate store: XML encoding method is unknown.");
            }
            final XmlNode3 textParser = new XmlNode3(null, new Object());
            textParser.setBuildDom(true);
            textParser.parse(text);
            final Vector keys = new Vector();
            // Certificates go straight into the store list, while keys are collected separately
            // and only the first in document order becomes key.
            collectXmlKeys(textParser.root, this.alias, this.certificates, keys);
            // Counts the whole store list, so certificates left by an earlier load also let this
            // check pass.
            if (this.certificates.size() <= 0 && keys.size() <= 0) {
                throw new DriverException(271, "Cannot open certificate store: XML encoding method is unknown.");
            }
            if (keys.size() > 0) {
                this.key = (CryptoKey) keys.get(0);
            }
        }
        else {
            // Formats 6 and 7 take the bytes as one DER certificate and every other unhandled
            // format is refused; unlike formats 8 and 9, the decode error here is replaced rather
            // than chained.
            if (format != 7 && format != 6) {
                throw new DriverException(271, "Cannot open certificate store: could not read store data.");
            }
            try {
                final AttributeEntry entry = new AttributeEntry();
                entry.cert = certFromBytes(CertUtil.ensurePrefixByte(data));
                entry.name = getSubject(entry.cert);
                this.certificates.add(entry);
            }
            catch (DriverException ex) {
                throw new DriverException(271, "Cannot open certificate store: could not read store data.");
            }
        }
        // a private key without any certificate gets a generated self-signed one
        if (this.certificates.size() == size && this.key != null && this.key.getPrivateKey() != null) {
            // generated is carried into findCertificateBy's result, so callers can tell this
            // certificate did not come from the input.
            final AttributeEntry entry = new AttributeEntry();
            entry.cert = createSelfSigned(this.key);
            CommonUtils.randomizeBytes(getCertBytes(entry.cert));
            entry.name = getSubject(entry.cert);
            entry.generated = true;
            this.certificates.add(entry);
        }
    }

    /**
     * Wraps the key pair in the holder CertUtil.createCertificate expects, chosen by key type: 1
     * RSA, 2 DSA, 3 EC, 4 EdDSA; any other type is refused before a certificate is built. The
     * subject is CN=pem_key_ plus a random token, so two calls give different names, and SHA1 is
     * passed as the hash. CryptoException2 from the builder is rewrapped as DriverException.
     */
    private static CertificateEntry createSelfSigned(final CryptoKey cryptoKey) {
        final CertificateEntry messageAdapter = new CertificateEntry();
        Object keyStruct = null;
        if (cryptoKey.getType() == 2) {
            keyStruct = CertUtil.toDsaKeyHolder((DSAPrivateKey)cryptoKey.getPrivateKey(), (DSAPublicKey)cryptoKey.getPublicKey());
        }
        else if (cryptoKey.getType() == 3) {
            keyStruct = CertUtil.toEcKeyHolder((ECPrivateKey)cryptoKey.getPrivateKey(), (ECPublicKey)cryptoKey.getPublicKey());
        }
        else if (cryptoKey.getType() == 1) {
            keyStruct = CertUtil.toRsaKeyHolder((RSAPrivateKey)cryptoKey.getPrivateKey(), (RSAPublicKey)cryptoKey.getPublicKey());
        }
        else {
            if (cryptoKey.getType() != 4) {
                throw new DriverException("Unsupported key algorithm.");
            }
            keyStruct = CryptoUtils.toEdKeyStruct((EdDsaPrivateKey2)cryptoKey.getPrivateKey(), (EdDsaPublicKey6)cryptoKey.getPublicKey());
        }
        try {
            messageAdapter.certificate = CertUtil.createCertificate(keyStruct, "CN=pem_key_" + CommonUtils.randomToken(), 1, 0, 365, null, null, "SHA1");
            return messageAdapter;
        }
        catch (CryptoException2 ex) {
            throw new DriverException(ex);
        }
    }

    /**
     * Decodes one certificate from DER bytes; errors from decodeFrom are not caught here and reach
     * the caller.
     */
    private static CertificateEntry certFromBytes(final byte[] encodedBytes) {
        final CertificateEntry messageAdapter = new CertificateEntry();
        messageAdapter.decodeFrom(encodedBytes);
        return messageAdapter;
    }

    /**
     * Walks the XML tree depth first. A matching X509Data, RSAKeyValue or DSAKeyValue node is
     * consumed whole and its children are not searched further; any other node is searched child
     * by child. Values are element text decoded with CommonUtils.decodeText; unknown children are
     * ignored, absent ones stay unset, and every RSA or DSA node yields a key whichever fields
     * were present.
     */
    private static void collectXmlKeys(final XPathNode node, final String ownerAlias, final Vector certificates, final Vector keys) {
        if (node == null) {
            return;
        }
        // Only the first X509Certificate child is read; an X509Data node without one adds nothing.
        if (node.matchesName("X509Data")) {
            final XPathNode child = node.findChild("X509Certificate");
            if (child != null) {
                final AttributeEntry entry = new AttributeEntry();
                entry.cert = certFromBytes(CommonUtils.decodeText(child.getText()));
                entry.name = getSubject(entry.cert);
                certificates.add(entry);
            }
        }
        else if (node.matchesName("RSAKeyValue")) {
            // Children map by element name onto RSA fields, InverseQ becoming the CRT coefficient;
            // a repeated element overwrites the earlier value.
            final AttributeBag rsaParams = new AttributeBag();
            for (int i = 0; i < node.getChildCount(); ++i) {
                final XPathNode child = node.childAt(i);
                if (child.matchesName("Modulus")) {
                    rsaParams.modulus = CommonUtils.decodeText(child.getText());
                }
                else if (child.matchesName("Exponent")) {
                    rsaParams.publicExponent = CommonUtils.decodeText(child.getText());
                }
                else if (child.matchesName("D")) {
                    rsaParams.privateExponent = CommonUtils.decodeText(child.getText());
                }
                else if (child.matchesName("P")) {
                    rsaParams.primeP = CommonUtils.decodeText(child.getText());
                }
                else if (child.matchesName("Q")) {
                    rsaParams.primeQ = CommonUtils.decodeText(child.getText());
                }
                else if (child.matchesName("InverseQ")) {
                    rsaParams.crtCoefficient = CommonUtils.decodeText(child.getText());
                }
            }
            keys.add(new PrivateKeyDecoder(rsaParams, ownerAlias));
        }
        else if (node.matchesName("DSAKeyValue")) {
            final DsaKeyData2 dsaParams = new DsaKeyData2();
            for (int j = 0; j < node.getChildCount(); ++j) {
                final XPathNode child = node.childAt(j);
                if (child.matchesName("P")) {
                    dsaParams.p = CommonUtils.decodeText(child.getText());
                }
                else if (child.matchesName("Q")) {
                    dsaParams.q = CommonUtils.decodeText(child.getText());
                }
                else if (child.matchesName("G")) {
                    dsaParams.g = CommonUtils.decodeText(child.getText());
                }
                else if (child.matchesName("Y")) {
                    dsaParams.y = CommonUtils.decodeText(child.getText());
                }
                else if (child.matchesName("X")) {
                    dsaParams.x = CommonUtils.decodeText(child.getText());
                }
            }
            keys.add(new DsaKeyHolder(dsaParams, ownerAlias));
        }
        else {
            for (int k = 0; k < node.getChildCount(); ++k) {
                collectXmlKeys(node.childAt(k), ownerAlias, certificates, keys);
            }
        }
    }

    /**
     * Reads the PuTTY match: group 7 names the encryption, groups 10 and 12 hold the public and
     * private blobs. The private blob is decrypted with the password before the algorithm is
     * known, and the public reader's first string names the algorithm; both readers, the public
     * one positioned past that name, go to the key constructor. The ed25519 and ed448 cases share
     * one class and differ only in the integer passed.
     */
    private static CryptoKey parsePpk(final PatternMatch match, final String password, final String alias) {
        final String encryption = match.group(7);
        final String publicBlob = match.group(10);
        final String privateBlob = match.group(12);
        final PacketBuffer privateReader = new PacketBuffer(CertUtil.decryptPuttyKey(CertUtil.ensurePrefixByte(CommonUtils.textOf(privateBlob)), password, encryption));
        final PacketBuffer publicReader = new PacketBuffer(CertUtil.ensurePrefixByte(CommonUtils.textOf(publicBlob)));
        String keyAlgorithm = "";
        // An unreadable first string means the blob is not SSH wire data; the cause is chained
        // under code 271.
        try {
            keyAlgorithm = publicReader.readString();
        }
        catch (DriverException ex) {
            throw new DriverException(ex, 271, "Cannot open certificate store: unknown key structure. Please verify that the PEM data is correctly encoded.");
        }
        if (keyAlgorithm.equalsIgnoreCase("ssh-rsa")) {
            return new SshRsaKey(publicReader, privateReader, alias);
        }
        if (keyAlgorithm.equalsIgnoreCase("ssh-dss")) {
            return new PasswordProtectedKey(publicReader, privateReader, alias);
        }
        if (keyAlgorithm.equalsIgnoreCase("ssh-ed25519")) {
            return new PasswordCipherKey(publicReader, privateReader, 3, alias);
        }
        if (keyAlgorithm.equalsIgnoreCase("ssh-ed448")) {
            return new PasswordCipherKey(publicReader, privateReader, 4, alias);
        }
        if (keyAlgorithm.equalsIgnoreCase("ecdsa-sha2-nistp256") || keyAlgorithm.equalsIgnoreCase("ecdsa-sha2-nistp384") || keyAlgorithm.equalsIgnoreCase("ecdsa-sha2-nistp521")) {
            return new SshEcdsaKey(publicReader, privateReader, alias);
        }
        throw new DriverException(271, "Cannot open certificate store: unrecognized SSH public key algorithm.");
    }

    /**
     * Converts the PEM body text to bytes and defers to parseKeyBytes.
     */
    private static CryptoKey parseKeyString(final String body, final String password, final String headers, final String keyClass, final String keyType, final String alias) {
        return parseKeyBytes(CommonUtils.textOf(body), password, headers, keyClass, keyType, alias);
    }

    /**
     * Chooses a decoder from keyType and keyClass. SSH2 types are tested first, so an SSH2 PUBLIC
     * block is read as public even when keyClass says PRIVATE. Private keys then split three ways:
     * PKCS#8 when no DEK-Info header was seen, OpenSSH, or legacy PEM decrypted with the DEK-Info
     * cipher and IV. RSA, DSA, EC and generic public keys follow, and any case that leaves
     * cryptoKey null ends in the code 271 error.
     */
    private static CryptoKey parseKeyBytes(final byte[] encoded, final String password, final String headers, final String keyClass, final String keyType, final String alias) {
        byte[] iv = null;
        String cipherName = null;
        final boolean isPrivate = keyClass != null && keyClass.equalsIgnoreCase("PRIVATE");
        CryptoKey cryptoKey = null;
        // Only the DEK-Info header is used: its value is split at commas into a cipher name and IV
        // text, so "DES-EDE3-CBC,<iv>" gives cipher DES-EDE3-CBC. Other headers and empty values
        // are skipped, and if DEK-Info appears twice the later one wins.
        if (headers != null && headers.length() > 0) {
            final PatternMatch matcher = CertUtil.HEADER_PATTERN.match(headers);
            if (matcher.isFound()) {
                do {
                    final String headerName = matcher.group(1);
                    final String headerValue = matcher.group(2);
                    if (headerValue != null && headerValue.length() > 0) {
                        final String trimmed = headerValue.trim();
                        if (headerName.equalsIgnoreCase("DEK-Info")) {
                            final String[] parts = CommonUtils.splitText(trimmed, ",", true);
                            cipherName = parts[0];
                            iv = CommonUtils.padBytes(8, CommonUtils.textOf(parts[1]));
                        }
                    }
                } while (matcher.find());
            }
        }
        // Every branch below reads these bytes; the raw input is not used again.
        final byte[] decoded = CertUtil.ensurePrefixByte(encoded);
        // Layout read here: magic word, a second word that is skipped, key format name, cipher
        // name, then the length-prefixed encrypted key. The lower-cased format name's prefix picks
        // RSA, DSA or EC; an unknown prefix leaves cryptoKey null and falls to the final error.
        if (keyType.equalsIgnoreCase("SSH2 ENCRYPTED PRIVATE")) {
            final DataReader reader = new DataReader(decoded);
            // magic number of SSH2 encrypted private key data
            if (reader.readInt() != 1064303083) {
                throw new DriverException(271, "Cannot open certificate store: invalid header in \"" + keyType + "\" data.");
            }
            reader.readInt();
            final String keyFormat = reader.readString();
            final String cipher = reader.readString();
            final byte[] keyData = CertUtil.decryptPem(reader.readLengthPrefixedBytes(), password, cipher, null, true);
            final String lowerFormat = keyFormat.toLowerCase();
            if (lowerFormat.startsWith("if-modn{sign{rsa")) {
                cryptoKey = new ProtectedKeyParams(keyData, alias);
            }
            else if (lowerFormat.startsWith("dl-modp{sign{dsa")) {
                cryptoKey = new DsaPrivateKey(keyData, alias);
            }
            else if (lowerFormat.startsWith("ec-modp")) {
                cryptoKey = new EncryptedKeyParser2(keyData, alias);
            }
        }
        else if (keyType.equalsIgnoreCase("SSH2 PUBLIC")) {
            final PacketBuffer reader = new PacketBuffer(decoded);
            String keyAlgorithm = "";
            try {
                keyAlgorithm = reader.readString();
            }
            catch (DriverException ex) {
                throw new DriverException(ex, 271, "Cannot open certificate store: unknown key structure. Please verify that the PEM data is correctly encoded.");
            }
            if (keyAlgorithm.equalsIgnoreCase("ssh-rsa")) {
                cryptoKey = new PasswordKeyBlob(reader, alias);
            }
            else if (keyAlgorithm.equalsIgnoreCase("ssh-dss")) {
                cryptoKey = new SshDsaKey(reader, alias);
            }
            else if (keyAlgorithm.startsWith("ecdsa-sha2-")) {
                cryptoKey = new SshEcdsaKey(reader, alias);
            }
            else {
                if (!keyAlgorithm.equalsIgnoreCase("ssh-ed25519")) {
                    throw new DriverException(271, "Cannot open certificate store: unrecognized SSH public key algorithm.");
                }
                cryptoKey = new EdKeyPairEncoder(reader, alias);
            }
        }
        else if (isPrivate) {
            // PKCS#8 applies only when no DEK-Info was seen; a PRIVATE or ENCRYPTED PRIVATE block
            // that carries DEK-Info falls to the legacy branch, where none of its type names match
            // and the final error is raised.
            if (cipherName == null && iv == null && (keyType.equalsIgnoreCase("ENCRYPTED PRIVATE") || keyType.equalsIgnoreCase("PRIVATE"))) {
                cryptoKey = parsePkcs8(decoded, false, keyType.equalsIgnoreCase("ENCRYPTED PRIVATE"), password, alias);
            }
            else if (keyType.equalsIgnoreCase("OPENSSH PRIVATE")) {
                cryptoKey = parseOpenSshKey(decoded, password, alias);
            }
            else {
                // Legacy PEM: decryptPem receives the DEK-Info cipher and IV, both null when the
                // header was absent.
                final byte[] keyData = CertUtil.decryptPem(decoded, password, cipherName, iv, false);
                if (keyType.equalsIgnoreCase("RSA PRIVATE")) {
                    cryptoKey = new RsaPrivateKeyDecoder(keyData, alias);
                }
                else if (keyType.equalsIgnoreCase("DSA PRIVATE")) {
                    cryptoKey = new DsaKeyDecoder4(keyData, alias);
                }
                else if (keyType.equalsIgnoreCase("EC PRIVATE")) {
                    cryptoKey = new EcPrivateKeyDecoder(keyData, alias);
                }
            }
        }
        else if (keyType.equalsIgnoreCase("RSA PUBLIC")) {
            cryptoKey = new RsaKeyDecoder3(decoded, alias);
        }
        else if (keyType.equalsIgnoreCase("DSA PUBLIC")) {
            cryptoKey = new DsaKeyDecoder3(decoded, alias);
        }
        else if (keyType.equalsIgnoreCase("EC PUBLIC")) {
            cryptoKey = new EcPublicKeyDecoder(decoded, alias);
        }
        else if (keyType.equalsIgnoreCase("PUBLIC")) {
            cryptoKey = parsePublicKey(decoded, alias);
        }
        if (cryptoKey == null) {
            throw new DriverException(271, "Cannot open certificate store: the private key format is unknown.");
        }
        return cryptoKey;
    }

    // bcrypt-pbkdf: derives 48 bytes, split into the cipher key and the IV
    static void deriveBcryptKey(final String password, final String kdfName, final byte[] salt, final int rounds, final byte[] key, final byte[] iv) throws CryptoException3 {
        // parseOpenSshKey calls this for every key, so in FIPS mode even an OpenSSH key with kdf
        // none is refused.
        if (SecurityProviderBase.useFipsCompliantApi) {
            throw new CryptoException3("OpenSSH formatted keys are not supported in FIPS compliance mode.");
        }
        // Any other KDF name returns with key and iv untouched, leaving whatever the caller put
        // there.
        if (CommonUtils.sameText(kdfName, "bcrypt")) {
            final byte[] output = new byte[48];
            final byte[] block = new byte[32];
            final byte[] roundBlock = new byte[32];
            int remaining = 48;
            // Output is spread over stride blocks: stride = ceil(48 / 32) = 2, and amount =
            // ceil(48 / 2) = 24 bytes are taken from each 32-byte block.
            final int stride = (remaining + 32 - 1) / 32;
            int amount = (remaining + stride - 1) / stride;
            final int outputLength = remaining;
            final DigestBase digest = DigestFactory.digestFor("sha512");
            digest.reset();
            final byte[] passwordBytes = CommonUtils.textOf(password);
            digest.transform(passwordBytes, 0, passwordBytes.length);
            final byte[] passwordHash = DigestFactory.finishDigest(digest);
            // Salt followed by a 4-byte big-endian block counter; counter 1 appends the bytes 00
            // 00 00 01.
            final byte[] countSalt = new byte[salt.length + 4];
            NetworkUtils.copyBytes(salt, 0, countSalt, 0, salt.length);
            int count = 1;
            while (remaining > 0) {
                countSalt[salt.length] = (byte)((count & 0xFF000000) / 16777216);
                countSalt[salt.length + 1] = (byte)((count & 0xFF0000) / 65536);
                countSalt[salt.length + 2] = (byte)((count & 0xFF00) / 256);
                countSalt[salt.length + 3] = (byte)(count & 0xFF);
                digest.reset();
                digest.transform(countSalt, 0, countSalt.length);
                // Each block starts from the hash of salt plus counter combined with the password
                // hash by XorUtil.hash; the loop below re-hashes that value rounds minus 1 times,
                // XOR-folding every result into block, so with rounds 1 the loop body never runs.
                XorUtil.hash(passwordHash, DigestFactory.finishDigest(digest), block);
                System.arraycopy(block, 0, roundBlock, 0, roundBlock.length);
                for (int i = 1; i < rounds; ++i) {
                    digest.reset();
                    digest.transform(roundBlock, 0, roundBlock.length);
                    XorUtil.hash(passwordHash, DigestFactory.finishDigest(digest), roundBlock);
                    for (int j = 0; j < 32; ++j) {
                        block[j] ^= roundBlock[j];
                    }
                }
                // Interleaves output: byte k of a block goes to k * stride + count - 1. Trace:
                // count 1 fills positions 0, 2, ..., 46 and leaves remaining 24; count 2 fills 1,
                // 3, ..., 47 and remaining reaches 0, so only the first 24 bytes of each block are
                // used.
                int copied = amount;
                amount = amount > remaining ? remaining : amount;
                for (int k = 0; k < amount; ++k) {
                    final int destination = k * stride + (count - 1);
                    if (destination >= outputLength) {
                        copied = k;
                        break;
                    }
                    output[destination] = block[k];
                }
                remaining -= copied;
                ++count;
            }
            // The first 32 interleaved bytes become the cipher key and bytes 32 to 47 the IV,
            // which fits the 32-byte key and 16-byte IV arrays both callers pass.
            System.arraycopy(output, 0, key, 0, key.length);
            System.arraycopy(output, 32, iv, 0, iv.length);
        }
    }

    /**
     * Parses openssh-key-v1 data: header, KDF options, the public key blob, which is skipped, then
     * the private section, decrypted with AES when the KDF is bcrypt. The private section yields
     * an RSA, DSA, EC or Ed25519 key; an unrecognised algorithm returns null, which parseKeyBytes
     * reports as an unknown format. Failures other than DriverException are rewrapped with code
     * 271.
     */
    private static CryptoKey parseOpenSshKey(final byte[] data, final String password, final String alias) {
        CryptoKey cryptoKey = null;
        try {
            byte[] salt = new byte[0];
            final byte[] cipherKey = new byte[32];
            final byte[] iv = new byte[16];
            int rounds = 0;
            final DataReader reader = new DataReader(data);
            // The magic is read as a NUL-terminated string rather than a length-prefixed one, and
            // compared ignoring case.
            if (!reader.readCString().equalsIgnoreCase("openssh-key-v1")) {
                throw new DriverException("Error decoding MAGIC.");
            }
            // The cipher name picks the AES mode below (CTR for "-ctr", else CBC) whenever the KDF
            // is bcrypt.
            final String cipherName = reader.readString();
            final String kdfName = reader.readString();
            // With kdf none the KDF options are an empty string; with bcrypt they are a length
            // word, the length-prefixed salt and the round count.
            if (kdfName.equalsIgnoreCase("none")) {
                reader.readString();
            }
            else {
                reader.readInt();
                salt = reader.readLengthPrefixedBytes();
                rounds = reader.readInt();
            }
            // Number of keys and length of the public key blob; neither is checked, and only the
            // first key is read.
            reader.readInt();
            reader.readInt();
            // Runs for every KDF; for none it leaves cipherKey and iv at zero, and they go unused.
            deriveBcryptKey(password, kdfName, salt, rounds, cipherKey, iv);
            // The public blob's fields are read and dropped per algorithm only to move the reader
            // to the private section; the key itself is rebuilt from the private section.
            final String publicAlgorithm = reader.readString();
            if (publicAlgorithm.equalsIgnoreCase("ssh-rsa")) {
                reader.readLengthPrefixedBytes();
                reader.readLengthPrefixedBytes();
            }
            else if (publicAlgorithm.equalsIgnoreCase("ssh-dss")) {
                reader.readLengthPrefixedBytes();
                reader.readLengthPrefixedBytes();
                reader.readLengthPrefixedBytes();
                reader.readLengthPrefixedBytes();
            }
            else if (publicAlgorithm.equalsIgnoreCase("ecdsa-sha2-nistp256") || publicAlgorithm.equalsIgnoreCase("ecdsa-sha2-nistp384") || publicAlgorithm.equalsIgnoreCase("ecdsa-sha2-nistp521")) {
                reader.readString();
                reader.readLengthPrefixedBytes();
            }
            else if (publicAlgorithm.equalsIgnoreCase("ssh-ed25519")) {
                reader.readLengthPrefixedBytes();
            }
            // Length in bytes of the private section, encrypted or not.
            final int privateLength = reader.readInt();
            if (CommonUtils.sameText(kdfName, "bcrypt")) {
                final AbstractCipherSpec cipherSpec;
                try {
                    cipherSpec = DigestFactory.cipherFor("aes");
                }
                catch (Exception ex) {
                    throw new DriverException(271, DriverException.messageOf(ex));
                }
                DigestFactory.configureMode(cipherSpec, 1);
                DigestFactory.configurePadding(cipherSpec, 1);
                final byte[] decrypted;
                if (cipherName.toLowerCase().endsWith("-ctr")) {
                    // CTR: the ECB (mode 2) encryption of the counter blocks, starting at the IV,
                    // is the keystream.
                    final byte[] counters = new byte[privateLength];
                    // One 16-byte counter block per step, each a copy of iv before iv is
                    // incremented as a 128-bit big-endian number: the empty inner loop adds 1 to
                    // the last byte and carries left while a byte wraps to 0, so ...00 FF becomes
                    // ...01 00. privateLength has to be a multiple of 16 for the copy to stay in
                    // bounds; otherwise arraycopy throws and the generic handler reports it.
                    for (int off = 0; off < privateLength; off += 16) {
                        System.arraycopy(iv, 0, counters, off, 16);
                        for (int i = 15; i >= 0 && ++iv[i] == 0; i--) {
                        }
                    }
                    DigestFactory.configureMode(cipherSpec, 2);
                    decrypted = cipherSpec.buildEncryptor(cipherKey, iv).transform(counters, 0, privateLength);
                    // XORing the keystream with the ciphertext recovers the plaintext.
                    final byte[] encrypted = reader.readBytes(privateLength);
                    for (int i = 0; i < privateLength; i++) {
                        decrypted[i] ^= encrypted[i];
                    }
                }
                else {
                    decrypted = cipherSpec.buildDecryptor(cipherKey, iv).transform(reader.readBytes(privateLength), 0, privateLength);
                }
                // The reader is refilled with the plaintext so the reads below continue inside the
                // private section; with kdf none no refill is needed, as the unencrypted section
                // follows in place.
                reader.reset();
                reader.loadData(decrypted, 0, decrypted.length);
            }
            // The two 32-bit check words that open the private section are consumed here and not
            // compared.
            reader.readInt();
            reader.readInt();
            final String privateAlgorithm = reader.readString();
            // Field order n, e, d, iqmp, p, q follows the OpenSSH layout and matches what
            // encodeOpenSshFull writes.
            if (privateAlgorithm.equalsIgnoreCase("ssh-rsa")) {
                final AttributeBag rsaParams = new AttributeBag();
                rsaParams.modulus = reader.readLengthPrefixedBytes();
                rsaParams.publicExponent = reader.readLengthPrefixedBytes();
                rsaParams.privateExponent = reader.readLengthPrefixedBytes();
                rsaParams.crtCoefficient = reader.readLengthPrefixedBytes();
                rsaParams.primeP = reader.readLengthPrefixedBytes();
                rsaParams.primeQ = reader.readLengthPrefixedBytes();
                cryptoKey = new PrivateKeyDecoder(rsaParams, alias);
            }
            else if (privateAlgorithm.equalsIgnoreCase("ssh-dss")) {
                final DsaKeyData2 dsaParams = new DsaKeyData2();
                dsaParams.p = reader.readLengthPrefixedBytes();
                dsaParams.q = reader.readLengthPrefixedBytes();
                dsaParams.g = reader.readLengthPrefixedBytes();
                dsaParams.y = reader.readLengthPrefixedBytes();
                dsaParams.x = reader.readLengthPrefixedBytes();
                cryptoKey = new DsaKeyHolder(dsaParams, alias);
            }
            else if (privateAlgorithm.equalsIgnoreCase("ecdsa-sha2-nistp256") || privateAlgorithm.equalsIgnoreCase("ecdsa-sha2-nistp384") || privateAlgorithm.equalsIgnoreCase("ecdsa-sha2-nistp521")) {
                // The curve name string is mapped to an OID used to decode the public point; the
                // private scalar is read as an unsigned big-endian integer.
                final String curveOid = EcKeyData2.oidForCurveName(reader.readString());
                final ECPoint point = EcKeyData2.decodePoint(reader.readLengthPrefixedBytes(), curveOid);
                final BigInteger privateValue = new BigInteger(1, reader.readLengthPrefixedBytes());
                cryptoKey = new EcKeyParameters(curveOid, point, privateValue, alias);
            }
            else if (privateAlgorithm.equalsIgnoreCase("ssh-ed25519")) {
                // The private field holds the 32-byte seed followed by the public key; only the
                // seed is kept, and the comment string is passed to the key.
                final byte[] publicBytes = reader.readLengthPrefixedBytes();
                final byte[] privateBytes = reader.readLengthPrefixedBytes();
                final String comment = reader.readString();
                final byte[] seed = new byte[32];
                System.arraycopy(privateBytes, 0, seed, 0, 32);
                cryptoKey = new EdDsaKey2(3, publicBytes, seed, comment, alias);
            }
            return cryptoKey;
        }
        catch (DriverException ex) {
            throw ex;
        }
        catch (CryptoException3 ex) {
            throw new DriverException(271, "Failed to decode OpenSSH private key: " + DriverException.messageOf(ex));
        }
        catch (Exception ex) {
            throw new DriverException(271, "Failed to decode OpenSSH private key: " + DriverException.messageOf(ex));
        }
    }

    /**
     * Default encoding: AES-256-CBC with 16 KDF rounds, unless the password is empty.
     */
    private static byte[] encodeOpenSsh(final CryptoKey cryptoKey, final String password, final String comment) {
        return encodeOpenSshFull(cryptoKey, password, comment, "aes256-cbc", 16);
    }

    /**
     * Builds openssh-key-v1 bytes in the order parseOpenSshKey reads them. An empty password
     * writes cipher and KDF none and leaves the private section in clear; otherwise only
     * aes256-cbc is allowed, an empty cipher name defaulting to it and any other name failing with
     * code 283. Non-positive rounds become 16.
     */
    private static byte[] encodeOpenSshFull(final CryptoKey cryptoKey, final String password, final String comment, String cipherName, int rounds) {
        String kdfName = "bcrypt";
        if (rounds <= 0) {
            rounds = 16;
        }
        if (CommonUtils.isEmpty(password)) {
            cipherName = "none";
            kdfName = "none";
        }
        else if (CommonUtils.isEmpty(cipherName)) {
            cipherName = "aes256-cbc";
        }
        else if (!CommonUtils.sameText(cipherName, "aes256-cbc")) {
            throw new DriverException(283, "Cannot encode certificate: unsupported encryption algorithm " + cipherName);
        }
        final byte[] cipherKey = new byte[32];
        final byte[] iv = new byte[16];
        final int blockSize = 16;
        // DataReader serves as a writer here; toBytes yields the accumulated buffer.
        final DataReader writer = new DataReader();
        writer.writeCString("openssh-key-v1");
        writer.writeString(cipherName);
        writer.writeString(kdfName);
        try {
            // A fresh random 16-byte salt is drawn on each call, so two encodings of one key
            // differ. The KDF options are built in their own buffer and written as one
            // length-prefixed string, which parseOpenSshKey reads back as length, salt, rounds.
            if (CommonUtils.sameText(kdfName, "bcrypt")) {
                final byte[] salt = new byte[16];
                DigestFactory.fillRandom(salt);
                deriveBcryptKey(password, kdfName, salt, rounds, cipherKey, iv);
                final DataReader kdfOptions = new DataReader();
                kdfOptions.writeBytes(salt);
                kdfOptions.writeInt(rounds);
                writer.writeBytes(kdfOptions.toBytes());
            }
            else if (CommonUtils.sameText(kdfName, "none")) {
                writer.writeString("");
            }
            // Key count; one key per file here.
            writer.writeInt(1);
            // The same random word written twice lets a reader check, after decryption, that the
            // password was right.
            final int checkValue = new Random().nextInt();
            final DataReader privateSection = new DataReader();
            privateSection.writeInt(checkValue);
            privateSection.writeInt(checkValue);
            final DataReader publicBlob = new DataReader();
            // Each branch writes the public blob and the private section side by side;
            // BigInteger.toByteArray gives signed big-endian bytes, so a value with its top bit
            // set gains a leading zero byte, as SSH mpint encoding expects.
            final int keyType = cryptoKey.getType();
            if (keyType == 1) {
                final RsaKeyData rsaKey = (RsaKeyData) cryptoKey;
                publicBlob.writeString("ssh-rsa");
                privateSection.writeString("ssh-rsa");
                // The public blob puts e before n, while the private section puts n first.
                publicBlob.writeBytes(rsaKey.publicExponent.toByteArray());
                publicBlob.writeBytes(rsaKey.modulus.toByteArray());
                privateSection.writeBytes(rsaKey.modulus.toByteArray());
                privateSection.writeBytes(rsaKey.publicExponent.toByteArray());
                privateSection.writeBytes(rsaKey.privateExponent.toByteArray());
                privateSection.writeBytes(rsaKey.crtCoefficient.toByteArray());
                privateSection.writeBytes(rsaKey.primeP.toByteArray());
                privateSection.writeBytes(rsaKey.primeQ.toByteArray());
            }
            else if (keyType == 2) {
                publicBlob.writeString("ssh-dss");
                privateSection.writeString("ssh-dss");
                final DsaKeyPair dsaKey = (DsaKeyPair) cryptoKey;
                publicBlob.writeBytes(dsaKey.p.toByteArray());
                publicBlob.writeBytes(dsaKey.q.toByteArray());
                publicBlob.writeBytes(dsaKey.g.toByteArray());
                publicBlob.writeBytes(dsaKey.y.toByteArray());
                privateSection.writeBytes(dsaKey.p.toByteArray());
                privateSection.writeBytes(dsaKey.q.toByteArray());
                privateSection.writeBytes(dsaKey.g.toByteArray());
                privateSection.writeBytes(dsaKey.y.toByteArray());
                privateSection.writeBytes(dsaKey.x.toByteArray());
            }
            else if (keyType == 3) {
                final EcKeyData2 ecKey = (EcKeyData2) cryptoKey;
                // curveIdOf indices 0, 1 and 2 map to nistp256, nistp384 and nistp521; any other
                // curve is refused with code 283.
                final int curveIndex = EcKeyData2.curveIdOf(ecKey.curveParams);
                String curveName;
                if (curveIndex == 0) {
                    publicBlob.writeString("ecdsa-sha2-nistp256");
                    curveName = "nistp256";
                }
                else if (curveIndex == 1) {
                    publicBlob.writeString("ecdsa-sha2-nistp384");
                    curveName = "nistp384";
                }
                else {
                    if (curveIndex != 2) {
                        throw new DriverException(283, "Unsupported curve.");
                    }
                    publicBlob.writeString("ecdsa-sha2-nistp521");
                    curveName = "nistp521";
                }
                final byte[] encodedPoint = EcKeyData2.encodeCoordinates(ecKey.publicPoint.getAffineX().toByteArray(), ecKey.publicPoint.getAffineY().toByteArray(), curveIndex);
                publicBlob.writeString(curveName);
                publicBlob.writeBytes(encodedPoint);
                privateSection.writeString("ecdsa-sha2-" + curveName);
                privateSection.writeString(curveName);
                privateSection.writeBytes(encodedPoint);
                privateSection.writeBytes(ecKey.privateValue.toByteArray());
            }
            else {
                if (keyType != 4) {
                    throw new DriverException("Unsupported key algorithm.");
                }
                final EdDsaKey2 edKey = (EdDsaKey2) cryptoKey;
                publicBlob.writeString("ssh-ed25519");
                publicBlob.writeBytes(edKey.getPublicKey().getEncoded());
                privateSection.writeRaw(edKey.getPrivateKey().getEncoded());
            }
            // The public blob is written once, as a length-prefixed string ahead of the private
            // section.
            writer.writeBytes(publicBlob.toBytes());
            privateSection.writeString(comment);
            // Pads to a multiple of 16 with the bytes 1, 2, 3, ...; a full block is added when
            // already aligned. Example: 37 bytes gives 16 - 5 = 11 padding bytes and 48 in all,
            // while 48 bytes gains 16 more.
            final int paddingLength = blockSize - privateSection.length() % blockSize;
            final byte[] padding = new byte[paddingLength];
            for (int i = 0; i < paddingLength; i++) {
                padding[i] = (byte) (i + 1);
            }
            privateSection.writeRaw(padding);
            byte[] privateBytes = privateSection.toBytes();
            // Encrypted only when a password was given; key and IV come from deriveBcryptKey
            // above.
            if (CommonUtils.sameText(cipherName, "aes256-cbc")) {
                final AbstractCipherSpec cipherSpec = DigestFactory.cipherFor("aes");
                DigestFactory.configureMode(cipherSpec, 1);
                DigestFactory.configurePadding(cipherSpec, 1);
                final Transformer encryptor = cipherSpec.buildEncryptor(cipherKey, iv);
                try {
                    privateBytes = encryptor.transform(privateBytes, 0, privateBytes.length);
                }
                catch (Exception ex) {
                    throw new DriverException(283, DriverException.messageOf(ex));
                }
            }
            writer.writeBytes(privateBytes);
        }
        catch (CryptoException3 ex) {
            throw new DriverException(271, "Failed to encode OpenSSH private key: " + DriverException.messageOf(ex));
        }
        return writer.toBytes();
    }

    /**
     * Reads a PKCS#8 key, decrypting first when encrypted is set. The encrypted form must use
     * PBES2 with PBKDF2 and DES-EDE3-CBC; salt, iteration count and IV come from its parameters,
     * and HMAC-SHA1 is passed as the PRF. The plain PrivateKeyInfo is then routed by its algorithm
     * OID to the RSA, DSA or EC decoder, each receiving the whole structure.
     */
    private static CryptoKey parsePkcs8(byte[] data, final boolean decodeFirst, final boolean encrypted, final String password, final String alias) {
        try {
            if (decodeFirst) {
                data = CertUtil.ensurePrefixByte(data);
            }
            if (encrypted) {
                final BerCodec encryptedInfo = new BerCodec(data);
                // Walks the nested parameters by position: element 1 holds the ciphertext, and
                // element 0 holds the scheme OID with the KDF and cipher parameters beneath it.
                final byte[] encryptedData = encryptedInfo.readSubAt(0).readBytesAt(1);
                final String schemeOid = encryptedInfo.readSubAt(0).readSubAt(0).readOidString();
                final String kdfOid = encryptedInfo.readSubAt(0).readSubAt(0).readSubAt(1).readSubAt(0).readOidString();
                final BerCodec kdfParams = encryptedInfo.readSubAt(0).readSubAt(0).readSubAt(1).readSubAt(0).readSubAt(1);
                final byte[] salt = kdfParams.readBytes();
                final int iterations = kdfParams.readInt();
                final BerCodec cipherParams = encryptedInfo.readSubAt(0).readSubAt(0).readSubAt(1).readSubAt(1);
                final String cipherOid = cipherParams.readOidString();
                final byte[] iv = cipherParams.readBytes();
                if (!kdfOid.equals("1.2.840.113549.1.5.12") || !schemeOid.equals("1.2.840.113549.1.5.13")) {
                    throw new DriverException(271, "Failed to decode PKCS8 private key: we only support pkcs5PBKDF2 & pkcs5PBES2.");
                }
                if (!cipherOid.equals("1.2.840.113549.3.7")) {
                    throw new DriverException(271, "Failed to decode PKCS8 private key: we only support DES-EDE3-CBC encryption schema.");
                }
                data = CertUtil.decryptPem(encryptedData, password, "DES-EDE3-CBC", salt, false, "hmacsha1", iterations, iv);
            }
            // Position 1 holds the algorithm identifier, position 0 being the version in
            // PrivateKeyInfo.
            final BerCodec keyInfo = new BerCodec(data);
            keyInfo.trimToContent();
            final String algorithmOid = keyInfo.readSubAt(1).readOidString();
            CryptoKey cryptoKey;
            // These are the standard rsaEncryption, DSA and id-ecPublicKey OIDs; any other is
            // refused with code 271.
            if (algorithmOid.equals("1.2.840.113549.1.1.1")) {
                cryptoKey = new RsaPrivateKeyDecoder(data, alias);
            }
            else if (algorithmOid.equals("1.2.840.10040.4.1")) {
                cryptoKey = new DsaKeyDecoder4(data, alias);
            }
            else {
                if (!algorithmOid.equals("1.2.840.10045.2.1")) {
                    throw new DriverException(271, "Cannot open certificate store: unknown algorithm OID: " + algorithmOid);
                }
                cryptoKey = new EncryptedKeyLoader(data, alias);
            }
            return cryptoKey;
        }
        catch (DriverException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new DriverException(271, "Failed to decode PKCS8 private key: " + DriverException.messageOf(ex));
        }
    }

    /**
     * Decodes a SubjectPublicKeyInfo, whose first element is the algorithm identifier; its OID
     * selects the RSA, DSA or EC decoder for the whole structure, and other failures become code
     * 271.
     */
    private static CryptoKey parsePublicKey(final byte[] data, final String alias) {
        try {
            final BerCodec keyInfo = new BerCodec(data);
            keyInfo.trimToContent();
            final String algorithmOid = keyInfo.readSubAt(0).readOidString();
            if (algorithmOid.equals("1.2.840.113549.1.1.1")) {
                return new RsaKeyDecoder3(data, alias);
            }
            if (algorithmOid.equals("1.2.840.10040.4.1")) {
                return new DsaKeyDecoder3(data, alias);
            }
            if (algorithmOid.equals("1.2.840.10045.2.1")) {
                return new EcPublicKeyDecoder(data, alias);
            }
            throw new DriverException(271, "Cannot open certificate store: unknown algorithm OID: " + algorithmOid);
        }
        catch (DriverException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new DriverException(271, "Failed to decode public key: " + DriverException.messageOf(ex));
        }
    }

    /**
     * Empty issuer and serial make findCertificateBy apply its subject rules.
     */
    public SessionConfig2 findCertificate(final String subject, final byte[] certBytes) {
        return this.findCertificateBy("", "", subject, certBytes);
    }

    /**
     * Picks an entry, then describes it. With issuer and serial both set, the last entry whose
     * formatted issuer matches exactly and whose serial matches ignoring case wins. Otherwise "*"
     * takes the first entry, an exact or normalised subject match stops the search, a
     * case-insensitive substring match counts only while nothing was found, and a certBytes match
     * overrides any earlier choice.
     */
    protected SessionConfig2 findCertificateBy(final String issuer, final String serial, final String subject, final byte[] certBytes) {
        AttributeEntry found = null;
        for (int i = 0; i < this.certificates.size(); ++i) {
            final AttributeEntry entry = (AttributeEntry) this.certificates.get(i);
            if (issuer.length() > 0 && serial.length() > 0) {
                final String entryIssuer = this.getIssuer(entry.cert);
                final String serialHex = this.getSerialHex(entry.cert);
                if (entryIssuer.equals(issuer) && serialHex.toUpperCase().equals(serial.toUpperCase())) {
                    found = entry;
                }
            }
            else {
                final String entrySubject = getSubject(entry.cert);
                if (subject.equals("*")) {
                    found = entry;
                    break;
                }
                if (CommonUtils.sameText(entrySubject, subject) || CommonUtils.sameText(CertUtil.normalizeDn(entrySubject), CertUtil.normalizeDn(subject))) {
                    found = entry;
                    break;
                }
                if (found == null && (entrySubject.toLowerCase().indexOf(subject.toLowerCase()) > -1 || CertUtil.normalizeDn(entrySubject).toLowerCase().indexOf(CertUtil.normalizeDn(subject.toLowerCase())) > -1)) {
                    found = entry;
                }
                // Checked for every entry reached, so a later byte match replaces a substring
                // match; entries after a break are not examined.
                if (CommonUtils.bytesEqual(certBytes, getCertBytes(entry.cert))) {
                    found = entry;
                }
            }
        }
        final SessionConfig2 keyCertificate = new SessionConfig2();
        // A loaded public key takes precedence over every certificate: only encoding, algorithm,
        // fingerprints and key size are filled in.
        if (this.publicKeyData != null && this.publicKeyData.length > 0) {
            keyCertificate.setEncoded(this.publicKeyData);
            if (this.key.getType() == 1) {
                keyCertificate.setKeyAlgorithm("RSA");
            }
            else if (this.key.getType() == 2) {
                keyCertificate.setKeyAlgorithm("DSA");
            }
            else if (this.key.getType() == 3) {
                keyCertificate.setKeyAlgorithm("ECC");
            }
            else if (this.key.getType() == 4) {
                keyCertificate.setKeyAlgorithm("EdDSA");
            }
            byte[] keyBytes = CertificateStore.EMPTY_BYTES;
            // Fingerprints cover the decoded key, not the armoured text: PEM data is unwrapped
            // first, other data goes through ensurePrefixByte.
            keyBytes = (CertUtil.PEM_PATTERN.match(CommonUtils.bytesToText(this.publicKeyData)).isFound() ? CertUtil.unwrapPem(this.publicKeyData) : CertUtil.ensurePrefixByte(this.publicKeyData));
            keyCertificate.setMd5Fingerprint(CertUtil.digestToHex("MD5", keyBytes));
            keyCertificate.setSha1Fingerprint(CertUtil.digestToHex("SHA1", keyBytes));
            keyCertificate.setSha256Fingerprint(CertUtil.digestToHex("SHA256", keyBytes));
            if (this.key != null) {
                keyCertificate.setKeySize(this.key.getKeySize());
            }
        }
        else if (found != null) {
            this.certName = getSubject(found.cert);
            final byte[] foundBytes = getCertBytes(found.cert);
            keyCertificate.setEncoded(foundBytes);
            keyCertificate.setNotBefore(getNotBefore(found.cert));
            keyCertificate.setNotAfter(getNotAfter(found.cert));
            keyCertificate.setExtensions(getExtensions(found.cert));
            keyCertificate.setIssuer(getIssuer(found.cert));
            keyCertificate.setSubject(found.name);
            keyCertificate.setKeyAlgorithm(getSignatureAlgorithm(found.cert));
            keyCertificate.setKeySize(getKeySize(found.cert));
            keyCertificate.setSerialNumber(this.getSerialHex(found.cert));
            keyCertificate.setSignatureAlgorithm(getSignatureAlg(found.cert));
            keyCertificate.setCertName(this.certName);
            keyCertificate.setMd5Fingerprint(CertUtil.digestToHex("MD5", foundBytes));
            keyCertificate.setSha1Fingerprint(CertUtil.digestToHex("SHA1", foundBytes));
            keyCertificate.setSha256Fingerprint(CertUtil.digestToHex("SHA256", foundBytes));
            keyCertificate.setVersion(getVersion(found.cert));
            keyCertificate.setLabel(found.label);
            keyCertificate.setGenerated(found.generated);
        }
        else if (this.key == null) {
            throw new DriverException(272, "Cannot find specified certificate.");
        }
        // Kept so getX509Certificate can later return the same certificate.
        this.certData = keyCertificate.getDer();
        return keyCertificate;
    }

    public void setKeyAlias(final String alias) {
        throw new DriverException(702, "Not implemented.");
    }

    protected byte[] getCertBytes(final CertificateEntry messageAdapter) {
        return CommonUtils.copyBytes(messageAdapter.getEncoded());
    }

    /**
     * The ASN.1 tag is passed along so parseAsn1Date can tell the time encoding; the result is
     * formatted as dd-MMM-yyyy HH:mm:ss.
     */
    protected String getNotBefore(final CertificateEntry messageAdapter) {
        return DateTime.formatDate(CertUtil.parseAsn1Date(messageAdapter.certificate.tbsCertificate.validity.notBefore.tagByte, messageAdapter.certificate.tbsCertificate.validity.notBefore.value), "dd-MMM-yyyy HH:mm:ss");
    }

    protected String getNotAfter(final CertificateEntry messageAdapter) {
        return DateTime.formatDate(CertUtil.parseAsn1Date(messageAdapter.certificate.tbsCertificate.validity.notAfter.tagByte, messageAdapter.certificate.tbsCertificate.validity.notAfter.value), "dd-MMM-yyyy HH:mm:ss");
    }

    /**
     * Returns an empty Vector, not null, when the certificate has no extensions field.
     */
    protected Vector getExtensions(final CertificateEntry messageAdapter) {
        if (messageAdapter.certificate.tbsCertificate.extensions.present) {
            final ExtensionListType extensionList = new ExtensionListType();
            extensionList.load(messageAdapter.certificate.tbsCertificate.extensions.content);
            return CertUtil.toExtensionVector(extensionList);
        }
        return new Vector();
    }

    protected String getIssuer(final CertificateEntry messageAdapter) {
        return CertUtil.formatDn(messageAdapter.certificate.tbsCertificate.issuer);
    }

    protected static String getKeyFormat(final CertificateEntry messageAdapter) {
        return CertUtil.keyToPemText(messageAdapter.certificate.tbsCertificate.subjectPublicKeyInfo);
    }

    /**
     * Derives its value from the subject public key info rather than from the signature field;
     * getSignatureAlg reads the signature OID.
     */
    protected String getSignatureAlgorithm(final CertificateEntry messageAdapter) {
        return CertUtil.keyTypeOf(messageAdapter.certificate.tbsCertificate.subjectPublicKeyInfo);
    }

    protected int getKeySize(final CertificateEntry messageAdapter) {
        return CertUtil.keySizeOf(messageAdapter.certificate.tbsCertificate.subjectPublicKeyInfo);
    }

    /**
     * Pads with leading zeros to two hex digits per content byte, which keeps a leading zero byte
     * visible. Example: content 00 0A gives BigInteger 10, hex "A", padded to "000A".
     */
    protected String getSerialHex(final CertificateEntry messageAdapter) {
        final byte[] value = messageAdapter.certificate.tbsCertificate.serialNumber.content;
        String s = new BigInteger(1, value).toString(16).toUpperCase();
        for (int i = s.length(); i < value.length * 2; ++i) {
            s = "0" + s;
        }
        return s;
    }

    protected String getSignatureAlg(final CertificateEntry messageAdapter) {
        return CertUtil.getSignatureName(messageAdapter.certificate.signatureAlgorithm.algorithmOid.oid);
    }

    protected static String getSubject(final CertificateEntry messageAdapter) {
        return CertUtil.formatDn(messageAdapter.certificate.tbsCertificate.subject);
    }

    /**
     * The stored integer is zero-based as in X.509: 0, 1 and 2 become V1, V2 and V3, and any other
     * value gives an empty string.
     */
    protected String getVersion(final CertificateEntry messageAdapter) {
        final int version = ((AsnIntegerValue)messageAdapter.certificate.tbsCertificate.version.next).value;
        switch (version) {
            case 0: {
                return "V1";
            }
            case 1: {
                return "V2";
            }
            case 2: {
                return "V3";
            }
            default: {
                return "";
            }
        }
    }

    /**
     * Ignores alias and password and returns the loaded key's private half, which is null for a
     * public-only key.
     */
    public PrivateKey getPrivateKey(final String alias, final String password) {
        if (this.key != null) {
            return this.key.getPrivateKey();
        }
        return null;
    }

    /**
     * A loaded key wins outright. Otherwise entries are chosen case-sensitively, unlike
     * findCertificateBy: "*" selects every entry in turn so the last wins, an exact subject match
     * replaces earlier choices, a substring match counts only while nothing is found, and a
     * certBytes match overrides. No match returns null.
     */
    public PublicKey getPublicKey(final String subject, final byte[] certBytes) {
        if (this.key != null) {
            return this.key.getPublicKey();
        }
        AttributeEntry found = null;
        for (int i = 0; i < this.certificates.size(); ++i) {
            final AttributeEntry entry = (AttributeEntry)this.certificates.get(i);
            if (subject.equals("*")) {
                found = entry;
            }
            else if (getSubject(entry.cert).equals(subject)) {
                found = entry;
            }
            else if (found == null && getSubject(entry.cert).indexOf(subject) > -1) {
                found = entry;
            }
            if (CommonUtils.bytesEqual(certBytes, getCertBytes(entry.cert))) {
                found = entry;
            }
        }
        return this.toPublicKey(found != null ? found.cert : null);
    }

    protected PublicKey toPublicKey(final CertificateEntry messageAdapter) {
        if (messageAdapter == null) {
            return null;
        }
        return CertUtil.toJavaPublicKey(messageAdapter.certificate.tbsCertificate.subjectPublicKeyInfo);
    }

    /**
     * Selects an entry by the same rules as getPublicKey but prefers it over the loaded key, which
     * is used only when no certificate matched. The DER public key is wrapped in PEM under an RSA,
     * DSA or EC label, or in an SSH2 block for EdDSA; any other algorithm name gives the unwrapped
     * bytes as text, and finding nothing gives the text of empty bytes.
     */
    public String getPublicKeyText(final String subject, final byte[] certBytes) {
        AttributeEntry found = null;
        for (int i = 0; i < this.certificates.size(); ++i) {
            final AttributeEntry entry = (AttributeEntry)this.certificates.get(i);
            if (subject.equals("*")) {
                found = entry;
            }
            else if (getSubject(entry.cert).equals(subject)) {
                found = entry;
            }
            else if (found == null && getSubject(entry.cert).indexOf(subject) > -1) {
                found = entry;
            }
            if (CommonUtils.bytesEqual(certBytes, getCertBytes(entry.cert))) {
                found = entry;
            }
        }
        byte[] encoded = CertificateStore.EMPTY_BYTES;
        PublicKey publicKey = null;
        String signatureAlgorithm = "";
        if (found != null && found.cert != null) {
            publicKey = this.toPublicKey(found.cert);
            signatureAlgorithm = this.getSignatureAlgorithm(found.cert);
        }
        else if (this.key != null) {
            publicKey = this.key.getPublicKey();
            if (this.key.getType() == 1) {
                signatureAlgorithm = "RSA";
            }
            else if (this.key.getType() == 2) {
                signatureAlgorithm = "DSA";
            }
            else if (this.key.getType() == 3) {
                signatureAlgorithm = "ECC";
            }
            else if (this.key.getType() == 4) {
                signatureAlgorithm = "EdDSA";
            }
        }
        if (publicKey != null) {
            encoded = publicKey.getEncoded();
        }
        if (signatureAlgorithm.equals("RSA")) {
            encoded = CommonUtils.wrapPem(encoded, "RSA PUBLIC KEY");
        }
        else if (signatureAlgorithm.equals("DSA")) {
            encoded = CommonUtils.wrapPem(encoded, "DSA PUBLIC KEY");
        }
        else if (signatureAlgorithm.equals("ECC")) {
            encoded = CommonUtils.wrapPem(encoded, "EC PUBLIC KEY");
        }
        else if (signatureAlgorithm.equals("EdDSA")) {
            encoded = CommonUtils.wrapSshBlock(encoded, "SSH2 PUBLIC KEY", 4, 72, "");
        }
        return CommonUtils.encodeText(encoded);
    }

    /**
     * Any exception thrown while encoding is swallowed and null returned instead.
     */
    public String getPrivateKeyText(final String alias, final String password) {
        try {
            if (this.key == null) {
                return null;
            }
            final PrivateKey privateKey = this.key.getPrivateKey();
            byte[] array = CertificateStore.EMPTY_BYTES;
            if (privateKey != null) {
                array = privateKey.getEncoded();
            }
            // RSA, DSA and EC keys are the private key's encoded form under a PEM label; type 4 is
            // re-encoded as an OpenSSH private key, encrypted under password when that is
            // non-empty, and needs both halves present. Other types return the unwrapped encoding
            // as text.
            switch (this.getKeyType()) {
                case 1: {
                    array = CommonUtils.wrapPem(array, "RSA PRIVATE KEY");
                    break;
                }
                case 2: {
                    array = CommonUtils.wrapPem(array, "DSA PRIVATE KEY");
                    break;
                }
                case 3: {
                    array = CommonUtils.wrapPem(array, "EC PRIVATE KEY");
                    break;
                }
                case 4: {
                    if (this.key.getPrivateKey() == null || this.key.getPublicKey() == null) {
                        return null;
                    }
                    array = CommonUtils.wrapPem(encodeOpenSsh(this.key, password, ((EdDsaPublicKey4)privateKey).getComment()), "OPENSSH PRIVATE KEY");
                    break;
                }
            }
            return CommonUtils.encodeText(array);
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Alias is ignored, since the store holds at most one key.
     */
    public boolean hasPrivateKey(final String alias) {
        try {
            return this.key != null && this.key.getPrivateKey() != null;
        }
        catch (Exception ex) {
            return false;
        }
    }

    public String getKeyContainer(final String alias) {
        return "";
    }

    /**
     * 0 for an empty store, -1 when only certificates are loaded, otherwise the key's type code,
     * which this class maps as 1 RSA, 2 DSA, 3 EC, 4 EdDSA.
     */
    public int getKeyType() {
        if (this.key == null) {
            if (this.certificates.size() > 0) {
                return -1;
            }
            return 0;
        }
        else {
            return this.key.getType();
        }
    }

    /**
     * The leaf is the last entry whose name equals alias, or the first entry when none does;
     * buildChain then appends whatever issuers it can verify. An empty store gives an empty array.
     */
    public KeyCertificate[] getCertificateChain(final String alias) {
        final Vector vector = new Vector();
        CertificateEntry messageAdapter = null;
        for (int i = 0; i < this.certificates.size(); ++i) {
            final AttributeEntry entry = (AttributeEntry) this.certificates.get(i);
            if (entry.name.equals(alias)) {
                messageAdapter = entry.cert;
            }
        }
        if (messageAdapter == null && this.certificates.size() > 0) {
            messageAdapter = ((AttributeEntry) this.certificates.get(0)).cert;
        }
        if (messageAdapter != null) {
            vector.add(new KeyCertificate(CommonUtils.wrapPem(this.getCertBytes(messageAdapter), "CERTIFICATE")));
            this.buildChain(messageAdapter, vector);
        }
        return (KeyCertificate[]) vector.toArray(new KeyCertificate[0]);
    }

    /**
     * Recursively appends issuers: stops at a self-issued certificate, and otherwise tries each
     * entry whose subject equals the issuer DN, taking the first whose signature check passes and
     * recursing from it. Candidates that fail the check or throw CryptoException2 are skipped, so
     * an unverifiable issuer ends the chain.
     */
    private void buildChain(final CertificateEntry messageAdapter, final Vector vector) {
        final String subject = getSubject(messageAdapter);
        final String issuer = this.getIssuer(messageAdapter);
        if (subject.equals(issuer)) {
            return;
        }
        for (int i = 0; i < this.certificates.size(); ++i) {
            final AttributeEntry entry = (AttributeEntry) this.certificates.get(i);
            if (issuer.equals(getSubject(entry.cert))) {
                final KeyCertificate issuerCertificate = new KeyCertificate(CommonUtils.wrapPem(this.getCertBytes(entry.cert), "CERTIFICATE"));
                try {
                    if (CertUtil.verifyCertificate(messageAdapter.certificate, issuerCertificate)) {
                        vector.add(issuerCertificate);
                        this.buildChain(entry.cert, vector);
                        break;
                    }
                    continue;
                }
                catch (CryptoException2 ex) {}
            }
        }
    }

    /**
     * Reports each stored certificate in PEM form with its subject, issuer and serial, passing
     * false as the last argument for every entry.
     */
    public void listEntries(final CertStore certStore) throws Exception {
        for (int i = 0; i < this.certificates.size(); ++i) {
            final CertificateEntry cert = ((AttributeEntry) this.certificates.get(i)).cert;
            certStore.logEntry(CommonUtils.wrapPem(this.getCertBytes(cert), "CERTIFICATE"), getSubject(cert), this.getIssuer(cert), this.getSerialHex(cert), false);
        }
    }

    /**
     * Converts the PEM chain from getCertificateChain into platform Certificate objects, one per
     * link, in the same order.
     */
    public Certificate[] getJavaCertificates(final String alias) {
        final KeyCertificate[] certificateChain = this.getCertificateChain(alias);
        final Certificate[] array = new Certificate[certificateChain.length];
        for (int i = 0; i < certificateChain.length; ++i) {
            array[i] = CertUtil.decodeCertificate(certificateChain[i].getCertificateData());
        }
        return array;
    }

    public void setKeyEntry(final String alias, final Certificate certificate, final PrivateKey privateKey, final String password, final Certificate[] array) {
        throw new DriverException(702, "Functionality not available");
    }

    public void setKeyEntryFull(final String alias, final int i, final int j, final int k, final KeyCertificate encodedCertificate, final SessionConfig2 keyCertificate, final Vector vector, final String password, final int format, final String text) {
        throw new DriverException(702, "Functionality not available");
    }

    /**
     * Returns something only after findCertificateBy has set certData.
     */
    public X509Certificate getX509Certificate() {
        if (this.certData != null && this.certData.length > 0) {
            return CertUtil.decodeCertificate(this.certData);
        }
        return null;
    }

    public void setX509Certificate(final X509Certificate x509Certificate) {
        throw new DriverException(702, "Functionality not available");
    }

    // The members of StoreAccessor, under the names the store gives them above.
    public Certificate[] getChain(final String alias) { return this.getJavaCertificates(alias); }

    /**
     * Routes to setKeyEntryFull, which in this class throws code 702.
     */
    public void writeEntry(final String alias, final int kind, final int flags, final int length, final KeyCertificate certificate, final SessionConfig2 session, final Vector items, final String label, final int count, final String value) { this.setKeyEntryFull(alias, kind, flags, length, certificate, session, items, label, count, value); }

    public void saveStore(final CertStore store) throws Exception { this.listEntries(store); }

    /**
     * Routes to setKeyAlias, which in this class throws code 702.
     */
    public void removeEntry(final String alias) { this.setKeyAlias(alias); }

    public SessionConfig2 loadSession(final String alias, final byte[] data) { return this.findCertificate(alias, data); }

    public KeyCertificate[] listCertificates(final String alias) { return this.getCertificateChain(alias); }

    public X509Certificate getRootCertificate() { return this.getX509Certificate(); }

    /**
     * Returns the getKeyType code rather than an entry count: 0, -1 or the key type.
     */
    public int size() { return this.getKeyType(); }

    public String lookupValue(final String alias, final String password) { return this.getPrivateKeyText(alias, password); }

    public boolean containsAlias(final String alias) { return this.hasPrivateKey(alias); }

    public String getAliasPassword(final String alias) { return this.getKeyContainer(alias); }

    public String encodeKey(final String subject, final byte[] certBytes) { return this.getPublicKeyText(subject, certBytes); }

    /**
     * Loads into the existing store, so entries add to those already held.
     */
    public void writeBlock(final int format, final byte[] data, final String password) { this.load(format, data, password); }

    /**
     * Only clears pemText; keys and certificates remain.
     */
    public void close() { this.clearPem(); }

    public void setRootCertificate(final X509Certificate certificate) { this.setX509Certificate(certificate); }
}

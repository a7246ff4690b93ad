package GardeZa;

import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.Vector;

/*
Represents a password-protected PFX or P12 file.
*/
public class FileCertificateStore extends RealDbSingleResultSet {

	private String keyAlgorithmOid = "";
	private Vector privateKeys = new Vector();

	protected FileCertificateStore() {

	}

	/**
	 * When p is 2, sp holds a file name and the store is read from that file. Otherwise sp is the
	 * store itself. An empty or unreadable input returns early and leaves the store empty. Input
	 * that is not DER is first decoded with ByteUtil.decode(1, ...).
	 */
	@Override
	public void load(int p, byte[] sp, String n) {
		password = n;

		auxBytes = ByteUtil.copy(sp);
		formatCode = p;

		if (p == 2) {
			byte[] mine = CertUtil.readFileBytes(ByteUtil.toFileName(sp));
			if ((mine == null) || (mine.length == 0)) {
				return;
			}
			sp = mine;
		} else {
			if (sp.length == 0) {
				return;
			}
		}

		// Only DER is parsed below, so any other encoding has to be converted first.
		if (!ByteUtil.isDer(sp)) {
			sp = ByteUtil.decode(1, sp);
		}

		// Every parse or decrypt failure is reported as one message, because a wrong password
		// shows up as malformed data.
		try {
			certificateFromBytes(sp);
		} catch (ErrorUtil e) {
			throw new ErrorUtil(e, "Cannot open certificate store: Invalid format or the specified password is not correct.");
		}
	}

	/**
	 * Parses the outer ContentInfo; only octet-string content is read. Each inner ContentInfo is
	 * either plain SafeContents or encrypted data, which is decrypted before its bags are parsed.
	 */
	private void certificateFromBytes(byte[] p) throws ErrorUtil {
		SoapPacketFilter authSafe = new SoapPacketFilter();
		authSafe.decode(p);

		ContentInfoSet ds = new ContentInfoSet();
		if (authSafe.bodyFilter.content3.child instanceof TaggedElement) {
			ds.decode(((TaggedElement) authSafe.bodyFilter.content3.child).content);
		}

		for (int i = 0; i < ds.childCount(); i++) {
			ContentInfoParser2 contentInfo = (ContentInfoParser2) ds.getChild(i);
			if (contentInfo.content3.child instanceof TaggedElement) {
				parseSafeBags(((TaggedElement) contentInfo.content3.child).content);
			} else if (contentInfo.content3.child instanceof BlockWriter) {
				BlockWriter encryptedContentInfo = (BlockWriter) contentInfo.content3.child;
				String oid = encryptedContentInfo.trailer.secondElement.algorithm.oid;
				AbstractSequence2 param = encryptedContentInfo.trailer.secondElement.parameters;
				parseSafeBags(decryptSafeContents(encryptedContentInfo.trailer.thirdElement.content, oid, param));
			}
		}
	}

	private void parseSafeBags(byte[] safeContents) {
		SafeContentsWriter sc = new SafeContentsWriter();
		sc.decode(safeContents);

		for (int j = 0; j < sc.childCount(); j++) {

			CmsContentHandler safeBag = (CmsContentHandler) sc.getChild(j);
			if (safeBag.digest.child instanceof ObjectIdentifier4) {
				ObjectIdentifier4 entity = (ObjectIdentifier4) safeBag.digest.child;
				// PKCS#9 x509Certificate cert type; certificate bags of other types are skipped.
				if (entity.bagType.value.equals("1.2.840.113549.1.9.22.1")) {
					ExtendedCertificateChoice cert = new ExtendedCertificateChoice();
					cert.decode(((EmptyStage) entity.bagValue.value).content);

					CertificateEntry e = new CertificateEntry();
					// 9.21 is localKeyId and 9.20 is friendlyName. The localKeyId is what ties a
					// certificate to its private key bag.
					e.localKeyId = getAttributeValue(safeBag.encryption.value, "1.2.840.113549.1.9.21");
					e.friendlyName = getAttributeValue(safeBag.encryption.value, "1.2.840.113549.1.9.20");
					e.certificate = cert;

					certEntries.add(e);
				}
			} else if (safeBag.digest.child instanceof DerivedValue) {
				DerivedValue pki = (DerivedValue) safeBag.digest.child;

				// Key bags are kept still encrypted and are only decrypted when a key is asked
				// for.
				ConnectionInfo pkie = new ConnectionInfo();
				pkie.text = getAttributeValue(safeBag.encryption.value, "1.2.840.113549.1.9.21");
				pkie.path = getAttributeValue(safeBag.encryption.value, "1.2.840.113549.1.9.20");
				pkie.detail = pki;

				privateKeys.add(pkie);
			}
		}
	}

	/**
	 * Returns "" when the attribute is absent or has an unexpected tag. localKeyId must be an
	 * OCTET STRING (tag 4) and comes back as hex. friendlyName must be a BMPString (tag 30), read
	 * as UTF-16BE with trailing NUL characters removed, so "AB\0" becomes "AB".
	 */
	private String getAttributeValue(Vector attrs, String oid) {
		for (int j = 0; j < attrs.size(); j++) {
			DefaultHandler attr = (DefaultHandler) attrs.get(j);
			if (attr.attrType.oid.equals(oid)) {
				// Only the first value of a multi-valued attribute is used.
				AbstractSequence2 value = attr.attrValues.get(0);
				byte[] valueBytes = value.content;
				if (oid.equals("1.2.840.113549.1.9.21") && (value.expectedTag == 4)) {
					return "" + ByteUtil.toHexString(valueBytes, 0, valueBytes.length);
				}
				if (oid.equals("1.2.840.113549.1.9.20") && (value.expectedTag == 30)) {
					String friendlyName = ByteUtil.decodeString(valueBytes, "UTF-16BE");

					while ((friendlyName.length() > 0) && (friendlyName.charAt(friendlyName.length() - 1) == 0)) {
						friendlyName = friendlyName.substring(0, friendlyName.length() - 1);
					}

					return friendlyName;
				}
			}
		}
		return "";
	}

	/**
	 * The last matching entry wins. "*" matches every entry, so it selects the last one. A
	 * byte-for-byte certificate match also sets the entry, but a later entry that matches the name
	 * can still replace it.
	 */
	@Override
	public String encodeWithKey(String x, byte[] y) {
		CertificateEntry ce = null;
		for (int i = 0; i < certEntries.size(); i++) {
			CertificateEntry c = (CertificateEntry) certEntries.get(i);
			if (x.equals("*")) {
				ce = c;
			} else if (getSubject(c.certificate).indexOf(x) > -1) {
				ce = c;
			}

			if (ByteUtil.bytesEqual(y, getEncoded(c.certificate))) {
				ce = c;
			}
		}

		if (ce == null) {
			return "";
		}

		return getPublicKeyText(ce.certificate);
	}

	private byte[] decryptSafeContents(byte[] enc, String salgo, AbstractSequence2 saparams) {
		byte[] ret = decryptPbe(enc, salgo, saparams);
		// an empty password may have been stored as "\0" or the other way round, so try the other form as well
		if (password.equals("") || password.equals(Character.MIN_VALUE + "")) {
			// The other password form is tried only when the first result is not valid BER.
			if (!BerBuffer.validateBer(ret)) {
				String first = password;
				try {
					password = password.equals("") ? "\0" : "";
					byte[] ret2 = decryptPbe(enc, salgo, saparams);
					if (BerBuffer.validateBer(ret2)) {
						ret = ret2;
					}
				} catch (Exception e) {
					//ignore
				}
				finally {
					// The password field is restored even when the retry throws, so later
					// decryptions use the caller's value.
					password = first;
				}
			}
		}
		return ret;
	}

	/**
	 * PKCS#12 PBE algorithms: .1 RC4-128, .2 RC4-40, .3 3-key 3DES (192), .4 2-key 3DES (128), .5
	 * RC2-128, .6 RC2-40. The key is keysize/8 bytes, for example 192/8 = 24, and the IV is always
	 * 8 bytes. An unknown algorithm returns an empty array, and any failure is reported as error
	 * 271.
	 */
	private byte[] decryptPbe(byte[] enc, String salgo, AbstractSequence2 saparams) {
		int keysize = 0;

		if (salgo.equals("1.2.840.113549.1.12.1.1")) {
			keysize = 128;
		} else if (salgo.equals("1.2.840.113549.1.12.1.2")) {
			keysize = 40;
		} else if (salgo.equals("1.2.840.113549.1.12.1.3")) {
			keysize = 192;
		} else if (salgo.equals("1.2.840.113549.1.12.1.4")) {
			keysize = 128;
		} else if (salgo.equals("1.2.840.113549.1.12.1.5")) {
			keysize = 128;
		} else if (salgo.equals("1.2.840.113549.1.12.1.6")) {
			keysize = 40;
		}

		byte[] seq = saparams.getContent();
		PbeParams aps = new PbeParams();
		aps.parse(seq);

		KeyDeriver3 pg = new KeyDeriver3();
		pg.setSalt(aps.salt.content);
		pg.setAlgorithm("SHA1");
		pg.setPassphrase(password);

		try {
			byte[] key = pg.deriveKey1(aps.iterations.value, keysize / 8);
			byte[] iv = pg.deriveKey2(aps.iterations.value, 8);

			BlockCipher2 e = null;

			if (salgo.equals("1.2.840.113549.1.12.1.1") || salgo.equals("1.2.840.113549.1.12.1.2")) {
				// RC4 is a stream cipher, so the derived IV is not used.
				return Rc4Cipher3.encrypt(enc, key);
			} else if (salgo.equals("1.2.840.113549.1.12.1.3") || salgo.equals("1.2.840.113549.1.12.1.4")) {
				e = CipherUtil.createSymmetricCipher("3des");
				CipherUtil.setRoundCount(e, 2);
				CipherUtil.setBlockSize(e, 1);
			} else if (salgo.equals("1.2.840.113549.1.12.1.5") || salgo.equals("1.2.840.113549.1.12.1.6")) {
				e = CipherUtil.createSymmetricCipher("rc2");
				CipherUtil.setRoundCount(e, 2);
				CipherUtil.setBlockSize(e, 1);
				CipherUtil.setPaddingMode(e, keysize);
			} else {
				return ByteDefaults.EMPTY_BYTES;
			}
			BlockTransform2 dek = e.createDecryptor(key, iv);
			return dek.processBytes(enc, 0, enc.length);

		} catch (Exception ex) {
			throw new ErrorUtil(ex, 271, "Cannot open certificate store: The specified password is not correct.");
		}
	}

	@Override
	public void deleteEntry(String x) {
		throw new ErrorUtil(702, "Not implemented.");
	}

	/**
	 * Matches against the hex localKeyId and returns the first match, or null.
	 */
	private ConnectionInfo findPrivateKeyEntry(String a) {
		for (int i = 0; i < privateKeys.size(); i++) {
			ConnectionInfo pkie = (ConnectionInfo) privateKeys.get(i);
			if (pkie.text.equals(a)) {
				return pkie;
			}
		}
		return null;
	}

	@Override
	public String getPasswordFor(String a, String s) {
		ConnectionInfo pki = findPrivateKeyEntry(a);
		if (pki == null) {
			throw new ErrorUtil(289, "Unable to parse private key");
		}
		try {
			byte[] bp = unwrapPrivateKey(pki.detail);

			// unwrapPrivateKey sets keyAlgorithmOid, so it has to run before this check.
			// Algorithms other than RSA and DSA return "".
			if (keyAlgorithmOid.equals("1.2.840.113549.1.1.1")) {
				return ByteUtil.formatPem(ByteUtil.toPem(bp, "RSA PRIVATE KEY"));
			} else if (keyAlgorithmOid.equals("1.2.840.10040.4.1")) {
				return ByteUtil.formatPem(ByteUtil.toPem(bp, "DSA PRIVATE KEY"));
			}
		} catch (Exception ex) {
			throw new ErrorUtil(289, "Unable to parse private key");
		}
		return "";
	}

	/**
	 * Side effect: sets keyAlgorithmOid. An RSA key is re-wrapped in a new structure with version
	 * 0. A DSA key is returned as the decrypted bytes unchanged. Any other algorithm yields null.
	 */
	private byte[] unwrapPrivateKey(DerivedValue detail) {
		byte[] pkcontents = null;

		if (detail != null) {
			String salgo = detail.encryptionAlgorithm.algorithm.oid;
			AbstractSequence2 sp = detail.encryptionAlgorithm.parameters;

			pkcontents = decryptSafeContents(detail.encryptedData.content, salgo, sp);
		}

		RecordEncoder spk = new RecordEncoder();
		spk.decode(pkcontents);

		keyAlgorithmOid = spk.body.algorithm.oid;
		if (keyAlgorithmOid.equals("1.2.840.113549.1.1.1")) {
			byte[] pkey = ByteUtil.copy(spk.trailer.content);

			RecordEncoder pki = new RecordEncoder();
			pki.header.number = 0;
			pki.body.algorithm.oid = keyAlgorithmOid;
			pki.trailer.value = pkey;

			return ByteUtil.copy(pki.encode());
		} else if (keyAlgorithmOid.equals("1.2.840.10040.4.1")) {
			return ByteUtil.copy(pkcontents);
		} else {
			return null;
		}
	}

	@Override
	public boolean containsAlias(String a) {
		return findPrivateKeyEntry(a) != null;
	}

	@Override
	public String getAliasFor(String a) {
		ConnectionInfo pki = findPrivateKeyEntry(a);
		return pki == null ? "" : pki.path;
	}

	/**
	 * Decrypts only the first private key. Returns 1 for RSA, 2 for DSA, and -1 for other
	 * algorithms or when there are no keys. Also sets keyAlgorithmOid.
	 */
	@Override
	public int getKeyType() {
		if (privateKeys.size() > 0) {
			DerivedValue pki = ((ConnectionInfo) privateKeys.get(0)).detail;

			String salgo = null;
			AbstractSequence2 sp = null;

			salgo = pki.encryptionAlgorithm.algorithm.oid;
			sp = pki.encryptionAlgorithm.parameters;

			byte[] pkcontents = decryptSafeContents(pki.encryptedData.content, salgo, sp);

			RecordEncoder spk = new RecordEncoder();
			spk.decode(pkcontents);

			keyAlgorithmOid = spk.body.algorithm.oid;

			if (keyAlgorithmOid.equals("1.2.840.113549.1.1.1")) {
				return 1;
			} else if (keyAlgorithmOid.equals("1.2.840.10040.4.1")) {
				return 2;
			} else {
				return -1;
			}
		}
		return -1;
	}

	@Override
	public PrivateKey getPrivateKey(String a, String s) {

		ConnectionInfo pki = findPrivateKeyEntry(a);
		if (pki == null) {
			throw new ErrorUtil(289, "Unable to parse private key");
		}

		try {
			byte[] pkcontents = null;

			if (pki.detail != null) {
				String salgo = pki.detail.encryptionAlgorithm.algorithm.oid;
				AbstractSequence2 sp = pki.detail.encryptionAlgorithm.parameters;

				pkcontents = decryptSafeContents(pki.detail.encryptedData.content, salgo, sp);
			}

			RecordEncoder spk = new RecordEncoder();
			spk.decode(pkcontents);

			keyAlgorithmOid = spk.body.algorithm.oid;
			if (keyAlgorithmOid.equals("1.2.840.113549.1.1.1")) {
				RsaKeySequence rpk = new RsaKeySequence();
				rpk.decode(spk.trailer.content);

				// Signum 1 keeps a leading byte of 0x80 or above from being read as a negative
				// number.
				BigInteger mod = new BigInteger(1, rpk.modulus.content);
				BigInteger pubExp = new BigInteger(1, rpk.publicExponent.content);
				BigInteger privExp = new BigInteger(1, rpk.privateExponent.content);
				BigInteger prime1 = new BigInteger(1, rpk.prime1.content);
				BigInteger prime2 = new BigInteger(1, rpk.prime2.content);
				BigInteger exp1 = new BigInteger(1, rpk.exponent1.content);
				BigInteger exp2 = new BigInteger(1, rpk.exponent2.content);
				BigInteger coeff = new BigInteger(1, rpk.coefficient.content);

				RSAPrivateCrtKeySpec keySpec = new RSAPrivateCrtKeySpec(mod, pubExp, privExp, prime1, prime2, exp1, exp2, coeff);
				KeyFactory keyFactory = KeyFactory.getInstance("RSA");
				return keyFactory.generatePrivate(keySpec);
			} else if (keyAlgorithmOid.equals("1.2.840.10040.4.1")) {
				DsaParamsSequence dps = new DsaParamsSequence();
				dps.decode(spk.body.parameters.getContent());

				Placeholder inte = new Placeholder();
				inte.decode(spk.trailer.content);

				BigInteger x = new BigInteger(1, inte.content);
				BigInteger p = new BigInteger(1, dps.p.content);
				BigInteger q = new BigInteger(1, dps.q.content);
				BigInteger g = new BigInteger(1, dps.g.content);

				DSAPrivateKeySpec keySpec = new DSAPrivateKeySpec(x, p, q, g);
				KeyFactory keyFactory = KeyFactory.getInstance("DSA");
				return keyFactory.generatePrivate(keySpec);
			} else {
				return null;
			}
		} catch (Exception ex) {
			throw new ErrorUtil(289, "Unable to parse private key");
		}
	}

	@Override
	public void importStore(CertificateLog v) throws Exception {
		for (int i = 0; i < certEntries.size(); i++) {
			ExtendedCertificateChoice cert = ((CertificateEntry) certEntries.get(i)).certificate;

			String pemcert = ByteUtil.formatPem(ByteUtil.toPem(getEncoded(cert), "CERTIFICATE"));
			String subject = getSubject(cert);
			String issuer = getIssuer(cert);
			String serial = getSerialNumber(cert);
			// A certificate has a key when its localKeyId matches the id of some key bag.
			boolean hasKey = containsAlias(((CertificateEntry) certEntries.get(i)).localKeyId);
			v.logCertificate(pemcert.getBytes(), subject, issuer, serial, hasKey);
		}
	}

	@Override
	public PublicKey getPublicKey(String x, byte[] y) {
		CertificateEntry ce = null;
		for (int i = 0; i < certEntries.size(); i++) {
			CertificateEntry c = (CertificateEntry) certEntries.get(i);
			if (x.equals("*")) {
				ce = c;
			} else if (getSubject(c.certificate).indexOf(x) > -1) {
				ce = c;
			}

			if (ByteUtil.bytesEqual(y, getEncoded(c.certificate))) {
				ce = c;
			}
		}

		if (ce == null) {
			return null;
		}

		return extractPublicKey(ce.certificate);
	}

	@Override
	public void createCertificateRequest(String path, int outputType, int certSelection, int keySelection, CertificateWrapper k, CommandOptions encParams, Vector encryptedTypes, String password, int encryptionAlgorithm, String hashAlgorithm) {
		try {
			// Encodes with the password given to load, not the password parameter.
			byte[] newbin = CertUtil.createPkcs12(path, outputType, this.password, certSelection, keySelection, k, encParams, encryptedTypes, encryptionAlgorithm, hashAlgorithm);
			// Format 2 writes the file named by auxBytes. Otherwise the encoded store replaces
			// auxBytes.
			if (formatCode == 2) {
				FileOutputStream os = new FileOutputStream(ByteUtil.toFileName(auxBytes));
				os.write(newbin);
				os.close();
			} else {
				auxBytes = ByteUtil.copy(newbin);
			}
		} catch (Exception e) {
			throw new ErrorUtil(291, ErrorUtil.describe(e));
		}
	}

}

/*
 * Computes an XML signature value. It canonicalizes the SignedInfo element of the given XML, signs
 * those bytes with RSA, DSA or HMAC as the signature method name selects, and stores the encoded
 * result in signatureValue. The RSA and DSA paths sign with the certificate key, while the HMAC
 * path uses the raw keyValue bytes.
 */
package GardeZa;

class XmlSignatureCalculator extends AbstractSignature {
	public void calculateSignature(String referenceName, String xmlValue, boolean isExclusive, boolean isSelfReference, String signatureMethod, CertificateWrapper key, ByteBuffer2 keyValue, ByteBuffer2 signatureValue) {
		ByteBuffer2 allSignedInfo = new ByteBuffer2();
		// All three signers are created up front, and only the one chosen by signatureMethod is
		// used.
		KeyEncryptionCipher sig1 = new KeyEncryptionCipher(null, new Object());
		RowSource sig2 = new RowSource(null, new Object());
		AesCbcCipher sig3 = new AesCbcCipher(null, new Object());
		// 0 = RSA, 1 = DSA, 2 = HMAC
		int signatureType = -1;

		XmlPipe c14n = new XmlPipe();

		log("Starting to calculate signature value.");
		log(formatMessage("Signature method: {0}", signatureMethod));

		c14n.setConfig(getConfig());
		// The SignedInfo element of xmlValue goes through the canonicalizing pipe, with
		// isExclusive and isSelfReference passed through, and its output becomes the bytes to
		// sign.
		c14n.addTransform(xmlValue, "SignedInfo", isExclusive, isSelfReference, "");
		c14n.setFirstInput(referenceName, true);
		allSignedInfo.setValue(c14n.getOutput());

		if (textEquals(signatureMethod, "RSA-SHA256")) {
			signatureType = 0;
			sig1.setAlgorithm(2);
		} else if (textEquals(signatureMethod, "RSA-SHA1")) {
			signatureType = 0;
			sig1.setAlgorithm(0);
		} else if (textEquals(signatureMethod, "DSA-SHA1")) {
			signatureType = 1;
			sig2.setHashMode(0);
		} else if (textEquals(signatureMethod, "HMAC-SHA1")) {
			signatureType = 2;
		} else {
			// An unrecognized method fails with code 602 before anything is signed, leaving
			// signatureValue untouched.
			throw new CodedException2(602, formatMessage("Signature algorithm '{0}' is not supported.", signatureMethod));
		}
		byte[] buffer = ByteUtil2.toBytes(allSignedInfo.getValue());
		if (signatureType == 0) {
			sig1.setKey(key);
			sig1.setData(buffer);
			sig1.sign();
			signatureValue.setValue(ByteUtil2.toText(ByteUtil2.encode(sig1.getSignature(), false)));
		} else if (signatureType == 1) {
			sig2.setSignerCertificate(key);
			sig2.setData(buffer);
			sig2.sign();
			signatureValue.setValue(ByteUtil2.toText(ByteUtil2.encode(sig2.getSignature(), false)));
		} else if (signatureType == 2) {
			sig3.setOutputEnabled(false);
			sig3.setAlgorithm(11);
			sig3.setData(buffer);
			// An empty keyValue leaves the HMAC key unset instead of passing zero bytes.
			if (keyValue.getLength() > 0)
				sig3.setKey(keyValue.getBytes());
			sig3.processFile();
			signatureValue.setValue(ByteUtil2.toText(ByteUtil2.encode(sig3.getResult(), false)));
		}

		log(formatMessage("Signature value: {0}", signatureValue.getValue()));
	}
}

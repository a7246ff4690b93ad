/*
 * Parses an encoded EC public key by reading the algorithm sequence and taking the curve from
 * either explicit parameters or a named-curve OID. It then decodes the public point for that
 * curve's OID and finally calls decodeKeyData with p.
 */
package GardeZa;

class EcPublicKeyParser extends EcKeyMaterial {

	public EcPublicKeyParser(byte[] k, String p) {
		ByteWriter3 codec = new ByteWriter3(k);
		try {
			// Any failure to reach the outer element is reported as error 280 with a
			// wrong-password message.
			codec.trimToElement();
		} catch (Exception e1) {
			throw new CodedException2(280, "Error decoding key: password was incorrect.");
		}
		ByteWriter3 pd = codec.readSubElement();
		// Only this one algorithm OID is accepted; any other throws error 280.
		if ("1.2.840.10045.2.1".equals(pd.readOidString())) {

			String oid = null;
			// constructed parameters carry an explicit curve, otherwise a named curve oid follows
			if ((pd.peekByte() & 16) == 16) {
				this.curveSpec = EcPrivateKeyPem.parseCurveParams(pd.readContent());
				oid = CurveRegistry.oidForCurve(EcKeyMaterial.curveToId(this.curveSpec));
			} else {
				oid = pd.readOidString();
				this.curveSpec = this.curveSpecFromName(oid);
			}
			
			byte[] publicKeyBits = codec.readOctetString();
			this.publicPoint = decodePoint(publicKeyBits, oid);
			decodeKeyData(p);
		} else {
			throw new CodedException2(280, "Unknown EC public key format.");
		}
	}
}

package LanneTro;

/**
 * Encodes an EC public key as a sequence of algorithm id and public key.
 */
class EcPublicKeyInfo4 extends Asn1Type
{
	String  curveOid;
	byte[]  publicKey;

	public EcPublicKeyInfo4()
	{
		tag = 48;
	}

	@Override
	public void encode(BerCodec encoding) throws DriverException
	{
		BerCodec publicKeyEncoding;
		BerCodec algId;

		publicKeyEncoding = new BerCodec();
		algId = new BerCodec();
		algId.setSequence();
		// The id-ecPublicKey OID, followed by the named curve OID.
		algId.writeOid("1.2.840.10045.2.1");
		algId.writeOid(curveOid);
		publicKeyEncoding.setSequence();
		publicKeyEncoding.appendData(algId.encode());
		// Bits are written as a BIT STRING using the checked writer with argument 3, after a zero
		// unused-bits byte.
		byte[] bits = new byte[publicKey.length + 1];
		System.arraycopy(publicKey, 0, bits, 1, publicKey.length);
		publicKeyEncoding.writeBitStringChecked(bits, 3);
		encoding.appendData(publicKeyEncoding.encode());
		return;
	}
}

package GardeZa;

/**
 * Encodes SEQUENCE {<br>
 *   INTEGER 0,<br>
 *   SEQUENCE { OBJECT IDENTIFIER 1.2.840.10045.2.1, OBJECT IDENTIFIER curve },<br>
 *   OCTET STRING { SEQUENCE { INTEGER 1, OCTET STRING key } } }
 */
class EcPublicKeyInfo3 extends GeneralNameValue
{
	byte[] publicKey;
	String curveName;

	public EcPublicKeyInfo3()
	{
		tag = 0x30;
	}

	@Override
	public void encodeTo(BerCodec os) throws ApiException
	{
		// Outer structure is version 0, then the algorithm sequence, then the key info wrapped as
		// an octet string.
		BerCodec algoSeq = new BerCodec();
		algoSeq.beginSequence();
		algoSeq.writeOid("1.2.840.10045.2.1");
		algoSeq.writeOid(curveName);

		BerCodec ecPublicKeyInfo = new BerCodec();
		ecPublicKeyInfo.beginSequence();
		ecPublicKeyInfo.writeInteger(1);
		// The inner sequence carries version 1 and the public key bytes.
		ecPublicKeyInfo.writeOctets(publicKey, 4);

		BerCodec subjectPublicKey = new BerCodec();
		subjectPublicKey.beginSequence();
		subjectPublicKey.writeInteger(0);
		subjectPublicKey.appendBytes(algoSeq.buildPacket());
		// The inner sequence goes in as raw bytes inside an octet string rather than as a nested
		// element.
		subjectPublicKey.writeOctets(ecPublicKeyInfo.toBytes(), 4);

		os.appendBytes(subjectPublicKey.buildPacket());
	}
}

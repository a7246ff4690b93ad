/*
 * Encodes and decodes a public-key structure: a SEQUENCE (tag 0x30) holding an algorithm
 * identifier followed by a bit string. Decoding reads the identifier, then the bit string, strips
 * the bit string's leading byte, and builds a key object chosen by the algorithm OID.
 */
package LanneTro;

class RsaKeyLoader extends CodecBase
{
    AlgorithmParser		algorithmIdentifier = new AlgorithmParser();
	KeyWritable		publicKeyBits = new KeyWritable();

    Asn1Type			loadedKey = null;

	public RsaKeyLoader()
	{
		this.tag = 0x30;
	}

	@Override
	public void encode(BerCodec writer)
		throws PacketException
	{
		BerCodec		tlv = new BerCodec();
		algorithmIdentifier.encodeTo(tlv);
		publicKeyBits.encodeTo(tlv);
		tlv.setTag(this.tag);
		writer.appendData(tlv.encode());
	}

	@Override
	protected int decodeContent(byte[] b, int parseSlot)
	{
		parseSlot = algorithmIdentifier.parse(b, parseSlot);
		// If the identifier is incomplete, decoding stops here and returns the position reached.
		if (!algorithmIdentifier.decoded)
			return parseSlot;

		// This part grabs the bit string, which must start with a
		// zero byte, and strips that leading byte.
		parseSlot = this.publicKeyBits.parse(b, parseSlot);
		if (!publicKeyBits.decoded)
			return parseSlot;

		byte[]					keyMaterial = this.publicKeyBits.value;
		// The first byte of a BIT STRING counts the unused trailing bits. Only 0 is accepted.
		if (keyMaterial[0] != 0)
			throw new PacketException(225, "Unrecognized public key format.");

		byte[]					encodedKey = new byte[keyMaterial.length - 1];
		System.arraycopy(keyMaterial, 1, encodedKey, 0, encodedKey.length);
		if (algorithmIdentifier.decoder.oid.equals("1.2.840.113549.1.1.1"))
		{
			loadedKey = new PairCodec();
			loadedKey.parse(encodedKey, 0);
		}
		else if (algorithmIdentifier.decoder.oid.equals("1.2.840.10040.4.1"))
		{
			loadedKey = new CodeEncoder();
			loadedKey.parse(encodedKey, 0);
		}
		else if (algorithmIdentifier.decoder.oid.equals("1.2.840.10045.2.1")) {
			loadedKey = new KeyWritable(encodedKey);
		}
		else if (algorithmIdentifier.decoder.oid.equals("1.3.101.112") ||
				algorithmIdentifier.decoder.oid.equals("1.3.101.113")) {
			loadedKey = new KeyWritable(encodedKey);
		}
		else
			throw new PacketException(225, "Unrecognized public key format.");

		// Runs only after a key object has been built.
		return finishDecode(b, parseSlot);
	}
}

package GardeZa;

/**
 * An INTEGER (tag 2) held as its big-endian bytes: value once decoded, and a value set before
 * encoding is what gets written. It holds a DSA public key y, and each part of a pair or triple of
 * integers (RSA public key, DSA signature, DSA parameters).
 */
class DsaPublicKey extends AsnDecoder
{
	byte[] value;
	boolean decoded = false;

	public DsaPublicKey()
	{
		expectedTag = 2;
	}

	@Override
	public void encodeTo(DerBuffer writer) throws ProtocolException
	{
		writer.writeBigIntegerWithTag(value != null ? value : content, expectedTag);
	}

	@Override
	protected void onComplete()
	{
		value = content;
		decoded = true;
	}
}

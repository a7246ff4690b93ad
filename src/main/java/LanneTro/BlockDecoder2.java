/*
 * Encodes and decodes a tagged sequence (tag 0x30, the DER SEQUENCE tag) made of a numeric header,
 * an optional middle part picked by the header's value, then a tail part and a checksum part.
 * Decoding goes part by part and stops at the first one that is not complete.
 */
package LanneTro;

class BlockDecoder2 extends AbstractEncoder {
	LongEncoder headerCoder = new LongEncoder();
	SequenceStruct huffmanCoder = new SequenceStruct();
	RawBlockCoder rawBlockCoder = new RawBlockCoder();
	SignatureAlgorithmParser tailCoder = new SignatureAlgorithmParser();
	ServerStub checksumCoder = new ServerStub();

	public BlockDecoder2()
	{
		expectedTag = 0x30;
	}

	@Override
	public void encodeTo(DerEncoder encoder) throws SshException
	{
		// Children are written into a separate encoder first, so the whole content can be wrapped
		// under this object's tag and length in a single write.
		DerEncoder tmp = new DerEncoder();
		headerCoder.encode(tmp);
		if (headerCoder.value == 0)
			huffmanCoder.encode(tmp);
		else if (headerCoder.value == 2)
			rawBlockCoder.encode(tmp);
		tailCoder.encode(tmp);
		checksumCoder.encode(tmp);
		tmp.setTag(expectedTag);
		encoder.writeEncoded(tmp.buildEncoded());
	}

	@Override
	protected int decodeContent(byte[] data, int pos)
	{
		pos = headerCoder.decode(data, pos);
		// An incomplete part returns the position reached so far without finishing the object; the
		// same early return follows every later part.
		if (!headerCoder.complete)
			return pos;
		// Value 0 reads the huffmanCoder part, 2 the rawBlockCoder part, any other value neither;
		// encode writes the same part chosen by the same value.
		if (headerCoder.value == 0) {
			pos = huffmanCoder.decode(data, pos);
			if (!huffmanCoder.complete)
				return pos;
		} else if (headerCoder.value == 2) {
			pos = rawBlockCoder.decode(data, pos);
			if (!rawBlockCoder.complete)
				return pos;
		}
		pos = tailCoder.decode(data, pos);
		if (!tailCoder.complete)
			return pos;
		pos = checksumCoder.decode(data, pos);
		if (!checksumCoder.complete)
			return pos;
		return finishDecode(data, pos);
	}

}

/*
 * Encodes and decodes a tag-48 structure: a type integer, one extra field chosen by the type
 * value, a length field and a checksum field. Encoding builds the content in a temporary codec so
 * the tag is applied around all of it. Decoding reads fields in the same order and stops at the
 * first incomplete one.
 */
package LanneTro;

class PacketSection extends Asn1Object2 {

	AsnIntegerValue typeField = new AsnIntegerValue();
	
	SerialNumberCodec zeroLengthField = new SerialNumberCodec();
	
	LengthBoundType twoLengthField = new LengthBoundType();
	
	AlgorithmParamsReader lengthField = new AlgorithmParamsReader();
	
	OctetStringField checksumField = new OctetStringField();

	public PacketSection() {
		expectedTag = 48;
	}
	
	@Override
	public void writeContent(AsnCodec out) throws EncodingException {
		AsnCodec tmpOut = new AsnCodec();
		// The optional field written matches what decode reads for the type value.
		typeField.encode(tmpOut);
		// Type 0 writes zeroLengthField and type 2 writes twoLengthField; any other type writes
		// neither.
		if (typeField.value == 0) {
			zeroLengthField.encode(tmpOut);
		} else if (typeField.value == 2) {
			twoLengthField.encode(tmpOut);
		}
		lengthField.encode(tmpOut);
		checksumField.encode(tmpOut);
		
		tmpOut.setTag(expectedTag);
		out.writeRaw(tmpOut.buildOutput());
	}

	@Override
	protected int decodeContent(byte[] buf, int iOffset) {
		int newOffset = typeField.decode(buf, iOffset);
		// An incomplete field ends decoding early, returning the offset reached without reading
		// later fields.
		if (!typeField.complete)
			return newOffset;
		
		if (typeField.value == 0) {
			newOffset = zeroLengthField.decode(buf, newOffset);
			if (!zeroLengthField.complete)
				return newOffset;
		} else if (typeField.value == 2) {
			newOffset = twoLengthField.decode(buf, newOffset);
			if (!twoLengthField.complete)
				return newOffset;
		}
		
		newOffset = lengthField.decode(buf, newOffset);
		if (!lengthField.complete) {
			return newOffset;
		}
		newOffset = checksumField.decode(buf, newOffset);
		if (!checksumField.complete) {
			return newOffset;
		}
		// finishDecode runs only after every field has decoded completely.
		newOffset = finishDecode(buf, newOffset);
				
		return newOffset;
	}

	
}

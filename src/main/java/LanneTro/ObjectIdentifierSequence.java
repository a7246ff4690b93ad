/*
 * Decodes and encodes an ASN.1 SEQUENCE (tag 0x30) holding three optional context-tagged fields:
 * [0] hashAlgorithm, [1] maskGenAlgorithm and [2] sourceAlgorithm. decodeContent replaces a field
 * only when its tag comes next in the buffer, so absent fields keep the defaults set at
 * construction. encode omits [0] and [1] whenever their OID equals the constructor's default,
 * 1.3.14.3.2.26.
 */
package LanneTro;

class ObjectIdentifierSequence extends OidDecoder {
	AlgorithmParser hashAlgorithm = new AlgorithmParser();
	PssParams maskGenAlgorithm = new PssParams();
	AlgorithmParser sourceAlgorithm = new AlgorithmParser();
	
	public ObjectIdentifierSequence() {
		tag = 0x30;
		hashAlgorithm.algorithm.value = "1.3.14.3.2.26";
	}
	
	@Override
	protected void clear(){ 
		
	}
	
	@Override
	protected int decodeContent(byte[] buffer, int i){
		// Fields must appear in [0], [1], [2] order, because each check starts at the offset left
		// by the previous decode; a field out of order is not read here.
		if (peekTag(buffer, i) == 0xA0){
			Asn1Type t = new Asn1Type();
			t.setTag(0xA0);
			i = t.decode(buffer, i);
			hashAlgorithm = new AlgorithmParser();
			hashAlgorithm.parse(t.content);
		}
		
		if (peekTag(buffer, i) == 0xA1){
			Asn1Type t = new Asn1Type();
			t.setTag(0xA1);
			i = t.decode(buffer, i);
			maskGenAlgorithm = new PssParams();
			maskGenAlgorithm.parse(t.content);
		}
		
		if (peekTag(buffer, i) == 0xA2){
			Asn1Type t = new Asn1Type();
			t.setTag(0xA2);
			i = t.decode(buffer, i);
			sourceAlgorithm = new AlgorithmParser();
			sourceAlgorithm.parse(t.content);
		}
		
		decoded = true;
		return i;
	}
	
	@Override
	public void encode(OutputBuffer out) throws PacketException{
		OutputBuffer buf = new OutputBuffer();
		OutputBuffer buf2;
		// A [0] hash equal to the default OID is left out, and decodeContent reads its absence
		// back as that same default.
		if (!hashAlgorithm.algorithm.value.equals("1.3.14.3.2.26")){
			buf2 = new OutputBuffer();
			hashAlgorithm.encodeTo(buf2);
			buf2.setTag(0xA0);
			buf.appendData(buf2.encode());
		}
		// This compares the hash inside the mask parameters against the default OID, not the mask
		// algorithm itself.
		if (!maskGenAlgorithm.hashAlgorithm.algorithm.value.equals("1.3.14.3.2.26")){
			buf2 = new OutputBuffer();
			maskGenAlgorithm.encodeTo(buf2);
			buf2.setTag(0xA1);
			buf.appendData(buf2.encode());
		}
		// The [2] field is written only when its algorithm identifier has been set.
		if (sourceAlgorithm.algorithm.value != null){
			buf2 = new OutputBuffer();
			sourceAlgorithm.encodeTo(buf2);
			buf2.setTag(0xA2);
			buf.appendData(buf2.encode());
		}
		// The collected fields are wrapped in this object's tag, which the constructor sets to
		// 0x30.
		buf.setTag(tag);
		out.appendData(buf.encode());
	}
}

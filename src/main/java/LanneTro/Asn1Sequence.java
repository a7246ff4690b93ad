/*
 * Encodes and decodes a DER SEQUENCE (tag 0x30) of three NsRecordWriter children, n1, n2 and n3,
 * which both directions handle in the same order.
 */
package LanneTro;

class Asn1Sequence extends BerDecoder
{
	NsRecordWriter n1 = new NsRecordWriter();
	NsRecordWriter n2 = new NsRecordWriter();
	NsRecordWriter n3= new NsRecordWriter();
	
	public Asn1Sequence()
	{
		expectedTag = 0x30;
	}
	
	@Override
	public void encodeTo(DerWriter3 asnWriter) throws ConfigException
	{
    	DerWriter3 tmpWriter = new DerWriter3();
    	
    	n1.encodeTo(tmpWriter);
    	n2.encodeTo(tmpWriter);
    	n3.encodeTo(tmpWriter);
	
    	tmpWriter.setTagNumber(expectedTag);
    	asnWriter.writeSubtree(tmpWriter.finish());
	}
	
	@Override
	protected int readContent(byte[] bytes, int offset)
	{
		// Decoding stops at the first child that is not complete and returns its position;
		// end-of-contents is skipped only after all three finish.
		int position = n1.decode(bytes, offset);
		
		if (n1.complete == false)
			return position;

		position = n2.decode(bytes, position);

		if (n2.complete == false)
			return position;

		position = n3.decode(bytes, position);
		
		if (n3.complete == false)
			return position;	

		return skipEndOfContents(bytes, position);
	}
}

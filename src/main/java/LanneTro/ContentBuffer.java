/*
 * Wraps one inner BER element in an outer element tagged expectedTag, 160 unless given. Encoding
 * writes the inner element into a child writer, retags that buffer and appends it as a subtree.
 * Decoding reads the outer header through the base class, hands the rest to the inner element, and
 * skips end-of-contents only once the inner element is complete.
 */
package LanneTro;

class ContentBuffer extends BerDecoder
{
	BerDecoder inner = null;
	
	public ContentBuffer()
	{
		expectedTag = 160;
	}
	
	public ContentBuffer(int type)
	{
		expectedTag = type;
	}
	
	@Override
	public void encodeTo(DerWriter3 ds) throws ConfigException
	{
		DerWriter3 children = new DerWriter3();
		inner.encodeTo(children);
		children.setTagNumber(expectedTag);
		ds.writeSubtree(children.finish());
	}
	
	public void encodeContent(DerWriter3 ds) throws ConfigException { encodeTo(ds); }

	@Override
	public int readNext(byte[] data, int pos) throws ConfigException
	{
		if (complete)
			return pos;

		pos = super.readNext(data, pos);
		
		if (inner == null)
		{
			// A generic element takes whatever tag it finds and writes it back with that tag.
			inner = new BerDecoder();
			inner.setCheckTag(false);
		}
			
		pos = inner.readNext(data, pos);
		
		if (!inner.complete)
			return pos;
		if (inner.getClass() == BerDecoder.class)
			inner.adoptTag();
			
		pos = skipEndOfContents(data, pos);
		
		return pos;
	}


	/**
	 * Like readNext, but the caller supplies the inner element; it is kept only when none is set
	 * yet, so repeated calls continue into the first one.
	 */
	public int decodeWith(byte[] data, int pos, BerDecoder inner) throws ConfigException
	{
		pos = super.readNext(data, pos);
		
		if (this.inner == null)
			this.inner = inner;
			
		pos = this.inner.readNext(data, pos);
		
		if (!this.inner.complete)
			return pos;
			
		pos = skipEndOfContents(data, pos);
		
		return pos;
	}

	public int decodeContent(byte[] data, int pos, BerDecoder inner) throws ConfigException { return decodeWith(data, pos, inner); }


	@Override
	protected int readContent(byte[] data, int pos)
	{
		return pos;
	}
}

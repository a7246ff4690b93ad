/*
 * Wraps one inner Asn1Type in an outer tag, 0xA0 unless another is given: encode writes the
 * delegate into its own buffer and then tags it, while decode reads the outer header and then the
 * delegate.
 */
package LanneTro;

// the body of a [0]
class ChainedCodec2 extends Asn1Type
{
	Asn1Type delegate = null;

	public ChainedCodec2() { this.tag = 0xA0; }

	public ChainedCodec2( int kk ) { this.tag = kk; }

	@Override
	public void encode( BerCodec writer ) throws DriverException
	{
		OutputBuffer p = new OutputBuffer();
		delegate.encode( p );
		p.setTag( this.tag );
		writer.appendData( p.encode() );
	}

	@Override
	public int decode( byte[] data, int l ) throws DriverException
	{
		if (decoded)
			return l;
		int hlen = super.decode( data, l );
		if (delegate == null)
			delegate = new Asn1Type();
		hlen = delegate.decode( data, hlen );
		// An incomplete delegate returns its position without reading the end, so a later call can
		// resume.
		if (!delegate.decoded)
			return hlen;
		return readEnd( data, hlen );
	}

	public int decodeWith( byte[] data, int l, Asn1Type default0 )
		throws DriverException
	{
		int hlen = super.decode( data, l );
		// The given default is used only when no delegate was set earlier.
		if (delegate == null)
			delegate = default0;
		hlen = delegate.decode( data, hlen );
		if (!delegate.decoded)
			return hlen;
		return readEnd( data, hlen );
	}

	@Override
	protected int decodeContent( byte[] data, int l )
	{
		return l;
	}

}

/*
 * Decodes and re-encodes a tagged structure made of a content-type identifier, content whose
 * decoder depends on that identifier, and an optional trailing SET. Decoding reads the identifier,
 * picks a BaseSqlAdapter or an OptionRequest for the content, and then checks once per instance
 * whether a SET follows. Encoding writes the parts into a scratch buffer and wraps that buffer in
 * the outer tag 48.
 */
package LanneTro;

class AuthSafeParser extends Asn1Type
{
	OidDecoder contentType = new OidDecoder();
	ChainedCodec2 encryptedContent = new ChainedCodec2(160);
	AttributeBase sequence = new AttributeBase();

	private boolean flagRead = false;

	public AuthSafeParser() 
	{  
		tag = 48;
		sequence.setTag( 49 );
	}

	@Override
	public void encode( BerCodec out ) throws DriverException 
	{
		OutputBuffer o1 = new OutputBuffer();
		
		this.contentType.encode( o1 );
		this.encryptedContent.encode( o1 );
		
		if( this.sequence.isPresent() )
		{
			this.sequence.setTag( 49 );
			this.sequence.encode( o1 );
		}
		
		o1.setTag( tag );
		out.appendData( o1.encode() );
	}
	
	@Override
	protected int decodeContent( byte[] buffer, int ptr )
	{
		ptr = this.contentType.decode( buffer, ptr );
		
		// An incomplete identifier stops decoding and returns the position reached. Each content
		// decode below does the same.
		if( !this.contentType.decoded ) return( ptr );
		
		// Only the two identifiers tested here are accepted. Any other identifier throws
		// DriverException.
		if( this.contentType.oid.equals( "1.2.840.113549.1.12.10.1.2" ) )
		{
			ptr = this.encryptedContent.decodeWith( buffer, ptr, new BaseSqlAdapter() );
			
			if( !this.encryptedContent.decoded ) return( ptr );
		}
		else if( this.contentType.oid.equals( "1.2.840.113549.1.12.10.1.3" ) )
		{
			ptr = this.encryptedContent.decodeWith( buffer, ptr, new OptionRequest() );

			if( !this.encryptedContent.decoded ) return( ptr );
		}
		else throw new DriverException( 224, "Unrecognized Content-Type object identifier " + this.contentType.oid );
		
		// The SET is looked for only when bytes remain. parseFlag decides its presence once, and
		// later decodes of this instance reuse that decision.
		if( ptr < buffer.length )
		{
			if( !this.flagRead ) this.parseFlag( buffer, ptr );
			if( this.sequence.isPresent() ) ptr = this.sequence.decode( buffer, ptr );
		}
		
		return( this.finishDecode( buffer, ptr ) );
	}
	
	// an optional SET (tag 49) may follow the content
	private void parseFlag( byte[] buffer, int ptr )
	{
		// Only the next tag is peeked, so ptr does not move here.
		if( this.peekTag( buffer, ptr ) == 49 ) this.sequence.setPresent( true );
		else this.sequence.setPresent( false );
		
		this.flagRead = true;
	}
}

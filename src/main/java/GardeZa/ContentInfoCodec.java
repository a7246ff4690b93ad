/*
 * Encodes and decodes an ASN.1 SEQUENCE that holds an object identifier, content for one of two
 * recognized identifiers, and an optional SET-tagged attribute block. Decoding parses the
 * identifier with parser and passes the remaining bytes to contentDecoder, together with a fresh
 * object chosen by the identifier. It then reads the SET through verifier if one follows. Encoding
 * writes the same three parts in that order and wraps them in this codec's tag.
 */
package GardeZa;

class ContentInfoCodec extends ByteFilter2
{
	DefaultStreamHandler parser = new DefaultStreamHandler() ;

	ContentHandlerRegistry contentDecoder = new ContentHandlerRegistry( 160 ) ;

	Pkcs12AttrSet2 verifier = new Pkcs12AttrSet2() ;

	private boolean contentTypeSeen = false ;

	public ContentInfoCodec()
	{
		// 32|16 is the constructed SEQUENCE tag, 48.
		tag = ( 32 | 16 ) ;
	}

	@Override
    public void encode(ByteWriter3 ber) throws CodedException2
	{
		ByteWriter3 coded = new ByteWriter3() ;

		parser.encode( coded ) ;

		contentDecoder.encode( coded ) ;

		if ( verifier.isPresent() )
		  {
			// The attribute block is written with the constructed SET tag, 49, which is the tag
			// detectVerifierFlag looks for when decoding.
			verifier.setTag( 32|17 ) ;

			verifier.encode( coded ) ;
		  }

		coded.wrap( tag ) ;

		ber.writeRaw( coded.toByteArray() ) ;
	}

	@Override
    protected int decodeContent(byte [ ] der , int offset)
	{
		int pos = parser.parse( der , offset ) ;

		if ( parser.valid == false )
		  {
			return pos ;
		  }

		ShroudedKeyBag ShroudedKeyBag = null ;

		EnvelopedDataParser EnvelopedDataParser = null ;

		if ( parser.oid.equals( "1.2.840.113549.1.12.10.1.2" ) )
		  {
			ShroudedKeyBag = new ShroudedKeyBag() ;

			pos = contentDecoder.decodeContent( der , pos , ShroudedKeyBag ) ;

			if ( contentDecoder.valid == false )
			  {
				return pos ;
			  }
		  }
		else if ( parser.oid.equals( "1.2.840.113549.1.12.10.1.3" ) )
		  {
			EnvelopedDataParser = new EnvelopedDataParser() ;

			pos = contentDecoder.decodeContent( der , pos , EnvelopedDataParser ) ;

			if ( contentDecoder.valid == false )
			  {
				return pos ;
			  }
		  }
		else
		  {
			// Any other identifier aborts decoding with code 224, and the identifier is included
			// in the message.
			throw new CodedException2( 224 , "Unrecognized Content-Type object identifier " + parser.oid ) ;
		  }

		if ( pos < der.length )
		  {
			// Check once whether a SET (tag 49) follows the content
			if ( contentTypeSeen == false )
			  {
				// contentTypeSeen is never reset, so a reused codec keeps the answer from its
				// first decode about whether a SET follows.
				detectVerifierFlag( der , pos ) ;
			  }

			if ( verifier.isPresent() )
			  {
				pos = verifier.parse( der , pos ) ;
			  }
		  }

		// finishDecode runs both when trailing bytes remain and when they do not.
		pos = finishDecode( der , pos ) ;

		return pos ;
	}

	private void detectVerifierFlag(byte [ ] der , int offset)
	{
		if ( peekTag( der , offset ) == ( 32 | 17 ) )
		{
			verifier.setPresent( true ) ;
		}
		else
		{
			verifier.setPresent( false ) ;
		}

		contentTypeSeen = true ;
	}
}

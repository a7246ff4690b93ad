/*
 * Encodes and decodes a 0x30-tagged structure made of a name part, a value part and an optional
 * third part. encode writes the parts into a scratch writer, adding the third only when it is
 * enabled, and emits the result under the tag. Decoding reads the parts in order and enables the
 * third when the tag of the next byte is 0x30.
 */
package GardeZa;

class ByteFilter extends ByteFilter2
{
	ValueDecoder nameParser = new ValueDecoder();
	ValueParser valueParser = new ValueParser();
	CompositeEncoder bomDetector = new CompositeEncoder();
	private boolean bomChecked = false;

	public ByteFilter()
	{
		tag = 0x30;
	}

	@Override
	public void encode( ByteWriter3 enc ) throws CodedException2
	{
		ByteWriter3 rawBytes = new ByteWriter3();
		nameParser.write( rawBytes );
		valueParser.write( rawBytes );

		if ( bomDetector.isEnabled() )
		{
			bomDetector.encode( rawBytes );
		}

		rawBytes.setTagOverride( tag );
		enc.writeRaw( rawBytes.buildEncoding() );
	}

	@Override
	protected int decodeContent( byte[] data, int pos )
	{
		pos = nameParser.decode( data, pos );
		if ( !nameParser.complete ) return pos;
		pos = valueParser.decode( data, pos );
		if ( !valueParser.complete ) return pos;

		if ( !bomChecked )
		{
			// With no byte left to peek at, bomChecked stays false, so the check runs again on a
			// later call.
			if ( pos >= data.length ) return pos;
			checkBom( data, pos );
		}

		if ( bomDetector.isEnabled() )
		{
			pos = bomDetector.decodeOptional( data, pos );
		}

		return finishDecode( data, pos );
	}

	private void checkBom( byte[] data, int pos )
	{
		if ( readTag( data, pos ) == 0x30 )
		{
			bomDetector.setEnabled( true );
		}
		bomChecked = true;
	}
}

package LanneTro;

/** A SEQUENCE element (tag 48) whose items must all be Asn1Object instances.
*/

class Definition extends RepeatedType
{
	public Definition( )
	{
		super( );
		// 48 is the DER tag for a constructed SEQUENCE.
		tag = 48;
	}

	/**
     * Encodes all items into a sequence and appends the result to the output.
     *
     * @param output     An instance of the FieldWriter class, which takes the raw encoding.
     *
     * @throws ServiceException if an item has the wrong type.
     */
	@Override
	public void encode( FieldWriter output ) throws ServiceException
	{
		// Items are encoded into a scratch buffer first, because the length must be known before
		// tag and length can be written in front of the content.
		FieldWriter tmpBuffer = new FieldWriter( );

		for( int i = 0; i < items.size( ); i ++ )
		{
			// A wrong item type stops encoding before anything is added to output.
			if( !( items.get( i ) instanceof Asn1Object ) )
				throw new ServiceException( 222, "Type validation error in PrivateKeyAttributes." );
			
			( ( Asn1Object ) items.get( i ) ).encode( tmpBuffer );
		}

		tmpBuffer.setTagByte( tag );
		output     .append ( tmpBuffer.buildEncoding( ) );
	}

	/**
	 * Creates a new item of the type held by this sequence.
	 *
	 * @return a newly created item.
	 */
    @Override
    protected Asn1Object createItem( )
    {
    	return( new Asn1Object( ) );
    }
}

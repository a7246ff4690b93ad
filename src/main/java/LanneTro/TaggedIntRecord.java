package LanneTro;

/**
 * A frame holding up to six optional int values, each encoded with a tag byte.
 * <p>
*/

class TaggedIntRecord extends FrameBase
{
	/** Tag of the primary value. */
	public static final int KIND_PRIMARY   = 1;
	
	/** Tag of the secondary value. */
	public static final int KIND_SECONDARY      = 2;
	
	/** Tag of the tertiary value. */
	public static final int KIND_TERTIARY = 3;
	
	/** Tag of the quaternary value. */
	public static final int KIND_QUATERNARY = 4;
	
	/** Tag of the quinary value. */
	public static final int KIND_QUINARY = 5;
	
	/** Tag of the senary value. */
	public static final int KIND_SENARY   = 6;
	
	/** Default kind. */
	public static final int KIND_DEFAULT       = KIND_PRIMARY;
	
	/** Marks a value that is not set. */
	public static final int KIND_UNSET         = -1;

	// Values are only encoded when not -1.
	private int primaryValue      = -1;
	
	/**
	 * -1 means not set, so -1 itself can never be sent as a value.
	 */
	private int secondaryValue    = -1;
	
	private int tertiaryValue   = -1;
	
	private int quaternaryValue    = -1;
	
	private int quinaryValue  = -1;
	
	private int senaryValue = -1;

	public int getPrimaryValue( )
	{
		return( primaryValue );
	}
	
	public int getSecondaryValue( )
	{
		return( secondaryValue );
	}
	
	public int getTertiaryValue( )
	{
		return( tertiaryValue );
	}
	
	public int getQuaternaryValue( )
	{
		return( quaternaryValue );
	}
	
	public int getQuinaryValue( )
	{
		return( quinaryValue );
	}
	
	public int getSenaryValue( )
	{
		return( senaryValue );
	}
	
	/** Assigns a new primary value.
	* @param primaryValue The primary value to write.
	*/
	public void setPrimaryValue( int primaryValue )
	{
		this.primaryValue = primaryValue;
	}

	/** Assigns a new secondary value.
	* @param secondaryValue The secondary value to write.
	*/
	public void setSecondaryValue( int secondaryValue )
	{
		this.secondaryValue = secondaryValue;
	}

	/** Assigns a new tertiary value.
	* @param tertiaryValue The tertiary value to write.
	*/
	public void setTertiaryValue( int tertiaryValue )
	{
		this.tertiaryValue = tertiaryValue;
	}
	
	/** Assigns a new quaternary value.
	* @param quaternaryValue The quaternary value to write.
	*/
	public void setQuaternaryValue( int quaternaryValue )
	{
		this.quaternaryValue = quaternaryValue;
	}

	/** Assigns a new quinary value.
	* @param quinaryValue The quinary value to write.
	*/
	public void setQuinaryValue( int quinaryValue )
	{
		this.quinaryValue = quinaryValue;
	}

	/** Assigns a new senary value.
	* @param senaryValue The senary value to write.
	*/
	public void setSenaryValue( int senaryValue )
	{
		this.senaryValue = senaryValue;
	}
	
	/**
	* Indicates if the extended flag is set in this header record.
	* @return TRUE if the extended flag is set, FALSE otherwise.
	*/
	public boolean hasExtendedFlag( )
	{
		// Bit 0 of the frame flags is the extended flag; the other bits are ignored.
		return( ( getFlags( ) & 1 ) == 1 );
	}

	/**
	* Assigns the extended flag in this header record. Does not remove existing flags, only sets the extended bit.
	*/
	public void setExtendedFlag( )
	{
		setFlags( getFlags( ) | 1 );
	}
	
	/**
	 * Encodes the entire frame with all fields and returns the result.
	 * @return A byte array with the encoded frame.
	 */
	@Override
	public byte[] encode( )
	{
		SshBuffer encodeBuffer = new SshBuffer( );
		
		// Each set value is written as a 1-byte tag followed by a 4-byte int, for example primary
		// 7 gives 01 00 00 00 07 if SshBuffer writes big-endian like SSH.
		if( primaryValue != -1 )
		{
			encodeBuffer.putByte( KIND_PRIMARY   );
			encodeBuffer.putInt( primaryValue      );
		}
		
		if( secondaryValue != -1 )
		{
			encodeBuffer.putByte( KIND_SECONDARY      );
			encodeBuffer.putInt( secondaryValue    );
		}
		
		if( tertiaryValue != -1 )
		{
			encodeBuffer.putByte( KIND_TERTIARY );
			encodeBuffer.putInt( tertiaryValue   );
		}

		if( quaternaryValue != -1 )
		{
			encodeBuffer.putByte( KIND_QUATERNARY );
			encodeBuffer.putInt( quaternaryValue   );
		}
		
		if( quinaryValue != -1 )
		{
			encodeBuffer.putByte( KIND_QUINARY );
			encodeBuffer.putInt( quinaryValue   );
		}

		if( senaryValue != -1 )
		{
			encodeBuffer.putByte( KIND_SENARY );
			encodeBuffer.putInt( senaryValue   );
		}
		
		// The frame type is set to 4 on every encode, whatever it was before.
		setType( 4 );
		setPayload( encodeBuffer.toByteArray( ) );
		
		return( super.encode( ) );
	}
	
	/**
	* Decodes a frame-message; unknown tags are skipped.
	* @param inputData Input data for decoding.
	*/
	@Override
	public void decode( byte inputData[] )
	{
		SshBuffer decodeBuffer;
		
		super.decode( inputData );
		
		decodeBuffer = new SshBuffer( getPayload( ) );
		// Each entry is expected to be a tag followed by an int; a truncated last entry depends on
		// what SshBuffer.getInt does at the end of the data.
		while( decodeBuffer.available( ) > 0 )
		{
			switch( decodeBuffer.getByte( ) )
			{
				case KIND_PRIMARY   : primaryValue     = decodeBuffer.getInt( ); break;
				case KIND_SECONDARY      : secondaryValue    = decodeBuffer.getInt( ); break;
				case KIND_TERTIARY : tertiaryValue  = decodeBuffer.getInt( ); break;
				case KIND_QUATERNARY : quaternaryValue  = decodeBuffer.getInt( ); break;
				case KIND_QUINARY : quinaryValue  = decodeBuffer.getInt( ); break;
				case KIND_SENARY : senaryValue  = decodeBuffer.getInt( ); break;
				
				// Unknown tags still take an int, so later tags in the payload stay aligned.
				default: decodeBuffer.getInt( );
			}
		}
	}
}

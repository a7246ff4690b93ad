package LanneTro;

import java.util.Vector;

/**
 * Keeps the signatures of a user ID: a primary signature plus a list of additional
 * ("surety") signatures with their trust levels and signer names.
*/
class SqlErrors extends CertificateBase implements Cloneable 
{
	// UserId for which signatures are stored.
	private TypedValue3       userId;

	// First signature for the user ID.
	private SignaturePacket signaturePacket;

	// Additional signatures for this user-ID.
	private Vector            extraSignatures;

	// Trust values (per additional signature).
	private TextBuffer3       trustLevels;

	// Names of the signer of each additional signature.
	private StringList2    signerNames;

	// A helper buffer class.
	private TextBuffer3       textBuffer;
	
	// The validity state of this object.
	private int               validity;
	
	/**
	 * Constructs an initial UserId-Signature object.
	 */
	public SqlErrors( )
	{
		// Every member is allocated here and never replaced, so setters copy content into these
		// objects and clone() must build its own objects.
		super( );
		
		userId          		= new TypedValue3( );
		// Validity 1 means not yet checked; verify() sets 2 when verified and 4 when there is no
		// signature to verify.
		validity               	= 1;
		signaturePacket      = new SignaturePacket( );
		extraSignatures = new Vector( );
		trustLevels             = new TextBuffer3( );
		signerNames           = new StringList2( );
		textBuffer              = new TextBuffer3( );
		
		// Initially, we have no signature.
		signaturePacket.reset( );
	}
	
	/**
	 * Assigns a new value to the associated User-Id, and resets validity to 1.
	 * @param userId The user ID to copy.
	 */
	public void setUserId( TypedValue3 userId )
	{
		// Content is copied, so later changes to the caller's object are not seen here; any change
		// of user ID sets validity back to unchecked.
		this.userId.append( userId.getBytes( ), userId.getLength( ) );
		validity = 1;
	}
	public TypedValue3 getUserId( )
	{
		return( userId );
	}
	public String getUserIdString( )
	{
		return( userId.getValue( ) );
	}

	/**
	 * Gets the version of the first signature of the user-ID, or 0 if the user-ID has no signature.
	 * @return Version of the first signature.
	 */
	public int getVersion( )
	{
		// An empty first signature is reported as version 0.
		if( !RecordIo.isEmptyRecord( signaturePacket ) )
			return( signaturePacket.getKeyExpiration( ) );
		
		// No signature, so return a sentinel.
		return( 0 );
	}
	
	/**
	 * Writes the creation time of the first signature, or a default value if there is no signature.
	 * @param outBuffer Buffer for the creation time.
	 */
	public void writeCreationData( TextBuffer3 outBuffer )
	{
		// With no signature, 8 bytes of the default table are written; callers can rely on a fixed
		// width.
		if( !RecordIo.isEmptyRecord( signaturePacket ) )
			signaturePacket.writePreferredSymmetric( outBuffer );
		else
			outBuffer.append( CipherTables.TABLE_C, 8 );
	}

	/**
	 * Writes the expiry time of the first signature, or a default value if there is no signature.
	 * @param outBuffer Buffer for the expiry time.
	 */
	public void writeExpiryData( TextBuffer3 outBuffer )
	{
		if( !RecordIo.isEmptyRecord( signaturePacket ) )
			signaturePacket.writePreferredHash( outBuffer );
		else
			outBuffer.append( CipherTables.TABLE_A, 7 );
	}

	/**
	 * Writes the flags of the first signature, or a default value if there is no signature.
	 * @param outBuffer Buffer for the flags of the signature.
	 */
	public void writeFlagsData( TextBuffer3 outBuffer )
	{
		if( !RecordIo.isEmptyRecord( signaturePacket ) )
			signaturePacket.writePreferredCompression( outBuffer );
		else
			outBuffer.append( CipherTables.TABLE_D, 4 );
	}

	/**
	 * Gets the signature class of the first signature.
	 * @return Signature class, or 0 to indicate "user-id has no signature".
	 */
	public int getSigClass( )
	{
		if( !RecordIo.isEmptyRecord( signaturePacket ) )
			return( signaturePacket.getKeyFlags( ) );

		// No signature, hence no signature class.
		return( 0 );
	}
	
	/**
	 * Indicates if the first signature holds key flags.
	 * @return TRUE if the first signature is present and holds key flags.
	 */
	public boolean hasKeyFlags( )
	{
		return( !RecordIo.isEmptyRecord( signaturePacket ) && signaturePacket.hasKeyFlags( ) );
	}

	/**
	 * Gets the hash algorithm of the first signature.
	 * @return Hash algorithm, or 0 to indicate "user-id has no signature".
	 */
	public int getHashAlgorithm( )
	{
		if( !RecordIo.isEmptyRecord( signaturePacket ) )
			return( signaturePacket.getHashAlgorithm( ) );

		return( 0 );
	}
	
	/**
	 * Returns TRUE if the first signature is present and reports itself as self-signed.
	 * @return TRUE if the first signature is present and self-signed.
	 */
	public boolean isSelfSigned( )
	{
		return( !RecordIo.isEmptyRecord( signaturePacket ) && signaturePacket.isSelfSigned( ) );
	}
	
	/**
	 * Sets the first signature of the user ID, unless the current one is newer,
	 * in which case the given signature is appended to the additional signatures.
	 * @param signaturePacket Signature to set.
	 * @param newValidityLevel New level of validity.
	 */
	public void setSignature( SignaturePacket signaturePacket, int newValidityLevel )
	{
		// The given signature replaces the first one when there is none yet or it is at least as
		// new; otherwise it becomes an additional signature with the validity level used as its
		// trust level.
		if( RecordIo.isEmptyRecord( this.signaturePacket )
		||  !isNewerThan                 ( signaturePacket ) )
		{
			validity = newValidityLevel;
			this.signaturePacket.append ( signaturePacket.getBytes( ), signaturePacket.getLength( ) );
		}
		else appendSignature ( signaturePacket, newValidityLevel );
	}
	
	/**
	 * Appends a copy of an additional signature.
	 * @param signaturePacket Signature to append.
	 * @param trustLevel Trust level for the signature.
	 */
	public void appendSignature( SignaturePacket signaturePacket, int trustLevel )
	{
		// A separate packet is stored so the caller can reuse its own; the three lists grow
		// together and stay index-aligned, with an empty signer name until one is set.
		SignaturePacket sigPacket = new SignaturePacket( );
		
		sigPacket.append( signaturePacket.getBytes( ), signaturePacket.getLength( ) );
		extraSignatures.add       ( sigPacket );
		trustLevels.appendByte    ( ( byte ) ( trustLevel & 0xFF ) );
		signerNames.add           ( "" );
	}

	/**
	 * Indicates if the first signature of this instance is newer than the one of another instance.
	 * @param otherSqlErrors Other instance of the class.
	 * @return TRUE if this instance's signature is newer.
	 */
	public boolean isNewerThan( SqlErrors otherSqlErrors )
	{
		// Compares with the other instance's first signature; this is a
		// newer-than test.
		return( isNewerThan( otherSqlErrors.signaturePacket ) );
	}

	/**
	 * Indicates if the first signature of this instance is newer than another signature.
	 * @param otherSignature Signature packet to compare with.
	 * @return TRUE if this instance's signature is newer, FALSE otherwise.
	 */
	public boolean isNewerThan( SignaturePacket otherSignature )
	{
		// If there is no signature on this object, we can't be newer!
		if( RecordIo.isEmptyRecord( this.signaturePacket ) )
			return( false );
		
		// If the other signature is empty, this one is newer.
		if( RecordIo.isEmptyRecord( otherSignature ) )
			return( true );
		
		// Compare the timestamps of the signatures.
		return( signaturePacket.getCreationTime( ) > otherSignature.getCreationTime( ) );
	}
	
	/**
	 * Adds all signatures of this object to a list.
	 * @param outList List which will be extended by all signatures.
	 */
	public void collectSignatures( Vector outList )
	{
		// The first signature is only added if present.
		if( !RecordIo.isEmptyRecord( signaturePacket ) )
			outList.add( signaturePacket );
		
		// The stored objects themselves are added, not copies, so changes made through outList
		// affect this object.
		for( int i = 0; i < extraSignatures.size( ); i ++ )
			outList.add( ( PgpPacket ) extraSignatures.get( i ) );
	}	
	
	/**
	 * Signs the user ID with the given key.
	 * If there is no first signature yet, it is filled with default values first.
	 * @param secretKeyPacket Active secret key.
	 * @param secretKeyPass Password for the secret key.
	 * @param trustLevel Trust level for the signature.
	 */
	public void addCertification( SigningKey secretKeyPacket, String secretKeyPass, int trustLevel )
	{
		// Defaults are set only for an empty first signature; an existing one keeps its algorithms
		// and is signed again.
		if( RecordIo.isEmptyRecord( signaturePacket ) )
		{
			signaturePacket.setType( 19 );
			signaturePacket.setHashedType( 19 );
			signaturePacket.setKeyFlags( 15 );
			signaturePacket.setHashAlgorithm( CipherTables.TABLE_A[0] );
			validity                 = 2;
		}
		
		signaturePacket.setExpiryDays( trustLevel );
		signaturePacket.sign( secretKeyPacket, secretKeyPass, userId );
	}

	/**
	 * Indicates if the first signature is present for this user-ID.
	 * @return TRUE if the first signature is present.
	 */
	public boolean hasPrimarySignature( )
	{
		return( !RecordIo.isEmptyRecord( signaturePacket ) );
	}

	/**
	 * Gets the timestamp of the first signature, or the current time.
	 * @return Timestamp of the first signature, or the current time.
	 */
	public long getTimestamp( )
	{
		if( !RecordIo.isEmptyRecord( signaturePacket ) )
			return( signaturePacket.getCreationTime( ) );
		
		// With no signature, the time is read again on each call, so two calls can return
		// different values.
		return( PgpUtil.now( ) );
	}
	
	/**
	 * Gets the signature type of the first signature, or 1 if there is none.
	 * @return Signature type.
	 */
	public int getSignatureType( )
	{
		if( !RecordIo.isEmptyRecord( signaturePacket ) )
			return( signaturePacket.getKeyAlgorithm( ) );

		return( 1 );
	}
	
	/**
	 * Gets the digest algorithm of the first signature, or 2 if there is none.
	 * @return Digest algorithm.
	 */
	public int getDigestAlgorithm( )
	{
		if( !RecordIo.isEmptyRecord( signaturePacket ) )
			return( signaturePacket.getHashAlgorithm( ) );
		
		return( 2 );
	}

	/**
	 * Gets the number of additional signatures.
	 * @return Number of additional signatures.
	 */
	public int getSignatureCount( )
	{
		return( this.extraSignatures.size( ) );
	}
	public SignaturePacket getSignatureAt( int index )
	{
		// Trust levels and signer names share this index range because appendSignature extends all
		// three lists together.
		if( index < 0 || index >= extraSignatures.size( ) )
			throw new PgpException( 508, "Invalid index, should not happen!" );
		
		return( ( SignaturePacket ) extraSignatures.get( index ) );
	}
	
	/**
	 * Gets the trust level for an additional signature.
	 * @param index Index of the signature.
	 * @return Trust for the specified signer.
	 */
	public int getTrustAt( int index )
	{
		if( index < 0 || index >= trustLevels.length( ) )
			throw new PgpException( 508, "Invalid index, should not happen!" );
		
		// The stored byte is signed, so trust levels above 127 come back negative.
		return( trustLevels.getBytes( )[index] );
	}
	
	/**
	 * Sets the trust level for an additional signature.
	 * @param index Index of the signature.
	 * @param trustLevel Level of trust, stored as a single byte.
	 */
	public void setTrustAt( int index, int trustLevel )
	{
		if( index < 0 || index >= trustLevels.length( ) )
			throw new PgpException( 508, "Invalid index, should not happen!" );
		
		trustLevels.setByteAt( index, ( byte ) ( trustLevel & 0xFF ) );
	}

	/**
	 * Gets the first 8 bytes of the subpacket data of an additional signature as text.
	 * @param index Index of the signature.
	 * @return Text for the signature.
	 */
	public String describeSignatureAt( int index )
	{
		textBuffer.clear( );
		// Hex text of the first 8 subpacket bytes; textBuffer is shared, so the returned string
		// must be taken before the next call.
		PgpUtil.appendHex( getSignatureAt( index ).getIssuerKeyId( ), 8, textBuffer );
		
		return( textBuffer.asString( ) );
	}
	
	/**
	 * Gets the name of the signer of an additional signature.
	 * @param index Index of the signature.
	 * @return Name of the signer, or an empty string if it was not set yet.
	 */
	public String getSignerNameAt( int index )
	{
		if( index < 0 || index >= signerNames.size( ) )
			throw new PgpException( 508, "Invalid index, should not happen!" );
		
		return( signerNames.get( index ) );
	}
	
	/**
	 * Sets the name of the signer of an additional signature.
	 * @param index       Index of the signature.
	 * @param signerName Name of the signer.
	 */
	public void setSignerNameAt( int index, String signerName )
	{
		if( index < 0 || index >= signerNames.size( ) )
			throw new PgpException( 508, "Invalid index, should not happen!" );
		
		signerNames.set( index, signerName );
	}
	
	/**
	 * Gets the timestamp of the specified signature.
	 * @param index Index of the signature.
	 * @return Timestamp of the signature.
	 */
	public long getTimestampAt( int index )
	{
		return( getSignatureAt( index ).getCreationTime( ) );
	}
	
	public int getVersionAt( int index )
	{
		return( getSignatureAt( index ).getType( ) );
	}
	public int getSignatureTypeAt( int index )
	{
		return( getSignatureAt( index ).getKeyAlgorithm( ) );
	}
	
	/**
	 * Gets the digest algorithm for a specified signature.
	 * @param index Index of the signature.
	 * @return Digest algorithm.
	 */
	public int getDigestAlgorithmAt( int index )
	{
		return( getSignatureAt( index ).getHashAlgorithm( ) );
	}

	/**
	 * Verifies the first signature, unless this was already done.
	 * @param primaryKey Key to validate the signature with.
	 */
	public void verify( PublicKeyPacket primaryKey )
	{
		// Already verified or known to be unverifiable.
		if( validity == 2 || validity == 4 )
			return;
		
		// No primary signature, so this cannot be verified!
		if( RecordIo.isEmptyRecord( signaturePacket ) )
		{
			validity = 4;
			return;
		}
		
		// Incorrect signature recognized => throw exception.
		if( !signaturePacket.verify( primaryKey, userId ) )
			throw new PgpException( 119, "UserId signature is not valid!" );
		else validity = 2;
	}
	
	@Override
	public Object clone( ) throws CloneNotSupportedException
	{
		// Built field by field because every member is a mutable object; super.clone() would share
		// them with the copy.
		SqlErrors copyObj = new SqlErrors( );
		
		copyObj.setUserId( userId );
		// On the new object the first signature is empty, so setSignature always copies it here
		// along with the validity.
		copyObj.setSignature( signaturePacket, validity );

		for( int i = 0; i < extraSignatures.size( ); i ++ )
		{
			SignaturePacket sigPacket = new SignaturePacket( );
			SignaturePacket extraSig = ( SignaturePacket ) extraSignatures.get( i );
			
			sigPacket.append( extraSig.getBytes( ), extraSig.getLength( ) );
			copyObj.extraSignatures.add    ( sigPacket );
		}
		
		// Trust bytes are copied after the signatures so the three lists stay aligned.
		copyObj.trustLevels.assign        ( trustLevels.getBytes( ), trustLevels.length( ) );
		
		for( int i = 0; i < signerNames.size( ); i ++ )
			copyObj.signerNames.addTruncated( signerNames.get( i ), signerNames.getTag( i ) );
			
		copyObj.textBuffer.assign         ( textBuffer.getBytes( ), textBuffer.length( ) );
		
		return( copyObj );
	}
}

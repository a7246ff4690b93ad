/*
 * Provides an authenticated cipher in GCM form built on GcmOps. The constructor fixes the legal
 * block, key and tag sizes and defaults to a 128-bit key and a 96-bit tag. newEncryptor and
 * newDecryptor build inner engines that capture the tag size in force when they are made. Each
 * engine expands the key into its own BlockState2 and sets up the GCM state with nonce and AAD on
 * its first transform. doFinal then produces or checks the tag, and the encryptor's tag can be
 * read through getBytes only after doFinal has run.
 */
package GardeZa;

public class AesGcmCipher3 extends RedisConnection
{
	public AesGcmCipher3()
		{
		legalBlockSizes = new KeySizeRange[] { new KeySizeRange( 128 , 128 , 0 ) } ;
		// Keys run from 128 to 256 bits in 8-bit steps. Tags run from 96 to 128 bits in 8-bit
		// steps, so the default 96-bit tag is 12 bytes.
		legalKeySizes = new KeySizeRange[] { new KeySizeRange( 128 , 256 , 8 ) } ;
		legalTagSizes = new KeySizeRange[] { new KeySizeRange( 96 , 128 , 8 ) } ;

		keySize = 128 ; blockSize = 128 ; feedbackSize = 128 ;

		// 96 lies inside the tag range set just above, so setTagSize receives a legal value here.
		try
		  { setTagSize( 96 ) ; }
		catch (ConfigException ce)
		  { ; }
		}

	@Override
	public void generateKey() throws ConfigException
	{
		// keySize is in bits, so the default 128 yields 16 random bytes and 256 would yield 32.
		setKey( CryptoUtils3.randomBytes( keySize / 8 ) ) ;
	}

	@Override
	public void generateIv() throws ConfigException
	{
		// The IV is always 12 bytes, whatever the key size.
		setIV( CryptoUtils3.randomBytes( 12 ) ) ;
	}

	@Override
	public BytesHolder newEncryptor( byte [ ] key , byte [ ] iv , byte [ ] aad ) throws ConfigException
	{
		// The tag size is read at this point, so a later setTagSize call does not change an engine
		// that already exists; only init can change it afterwards.
		return new GcmEncryptor( key , iv , aad , getTagSize() ) ;
	}

	@Override
	public BytesHolder newDecryptor( byte [ ] key , byte [ ] iv , byte [ ] aad , byte [ ] tag ) throws ConfigException
	{
		return new GcmDecryptor( key , iv , aad , tag , getTagSize() ) ;
	}

	class GcmEncryptor extends ModeEngine implements BytesHolder
	{
		private BlockState2 state = new BlockState2() ;

		private byte [ ] nonce = null ;

		private byte [ ] aad = null ;

		private int tagBits = 96 ;

		GcmEncryptor(byte [ ] key , byte [ ] iv , byte [ ] aad , int tagBits) throws ConfigException
		{
			super( iv , 16 , 16 , 1 , 1 ) ;

			passThrough = true ;

			finalised = true ;

			closed = true ;

			state.offsets = new int [ 64 ] ;

			this.nonce = iv ;

			this.aad = aad ;

			this.tagBits = tagBits ;

			int [ ] ks = new int [ 64 ] ;

			// expandKey fills state.offsets with the key schedule, and its return value goes into
			// state.runCount for GcmOps. ks is a local array that is not kept.
			state.runCount = BlockOps.expandKey( key , state.offsets , ks ) ;
		}

		@Override
		public void init(byte [ ] nonce , byte [ ] aad , int tagBits)
		{
			this.nonce = nonce ;

			this.aad = aad ;

			this.tagBits = tagBits ;
		}

		@Override
		protected void processBlock() throws Exception
		{
			inputBuffer = transform( inputBuffer ) ;
		}

		protected byte [ ] transform(byte [ ] buffer) throws Exception
		{
			// GCM setup runs whenever state.outPos is not 2. The nonce and AAD must therefore be
			// in place, from the constructor or init, before the first transform.
			if ( state.outPos != 2 )
			  {
				GcmOps.init( state ) ;

				GcmOps.setIv( state , nonce ) ;

				GcmOps.addAad( state , aad ) ;
			  }

			byte [ ] output = new byte [buffer.length] ;

			// crypt reads buffer and writes output here. The decryptor passes the two arrays in
			// swapped positions with false as the flag.
			GcmOps.crypt( state , buffer , output , true ) ;

			return output ;
		}

		protected byte [ ] encryptAndTag(byte [ ] buffer , int offset , int length) throws Exception
		{
			// Only the upper bound is tested: for example, offset 4 with length 10 on an 12-byte
			// array is rejected.
			if ( offset + length > buffer.length )
			  {
				throw new Exception( "Offset and length combination goes beyond bounds of array." ) ;
			  }

			byte [ ] output = new byte [length] ;

			byte [ ] buf = new byte [length] ;

			System.arraycopy( buffer , offset , buf , 0 , length ) ;

			output = transform( buf ) ;

			// The tag length is tagBits / 8, so 96 bits gives 12 bytes and 128 bits gives 16.
			byte [ ] tag = new byte [tagBits / 8] ;

			GcmOps.computeTag( state , tag ) ;

			// The tag is kept here so that getBytes can return it; each doFinal call replaces it.
			state.checksumBytes = tag ;

			return output ;
		}

		@Override
		public byte [ ] doFinal(byte [ ] buffer , int offset , int length) throws Exception
		{
			return encryptAndTag( buffer , offset , length ) ;
		}

		public byte [ ] getBytes()
		{
			return state.checksumBytes ;
		}

		public void setBytes(byte [ ] tag)
		{
		}
	}

	class GcmDecryptor extends ModeEngine implements BytesHolder
	{
		private BlockState2 state = new BlockState2() ;

		private byte [ ] nonce = null ;

		private byte [ ] aad = null ;

		private byte [ ] tag = null ;

		private int tagBits = 96 ;

		GcmDecryptor(byte [ ] key , byte [ ] iv , byte [ ] aad , byte [ ] tag , int tagBits) throws ConfigException
		{
			super( iv , 16 , 16 , 1 , 1 ) ;

			passThrough = true ;

			finalised = true ;

			closed = true ;

			state.offsets = new int [ 64 ] ;

			this.nonce = iv ;

			this.aad = aad ;

			this.tag = tag ;

			this.tagBits = tagBits ;

			int [ ] ks = new int [ 64 ] ;

			state.runCount = BlockOps.expandKey( key , state.offsets , ks ) ;
		}

		@Override
		public void init(byte [ ] nonce , byte [ ] aad , byte [ ] tag , int tagBits)
		{
			this.nonce = nonce ;

			this.aad = aad ;

			this.tag = tag ;

			this.tagBits = tagBits ;
		}

		@Override
		protected void processBlock() throws Exception
		{
			inputBuffer = transform( inputBuffer ) ;
		}

		protected byte [ ] transform(byte [ ] buffer) throws Exception
		{
			if ( state.outPos != 2 )
			  {
				GcmOps.init( state ) ;

				GcmOps.setIv( state , nonce ) ;

				GcmOps.addAad( state , aad ) ;
			  }

			byte [ ] output = new byte [buffer.length] ;

			// The argument order is the reverse of the encryptor's call, and false is passed as
			// the flag.
			GcmOps.crypt( state , output , buffer , false ) ;

			return output ;
		}

		protected byte [ ] decryptAndVerify(byte [ ] data , int offset , int length) throws Exception
		{
			if ( offset + length > data.length )
			  {
				throw new Exception( "Offset and length combination goes beyond bounds of array." ) ;
			  }

			// An empty tag is refused before any decryption work is done.
			if ( tag.length <= 0 )
			  {
				throw new ApiException( "Tag must be specified." ) ;
			  }

			String err = "Failed to decrypt: invalid cipher/tag." ;

			// The received tag must match the configured size exactly, for example 12 bytes for 96
			// bits. A mismatch gets the same code and message as a failed comparison, so the
			// caller cannot tell the two apart.
			if ( ( tagBits / 8 ) != tag.length )
			  {
				throw new ApiException( 2001 , err ) ;
			  }

			byte [ ] buffer = new byte [length] ;

			System.arraycopy( data , offset , buffer , 0 , length ) ;

			byte [ ] buf = transform( buffer ) ;

			byte [ ] t = new byte [tag.length] ;

			// The expected tag is computed only after the whole ciphertext has passed through
			// transform, and it is sized to the received tag.
			GcmOps.computeTag( state , t ) ;

			// The loop checks every byte, and the decrypted bytes are returned only when every
			// byte matches.
			int diff = 0 ;
			for ( int i = 0 ; i < tag.length ; i++ )
			  {
				diff |= t[i] ^ tag[i] ;
			  }
			if ( diff != 0 )
			  {
				throw new ApiException( 2001 , err ) ;
			  }

			return buf ;
		}

		@Override
		public byte [ ] doFinal(byte [ ] buffer , int offset , int length) throws Exception
		{
			return decryptAndVerify( buffer , offset , length ) ;
		}

		public byte [ ] getBytes()
		{
			return tag ;
		}

		public void setBytes(byte [ ] tag)
		{
			// This replaces the expected tag that the next doFinal compares against.
			this.tag = tag ;
		}
	}
}

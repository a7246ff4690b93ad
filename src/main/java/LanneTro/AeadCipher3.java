/*
 * Configures an AEAD cipher with a 128-bit block, a 256-bit key and 12-byte random nonces. It
 * hands out encrypt and decrypt transforms, and each one wraps its own GcmCipher3. createCipher
 * builds an encryptor that produces a tag of the configured length, and createCipherWithAad builds
 * a decryptor that is given the expected tag. Both read the sequence number when they are created,
 * so setSequenceNumber must be called first for it to take effect. The transforms send whole
 * ranges to process and single blocks to processBlock straight to the wrapped cipher.
 */
package LanneTro;

public class AeadCipher3 extends AeadCipher2
{
    /**
     * Copied into each transform when it is created, so later changes do not reach transforms
     * already built.
     */
    private long _sequenceNumber = 0;

    public AeadCipher3( ) {

        legalBlockSizes = new Entry []{ new Entry( 128, 128, 0 ) };
        legalKeySizes = new Entry []{ new Entry( 256, 256, 0 ) };

        validTagLengths = new Entry []{ new Entry( 128, 128, 64 ) };
        keySize = 256;

        blockSize = 128;

        feedbackSize = blockSize;

        try {

            // Requests a 128-bit tag; a CryptoException2 here is ignored, so construction still
            // completes.
            setTagLength( blockSize );
        }
        catch ( @SuppressWarnings( "unused" ) CryptoException2 ex ) {

        }
    }

    @Override
    protected boolean isTagLengthSupported(
        int tagLength ) {

        // Only 64 and 96 pass; every other length, 128 included, returns false.
        switch ( tagLength ) {

        case   64:
        case   96:
            return true;
        }
        return false;
    }

    @Override
    public void generateKey( )
        throws
            CryptoException3 {

        // keySize / 8 gives 32 random key bytes.
        setKey( CryptoUtils3.randomBytes( keySize / 8 ) );
    }

    @Override
    public void generateNonce( )
        throws
            CryptoException3 {

        // Always 12 random bytes, independent of the block size.
        setNonce( CryptoUtils3.randomBytes( 12 ) );
    }

    public void setSequenceNumber(
        long sequenceNumber ) {

        _sequenceNumber = sequenceNumber;
    }

    @Override
    public AeadTransform createCipher(
        byte [] key,
        byte [] iv,
        byte [] aad )
        throws
            CryptoException3 {

        // The tag length is read at this point, so setTagLength must be called before this.
        return new AeadEncryptor( key, iv, aad, getTagLength( ), _sequenceNumber );
    }

    @Override
    public AeadTransform createCipherWithAad(
        byte [] key,
        byte [] iv,
        byte [] aad,
        byte [] msgTag )
        throws
            CryptoException3 {

        // The decryptor takes msgTag as the expected tag and uses a fixed 16-byte tag length
        // instead of getTagLength.
        return new AeadDecryptor( key, iv, aad, msgTag, _sequenceNumber );
    }

    class AeadDecryptor extends BlockCipherMode3 implements AeadTransform
    {
        private GcmCipher3 _alg = new GcmCipher3( );

        AeadDecryptor(
            byte [] key,
            byte [] iv,
            byte [] aad,
            byte [] msgTag,
            long    sequenceNumber )
            throws
                CryptoException3  {

            super( iv, 16, 16, 1, 1 );

            direct = true;

            started = true;
    		finished = true;

            try {

                // The tag length is fixed at 16 and the last argument is false for decryption;
                // init failures are raised to the caller.
                _alg.init( key, iv, aad, msgTag, 16, sequenceNumber, false );
            }
            catch ( Exception e ) {

                // Wrapping the failure in an unchecked IllegalArgumentException lets it pass the
                // declared CryptoException3.
                throw new IllegalArgumentException( e );
            }
        }

        @Override
        protected void processBlock( )
            throws
                Exception {

            workingBlock = _alg.decrypt( workingBlock );
        }

        @Override
        public byte [] process(
            byte [] buffer,
            int offset,
            int count )
            throws
                Exception {

            // Passes the whole range to the wrapped cipher in one call and returns its output.
            return _alg.processRange( buffer, offset, count );
        }

        public byte [] getTag( ) {

            // Returns the tag held by the wrapped cipher, which init set from msgTag or setTag
            // replaced later.
            return _alg.getTag( );
        }

        public void setTag(
            byte [] tag ) {

            _alg.setTag( tag );
        }
    }

    class AeadEncryptor extends BlockCipherMode4 implements AeadTransform
    {
        private GcmCipher3 _alg = new GcmCipher3( );

        AeadEncryptor(
            byte [] key,
            byte [] iv,
            byte [] aad,
            int     tagLength,
            long    sequenceNumber )
            throws
                CryptoException3  {

            super( iv, 16, 16, 1, 1 );

            direct = true;

            started = true;
    		finished = true;

            try {

                // No tag is passed and the last argument is true for encryption; init failures are
                // raised as in the decryptor.
                _alg.init( key, iv, aad, null, tagLength, sequenceNumber, true );
            }
            catch ( Exception e ) {

                throw new IllegalArgumentException( e );
            }
        }

        @Override
        protected void processBlock( )
            throws
                Exception {

            workingBlock = _alg.encrypt( workingBlock );
        }

        @Override
        public byte [] process(
            byte [] buffer,
            int offset,
            int count )
            throws
                Exception {

            return _alg.processRange( buffer, offset, count );
        }

        public byte [] getTag( ) {

            return _alg.getTag( );
        }

        public void setTag(
            byte [] tag ) {

            // The encryptor produces its own tag, which is read with getTag, so any attempt to set
            // one is refused.
            throw(
                new EncodingException( "Encrypt can not set tag." )
            );
        }
    }
}

package GardeZa;

/**
 * Encapsulate a payload for encryption.
 */
class EncryptionBlock extends BlockCipherBase2
{
  private Rc4Cipher cipherState = new Rc4Cipher();

  EncryptionBlock( byte myKey[], byte payload[], int offset1, int offset2 )
  {
    super( payload, 8, 8, offset1, offset2 );

    cipherState.setKey( myKey );

    super.keyed     = true;
    super.padInput  = true;
    super.padOutput = true;
  }

  @Override
  protected void process() throws Exception
  {
    CipherUtil4.apply( super.buffer, cipherState );
  }
}

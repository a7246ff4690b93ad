/*
 * Applies a cipher state, keyed once in the constructor, to the payload region given by the two
 * offsets, one block at a time as the base engine buffers them.
 */
package GardeZa;

/**
 * Encapsulate a payload for encryption.
 */
class EncryptionBlock extends ModeEngine
{
  private Rc4Cipher cipherState = new Rc4Cipher();

  EncryptionBlock( byte myKey[], byte payload[], int offset1, int offset2 )
  {
    super( payload, 8, 8, offset1, offset2 );

    cipherState.setKey( myKey );

    super.passThrough     = true;
    super.finalised  = true;
    super.closed = true;
  }

  @Override
  protected void processBlock() throws Exception
  {
    CipherUtil4.apply( super.inputBuffer, cipherState );
  }
}

package LanneTro;

import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stateless RC2 cipher (CBC mode, PKCS5 padding).
 */
public class Rc2Cipher2
{
  /**
   * Encrypt data with RC2 in CBC mode.
   * @param data       plaintext
   * @param key        RC2 key bytes
   * @param iv         initialization vector
   * @param effectiveKeyBits effective key size in bits
   * @return ciphertext
   */
  public static byte[] encrypt( byte[] data, byte[] key, byte[] iv, int effectiveKeyBits )
    throws Exception
  {
    SecretKeySpec ks = new SecretKeySpec( key, "RC2" );
    Cipher cipher = Cipher.getInstance( "RC2/CBC/PKCS5Padding" );
    // The effective key bits are set apart from the key length. The IV must be 8 bytes, the RC2
    // block size, or init throws.
    cipher.init( Cipher.ENCRYPT_MODE, ks, new RC2ParameterSpec( effectiveKeyBits, iv ) );
    return cipher.doFinal( data );
  }

  /**
   * Decrypt data with RC2 in CBC mode.
   * @param data       ciphertext
   * @param key        RC2 key bytes
   * @param iv         initialization vector
   * @param effectiveKeyBits effective key size in bits
   * @return plaintext
   */
  public static byte[] decrypt( byte[] data, byte[] key, byte[] iv, int effectiveKeyBits )
    throws Exception
  {
    SecretKeySpec ks = new SecretKeySpec( key, "RC2" );
    Cipher cipher = Cipher.getInstance( "RC2/CBC/PKCS5Padding" );
    cipher.init( Cipher.DECRYPT_MODE, ks, new RC2ParameterSpec( effectiveKeyBits, iv ) );
    // doFinal throws BadPaddingException when the key, IV or ciphertext do not match.
    return cipher.doFinal( data );
  }

  /**
   * Stream-encrypt data, passing the plaintext through each non-null handler as well.
   */
  public static void encryptStream(
    byte[] prefix, InputStream in, OutputStream out,
    byte[] key, byte[] iv, int effectiveKeyBits,
    Digest3[] dgst ) throws Exception
  {
    SecretKeySpec ks = new SecretKeySpec( key, "RC2" );
    Cipher cipher = Cipher.getInstance( "RC2/CBC/PKCS5Padding" );
    cipher.init( Cipher.ENCRYPT_MODE, ks, new RC2ParameterSpec( effectiveKeyBits, iv ) );

    // The prefix is encrypted ahead of the stream, so it becomes part of the ciphertext. update
    // returns null while less than one block is buffered. Both prefix and dgst must be non-null.
    byte[] head = cipher.update( prefix );
    if( head != null ) out.write( head );
    for( int i = 0; i < dgst.length; ++i ) {
      // Each digest is reset first, so earlier state is dropped, and then it is fed the prefix in
      // plaintext.
      if( dgst[ i ] != null ) { dgst[ i ].reset(); dgst[ i ].update( prefix, 0, prefix.length, prefix, 0 ); }
    }

    // The read buffer is 0x100000 = 1,048,576 bytes.
    byte[] buf = new byte[ 0x100000 ];
    int len = 0;
    // The loop ends when read returns -1 or 0.
    while( ( len = in.read( buf ) ) > 0 ) {
      out.write( cipher.update( buf, 0, len ) );
      for( int i = 0; i < dgst.length; ++i ) {
        if( dgst[ i ] != null ) dgst[ i ].update( buf, 0, len, buf, 0 );
      }
    }
    // PKCS5 padding adds 1 to 8 bytes. For example, 20 bytes of plaintext become 24, and 16 bytes
    // also become 24.
    out.write( cipher.doFinal() );
    for( int i = 0; i < dgst.length; ++i ) {
      if( dgst[ i ] != null ) dgst[ i ].finish( buf, 0, 0 );
    }
  }

  /**
   * Stream-decrypt data.
   */
  public static void decryptStream(
    InputStream in, OutputStream out,
    byte[] key, byte[] iv, int effectiveKeyBits) throws Exception
  {
    SecretKeySpec ks = new SecretKeySpec( key, "RC2" );
    Cipher cipher = Cipher.getInstance( "RC2/CBC/PKCS5Padding" );
    cipher.init( Cipher.DECRYPT_MODE, ks, new RC2ParameterSpec( effectiveKeyBits, iv ) );

    byte[] buf = new byte[ 0x100000 ];
    int len = 0;
    while( ( len = in.read( buf ) ) > 0 ) {
      out.write( cipher.update( buf, 0, len ) );
    }
    out.write( cipher.doFinal() );
  }

  /**
   * Get the block size of the initialized cipher.
   */
  public static int getBlockSize( byte[] key, byte[] iv, int effectiveKeyBits )
    throws Exception
  {
    // A fresh cipher is built on each call, so no state is kept between calls. RC2 reports a block
    // size of 8.
    SecretKeySpec ks = new SecretKeySpec( key, "RC2" );
    Cipher cipher = Cipher.getInstance( "RC2/CBC/PKCS5Padding" );
    cipher.init( Cipher.ENCRYPT_MODE, ks, new RC2ParameterSpec( effectiveKeyBits, iv ) );
    return cipher.getBlockSize();
  }
}

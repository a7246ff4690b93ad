/*
 * Decrypts a stream whose header holds a salt, wrapped key material and a verifier, using a key
 * derived from a password. The constructor reads the whole header and derives two keys in turn,
 * the second from the salt and the unwrapped key value. It leaves cipherStream set to the payload
 * decryptor. read() hands out bytes from a decrypted buffer that fillBuffer refills in chunks of
 * up to 65536 bytes until remaining payload bytes have been taken. Reads must be sequential,
 * because the one decryptor carries its state from chunk to chunk.
 */
package LanneTro;

import java.io.IOException;
import java.io.InputStream;

public class DecryptingInputStream extends InputStream
{
  private InputStream inputStream;
  private SymmetricCipher cipher = null;
  private StreamCodec cipherStream = null;
  /**
   * Payload byte count to decrypt; the constructor subtracts the header size from the caller's
   * total.
   */
  private long remaining = 0;
  private int bufferLength = 0;
  private int bufferPos = 0;
  /**
   * Payload bytes taken from inputStream so far; fillBuffer compares this with remaining to spot
   * the last chunk.
   */
  private int bytesRead = 0;
  private byte[] buffer = null;

  public DecryptingInputStream(InputStream inputStream, byte[] passwordBytes, long remaining)
  throws IOException, ServiceException
  {
    try
    {
      this.inputStream = inputStream;
      this.remaining = remaining;
      
      // All header integers are little-endian; this length sizes the salt array that follows it.
      int saltLength = readInt16();
      byte[] rgbSalt = new byte[saltLength];
      // Reads are repeated until the whole field is filled, as a single read may return fewer bytes.
      readFully(rgbSalt);
      int passwordVerifierLength = readInt32();
      // The 6 covers the 2-byte salt length field and the 4-byte verifier length field. For
      // example, a total of 1000 with a 16-byte salt and a 100-byte verifier block leaves 878
      // payload bytes.
      this.remaining -= 6 + saltLength + passwordVerifierLength;
      int passwordVerifierPrefix = readInt16();
      int passwordVerifier = readInt16();
      int keyBitSize = readInt16();
      int encAlg = readInt16();
      // Only values with the lowest bit set are accepted.
      if((encAlg & 0x01) != 0x01)
      throw new ServiceException(702, "Not implemented.");
      int keyValue_length = readInt16();
      byte[] keyValue = new byte[keyValue_length];
      readFully(keyValue);
      byte[] passwordVerifierBytes = new byte[4];
      readFully(passwordVerifierBytes);
      int passwordVerifier2_length = readInt16();
      byte[] passwordVerifier2 = new byte[passwordVerifier2_length];
      readFully(passwordVerifier2);

      cipher = CryptoUtils2.createSymmetricCipher("aes");
      CryptoUtils2.setBlockSize(cipher, 1);
      
      Sha1Digest digest = new Sha1Digest();
      digest.reset();
      digest.update(passwordBytes, 0, passwordBytes.length);
      byte[] hashValue = digest.computeHash();
      
      // The key is the expanded password hash cut to keyBitSize/8 bytes, for example 16 bytes when
      // keyBitSize is 128.
      byte[] passwordKey = buildHmacKey(hashValue);
      passwordKey = StringUtil4.truncate(passwordKey, 0, (keyBitSize/8));
      
      // This first decryptor, given the salt as its second argument, serves only to unwrap
      // keyValue.
      cipherStream = cipher.newDecryptor(passwordKey, rgbSalt);
      byte[] expKeyValue = cipherStream.transformAll(keyValue, 0, keyValue.length);
      
      digest.reset();
      // The second key comes from hashing the salt and then the unwrapped key value without its
      // last 16 bytes.
      digest.processInto(rgbSalt, 0, rgbSalt.length, rgbSalt, 0);
      digest.update(expKeyValue, 0, expKeyValue.length - 16);
      byte[] passwordKey2 = buildHmacKey(digest.computeHash());
      passwordKey2 = StringUtil4.truncate(passwordKey2, 0, (keyBitSize/8));
      
      // This decryptor replaces the first one and is the one fillBuffer uses for the payload.
      cipherStream = cipher.newDecryptor(passwordKey2, rgbSalt);
      cipherStream.transform(passwordVerifier2, 0, passwordVerifier2.length,
          passwordVerifier2, 0);
    }
    catch(Exception e)
    {
      // Any exception while reading the header or building the keys is reported as code 199.
      throw new ServiceException(199, "Error creating keys.");
    }
  }
  
  /**
   * Expands a digest to twice its length. Each half is the SHA-1 of a 64-byte block filled with a
   * fixed byte and XORed with the key's leading bytes: the 0x36 block gives the first half and the
   * 0x5C block the second. With a 20-byte key the result is 40 bytes.
   */
  private byte[] buildHmacKey(byte[] key)
  {
    byte[] out = new byte[key.length * 2];

    try
    {
      byte[] ipad = new byte[64];
      for(int i = 0; i < ipad.length; i++)
      {
        ipad[i] = (byte)0x36;
        if(i < key.length)
          ipad[i] = (byte)(ipad[i] ^ key[i]);
      }
      
      Sha1Digest digest = new Sha1Digest();
      byte[] hashValue = digest.digest(ipad);
      System.arraycopy(hashValue, 0, out, 0, hashValue.length);
      
      byte[] opad = new byte[64];
      for(int i = 0; i < opad.length; i++)
      {
        opad[i] = (byte)0x5C;
        if(i < key.length)
          opad[i] = (byte)(opad[i] ^ key[i]);
      }

      hashValue = digest.digest(opad);
      System.arraycopy(hashValue, 0, out, hashValue.length, hashValue.length);
    }
    catch(Exception e)
    {
      throw new ServiceException(199, "Error creating keys.");
    }
    
    return out;
  }
  
  private int readInt16()
  throws IOException
  {
    return readLittleEndian(2);
  }

  private int readInt32()
  throws IOException
  {
    return readLittleEndian(4);
  }

  /**
   * Reaching the end of the stream before the array is full raises an IOException.
   */
  private void readFully(byte[] b)
  throws IOException
  {
    int off = 0;
    while(off < b.length)
    {
      int n = inputStream.read(b, off, b.length - off);
      if(n == -1)
      throw new IOException("Could not read from underlying input stream.");
      off += n;
    }
  }

  /**
   * Reads the bytes one at a time and fails on end of stream, so a field is never returned half
   * filled.
   */
  private int readLittleEndian(int size)
  throws IOException
  {
    byte[] buffer = new byte[size];
    for(int i = 0; i < size; i++)
    {
      int ch = inputStream.read();
      if(ch == -1)
      throw new IOException("Could not read from underlying input stream.");
      buffer[i] = (byte)ch;
    }
    
    return bytesToInt(buffer, 0, size);
  }
  
  /**
   * Converts little-endian bytes to an int.
   */
  private int bytesToInt(byte[] buffer, int offset, int size)
  throws IOException
  {
    int n = 0;
    // Walks from the last byte to the first, so the last byte ends up most significant. For
    // example, bytes 0x34, 0x12 give 0x1234 (4660), and a 4-byte value whose top bit is set comes
    // out negative.
    for(int i = size - 1; i >= 0; i--)
    n = (n << 8) + (0xff & buffer[offset + i]);
    
    return n;
  }

  @Override
  public int read(byte[] b, int off, int len)
  throws IOException
  {
    // Stops at the end of the stream and returns the count so far, or -1 when no byte was left.
    int i = 0;
    for(; i < len; i++)
    {
      int ch = read();
      if(ch == -1)
      break;
      b[off + i] = (byte)ch;
    }

    return (i == 0 && len > 0) ? -1 : i;
  }

  @Override
  public int read()
  throws IOException
  {
    // bufferPos is reset before the refill, so the new chunk is read from its start.
    if(bufferPos >= bufferLength)
    {
      bufferPos = 0;
      if(!fillBuffer())
      return -1;
    }
    
    // The mask gives 0 to 255, which leaves -1 free to mean end of stream.
    return buffer[bufferPos++] & 0xFF;
  }
  
  private boolean fillBuffer()
  throws IOException
  {
    byte[] buffer1 = new byte[65536];
    // left drops to zero once the payload is used up, which ends the stream without reading
    // inputStream again.
    long left = remaining - bytesRead;
    if(left <= 0)
    return false;
    // The read is capped at left, so bytesRead can reach remaining exactly and never passes it.
    int count = inputStream.read(buffer1, 0, (int)Math.min(buffer1.length, left));
    if(count < 0)
    return false;
    
    bytesRead += count;
 
    // Only when the bytes read reach exactly the remaining count is the final transform run, which
    // flushes the cipher; reads are capped so the count is never overshot.
    if(bytesRead == remaining)
    {
      try
      {
        buffer = cipherStream.transformAll(buffer1, 0, count);
      }
      catch(Exception e)
      {
        throw new ServiceException(199, "Error decrypting data.");
      }
      
      bufferLength = buffer.length;
    }
    else
    {
      // The output buffer has 16 bytes of room beyond the largest possible read.
      buffer = new byte[65552];
      try
      {
        bufferLength = cipherStream.transform(buffer1, 0, count, buffer, 0);
      }
      catch(Exception e)
      {
        throw new ServiceException(199, "Error decrypting data.");
      }
    }
    
    return true;
  }
}

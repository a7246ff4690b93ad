/*
 * Collects written bytes in a buffer and passes them through a cipher before they reach the
 * wrapped stream. A full buffer goes through cipher.update so that cipher state carries across
 * chunks. flush and close push whatever is left through doFinal.
 */
package GardeZa;

import java.io.IOException;
import java.io.OutputStream;

class EncryptingOutputStream extends OutputStream {
  private java.io.OutputStream out = null;
  private CipherInstance cipher = null;
  private byte[] buffer = null;
  private int count = 0;
  private int chunkIndex = 0;
  private int totalWritten = 0;
  private int markPosition = -1;
  private boolean closed = false;

  public EncryptingOutputStream(java.io.OutputStream out, CipherInstance cipher) {

    this.out = out;
    this.cipher = cipher;
    buffer = new byte[CryptoUtils3.getMaxValue(cipher) * 10000];
  }

  @Override
  public void flush() throws IOException {
    this.encryptAndWrite(true);
    out.flush();
  }

  @Override
  public void write(int b) throws ApiException {

      if (count >= buffer.length) {
        this.encryptAndWrite(false);
      }
      buffer[count++] = (byte) b;
  }

  @Override
  public void write(byte[] b) throws ApiException
  {
    write(b, 0, b.length);
  }

  @Override
  public void write(byte[] b, int off, int len)
  {

		  int c = 0;
		  while ( c < len )
		  {
			  if ( count >= buffer.length ) 
			  {
				  this.encryptAndWrite(false);
			  }
			  // Copies as much as fits: with a buffer of 100, count 90 and len 25, 10 bytes are
			  // copied, the full buffer is encrypted, and the remaining 15 follow.
			  int ln = Math.min( len - c, buffer.length - count );
			  System.arraycopy(b, off + c, buffer, count, ln );
			  c += ln;
			  count += ln;
		  }
  }

  public void encryptAndWrite(boolean last) 
  {

	  // An empty buffer makes no cipher call, so a flush with nothing buffered writes nothing.
	  if (count == 0) return;

	  try {
		  // Only a full buffer that is not the last chunk uses update; a partial buffer, or any
		  // call with last set, ends the operation with doFinal.
		  if (count == buffer.length && !last)
		  {
			  byte[] tmpbuf = new byte[ CryptoUtils3.getMinValue(cipher) * 10000];
			  int outLen = cipher.update(buffer,0,count,tmpbuf,0);
			  out.write(tmpbuf,0,outLen);
		  }
		  else 
		  {
			  out.write(cipher.doFinal(buffer,0,count));
		  }
	  } 
		catch (Exception err) 
		{
          // Any cipher or stream failure is rethrown as ApiException code 2801.
          throw new ApiException(2801,"Error Encrypting data: " + ApiException.describe(err));
      }
      // The count is reset only after the output succeeded.
      count = 0;
  }

  @Override
  public void close() throws IOException {

    this.flush();
    out.close();
  }
}

/*
 * Decompresses a data stream in two stages. inflateChunk optionally base64-decodes incoming chunks
 * and feeds them to a parser that holds this writer, keeping any bytes the parser does not consume
 * for the next chunk. write collects bytes in a 64 KiB buffer and passes them to the Inflater in
 * batches, and the inflated blocks go to the output as data or digest data. finish must be called
 * last: it inflates what remains, marks the final block and requires the parser to have completed.
 */
package LanneTro;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

class DecompressingWriter implements ByteWriter
{
  private ByteSink2 output;
  private SignedDataParser inflater;
  private byte data[];
  private int dataLength;
  private byte buffer[];
  private Inflater decoder;
  private Base64Encoder base64Decoder;
  private boolean flushAsDigest;

  DecompressingWriter(ByteSink2 output, String headers, boolean flushAsDigest)
  {
    this.output = null;
    this.inflater = null;
    this.data = new byte[0];
    this.dataLength = 0;
    this.buffer = new byte[65536];
    this.decoder = new Inflater();
    this.base64Decoder = null;
    this.flushAsDigest = false;
    this.output = output;
    this.flushAsDigest = flushAsDigest;
    this.inflater = new SignedDataParser(this);
    String lowerHeaders = headers.toLowerCase();
    // Both substrings are searched anywhere in the lower-cased headers, not as one header line, so
    // base64 decoding turns on whenever both words appear.
    if(lowerHeaders.indexOf("content-transfer-encoding") != -1 && lowerHeaders.indexOf("base64") != -1)
      this.base64Decoder = new Base64Encoder();

  }

  public int inflateChunk(byte chunk[], int offset, int length)
  {
    try
    {
      if(this.base64Decoder != null)
      {
        chunk = this.base64Decoder.decode(chunk, offset, length);
        offset = 0;
        length = chunk.length;
      }
      // Unconsumed bytes from earlier calls are placed in front of the new chunk, so a structure
      // split across chunks is parsed once it is whole.
      byte combined[] = new byte[this.data.length + length];
      System.arraycopy(this.data, 0, combined, 0, this.data.length);
      System.arraycopy(chunk, offset, combined, this.data.length, length);
      int consumed = this.inflater.parse(combined, 0);
      // Keeps only the tail past what the parser consumed. For example, 10 held bytes plus a
      // 100-byte chunk with 80 consumed leaves 30 bytes held for the next call.
      this.data = new byte[combined.length - consumed];
      System.arraycopy(combined, consumed, this.data, 0, combined.length - consumed);
      return consumed;
    }
    catch(Exception ex)
    {
      if(ex instanceof PgpException)
      {
        PgpException pgpException = (PgpException)ex;
        // Code 447 means the input ended early and is reported as missing data; every other
        // failure becomes a 501 decompression error.
        if(pgpException.getCode() == 447)
          throw new ProtocolErrorException(ex, 447, "Missing data.");

      }
      throw new ProtocolErrorException(ex, 501, "Decompression failed.");
    }
  }

  public void write(byte bytes[], int offset, int length)
  {
    // A batch is decoded once the held bytes plus the new ones reach the buffer size. With 60000
    // held and 6000 arriving, 66000 is at least 65536, so all 66000 bytes are decoded and the
    // buffer is emptied; otherwise they are just appended.
    if(this.dataLength + length >= this.buffer.length)
    {
      byte combined[] = new byte[this.dataLength + length];
      System.arraycopy(this.buffer, 0, combined, 0, this.dataLength);
      System.arraycopy(bytes, offset, combined, this.dataLength, length);
      decodeBlocks(combined, 0, combined.length, false);
      this.dataLength = 0;
    }
    else
    {
      System.arraycopy(bytes, offset, this.buffer, this.dataLength, length);
      this.dataLength += length;
    }
  }

  private void decodeBlocks(byte bytes[], int offset, int length, boolean last)
  {
    this.decoder.setInput(bytes, offset, length);
    byte block[] = new byte[65536];
    // Each block is inflated one step ahead of the one being written, because only a following
    // empty result shows that the current block is the last one.
    int count = inflate(block);
    while(count > 0)
    {
      byte next[] = new byte[65536];
      int nextCount = inflate(next);
      // A block is flagged as last only during finish and only when the next inflate yields
      // nothing.
      boolean isLast = last && nextCount <= 0;
      if(this.flushAsDigest)
        this.output.writeDigestData(block, 0, count, isLast);
      else
        this.output.writeData(block, 0, count, isLast);
      block = next;
      count = nextCount;
    }
  }

  // The content is ZLIB-compressed (RFC 3274); a corrupt stream fails as in inflateChunk.
  private int inflate(byte block[])
  {
    try
    {
      return this.decoder.inflate(block, 0, block.length);
    }
    catch(DataFormatException ex)
    {
      throw new ProtocolErrorException(ex, 501, "Decompression failed.");
    }
  }

  public void finish()
  {
    if(this.dataLength > 0)
      decodeBlocks(this.buffer, 0, this.dataLength, true);

    // The parser must have reached its end by now, or the stream is reported as having no more
    // data (447).
    if(!this.inflater.complete)
      throw new ProtocolErrorException(447, "No more data.");

    // Frees the Inflater's native resources; the writer cannot decode again after this.
    this.decoder.end();
  }
}

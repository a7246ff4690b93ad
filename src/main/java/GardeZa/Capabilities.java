package GardeZa;

import java.io.InputStream;

/**
 * A stream of raw deflate data, inflated as it is read: CheckedInputStream under the name the
 * GZIP and ZLIB streams and the compressed packets use.
 */
public class Capabilities extends CheckedInputStream
{
  public Capabilities(InputStream stream)
  {
    super(stream);
  }

  public Capabilities(InputStream stream, StreamInflater inflater, int inBufferSize)
  {
    super(stream, inflater, inBufferSize);
  }
}

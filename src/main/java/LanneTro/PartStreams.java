package LanneTro;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The input and output of a MIME part being decoded or encoded, with uuencoding besides Base64
 * and quoted-printable.
 */
class PartStreams extends Pipeline
{
  public PartStreams(Object listener, Object owner)
  {
    super(listener, owner);
  }

  /**
   * Skips the input up to and including the "begin <mode> <name>" line.
   */
  public void readUuHeader() throws IOException
  {
    String line;
    while ((line = readLine()) != null)
    {
      if (line.startsWith("begin "))
        return;
    }
  }

  /**
   * Decodes uuencoded lines to the output until the zero-length line or "end".
   */
  public void decodeUu() throws IOException
  {
    String line;
    while ((line = readLine()) != null)
    {
      if (line.length() == 0)
        continue;
      if (line.startsWith("end"))
        break;
      int count = (line.charAt(0) - 32) & 63;
      if (count == 0)
        break;
      byte[] decoded = new byte[count];
      int n = 0;
      for (int i = 1; n < count && i < line.length(); i += 4)
      {
        int c0 = uuValue(line, i);
        int c1 = uuValue(line, i + 1);
        int c2 = uuValue(line, i + 2);
        int c3 = uuValue(line, i + 3);
        decoded[n++] = (byte) ((c0 << 2) | (c1 >> 4));
        if (n < count)
          decoded[n++] = (byte) (((c1 & 15) << 4) | (c2 >> 2));
        if (n < count)
          decoded[n++] = (byte) (((c2 & 3) << 6) | c3);
      }
      output.write(decoded, 0, n);
    }
  }

  private static int uuValue(String line, int index)
  {
    return index < line.length() ? (line.charAt(index) - 32) & 63 : 0;
  }

  /**
   * Reads one line of the input, without its line break; null at the end of the input.
   */
  private String readLine() throws IOException
  {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    int b;
    while ((b = input.read()) >= 0)
    {
      if (b == '\n')
        return line.toString("ISO-8859-1");
      if (b != '\r')
        line.write(b);
    }
    return line.size() > 0 ? line.toString("ISO-8859-1") : null;
  }
}

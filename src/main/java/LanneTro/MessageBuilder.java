package LanneTro;

import java.io.ByteArrayOutputStream;

/**
 * Encodes data by format number: 3 is URL (percent) encoding; 1 (Base64) and 2
 * (quoted-printable) are handed to Pipeline. Set the input, call process, read the output.
 */
class MessageBuilder
{
  private int mode = 1;
  private byte[] input = new byte[0];
  private byte[] output = new byte[0];
  /** The characters URL encoding leaves as they are, besides letters and digits. */
  private boolean[] escaped = new boolean[128];

  public MessageBuilder(Object listener, Object owner)
  {
    escaped['-'] = true;
    escaped['_'] = true;
    escaped['.'] = true;
    escaped['~'] = true;
  }

  public void setMode(int mode)
  {
    this.mode = mode;
  }

  /**
   * Whether URL encoding takes the character as already escaped and leaves it as it is (true) or
   * writes it as %XX (false): '/' stays in a path, '=' and '&' in a form-encoded query.
   */
  public void setEscaped(char c, boolean value)
  {
    if (c < 128)
      escaped[c] = value;
  }

  public void setInput(byte[] data)
  {
    this.input = data;
    this.output = new byte[0];
  }

  public byte[] getOutput()
  {
    return output;
  }

  /** Encodes the input in the set format. */
  public void process()
  {
    if (mode == 3)
    {
      output = encodeUrl(input);
    }
    else
    {
      Pipeline pipeline = new Pipeline(null, null);
      pipeline.setEncoding(mode);
      pipeline.setInput(input);
      pipeline.encode();
      output = pipeline.getOutput();
    }
  }

  /** Releases the data held. */
  public void dispose()
  {
    input = new byte[0];
    output = new byte[0];
  }

  private byte[] encodeUrl(byte[] in)
  {
    final String hex = "0123456789ABCDEF";
    ByteArrayOutputStream url = new ByteArrayOutputStream(in.length + in.length / 2);
    for (int i = 0; i < in.length; i++)
    {
      int c = in[i] & 0xff;
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
          || (c < 128 && escaped[c]))
      {
        url.write(c);
      }
      else
      {
        url.write('%');
        url.write(hex.charAt(c >> 4));
        url.write(hex.charAt(c & 0xf));
      }
    }
    return url.toByteArray();
  }
}

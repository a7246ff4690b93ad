/*
 * Static helpers: one splits a string on dots into a list, one drains an input stream into a text
 * buffer, and one copies a certificate's key parameters into a new object.
 */
package LanneTro;

import java.io.IOException;
import java.io.InputStream;

class StreamUtil
{
  public static void forEachToken(String str, DataList output)
  {
    DelimitedTokenizer2 tokens = new DelimitedTokenizer2();
    tokens.setInput(str, ".");
    tokens.setSkipDelims(false);

    while (tokens.hasMoreTokens())
    {
      String token = tokens.nextToken();
      output.add(token);
    }
  }


  public static void pumpStream(InputStream stream, TextBuffer3 buffer)
  throws EncodingException
  {
    byte buff[] = new byte[128 * 1024];
    int count = 0;
    try
    {
      // Reads 128 KiB chunks until read returns -1 or 0. An IOException is rethrown as
      // EncodingException code 113, carrying the original message.
      while ((count = stream.read(buff)) > 0)
      {
        buffer.append(buff, count);
      }
    }
    catch (IOException e2)
    {
      throw (new EncodingException(113, "An I/O exception has occurred: " + EncodingException.messageOf(e2)));
    }
  }


  public static EccKeyParams2 copyToBuffer(CertificateRecord dotNetCertificate)
  {
    EccKeyParams2 copy = new EccKeyParams2();
    copy.copyFrom(EcOperation.getKeyFromCertificate(dotNetCertificate));
    return copy;
  }
}

package LanneTro;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * One entry of a subject alternative name: the context-specific tag gives its type (1 email,
 * 2 dns, 4 dirname, 6 uri, 7 ip, 8 rid) and the content its value. An ip is stored as the
 * address bytes, the other types as their text.
 */
class ConnectionContext2 extends BerDecoder
{
  String value = null;
  int type = 0;

  ConnectionContext2()
  {
    // Any context-specific tag is accepted when decoding.
    checkTag = false;
  }

  @Override
  public void encodeTo(DerWriter3 o) throws ConfigException
  {
    content = ((expectedTag & 31) == 7) ? addressBytes(value) : ByteUtils.toRawBytes(value);
    super.encodeTo(o);
  }

  @Override
  protected void onComplete()
  {
    type = tag & 31;
    value = (type == 7) ? addressText(content) : ByteUtils.toRawText(content);
  }

  private static byte[] addressBytes(String text) throws ConfigException
  {
    try
    {
      return InetAddress.getByName(text.trim()).getAddress();
    }
    catch (UnknownHostException ex)
    {
      throw new ConfigException(ex, 222, "Invalid IP address in SubjectAltNames: " + text);
    }
  }

  private static String addressText(byte[] address)
  {
    try
    {
      return InetAddress.getByAddress(address).getHostAddress();
    }
    catch (UnknownHostException ex)
    {
      return ByteUtils.toRawText(address);
    }
  }
}

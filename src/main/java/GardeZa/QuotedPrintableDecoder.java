/*
 * Decodes quoted-printable bytes across calls. Each call joins the leftover bytes with the new
 * input, turns =XX escapes into bytes, drops soft line breaks and copies other bytes unchanged.
 */
package GardeZa;

class QuotedPrintableDecoder
{
  /**
   * Unfinished tail of the previous call, such as a lone '=' or '=4', kept so an escape split
   * across calls still decodes.
   */
  byte[] pending = new byte[0];
  
  public QuotedPrintableDecoder() {}
  
  // Decodes the input together with bytes left over from the previous call; an incomplete trailing sequence is kept for the next call
  public byte[] decode(byte[] input, int offset, int length)
  {
    byte[] buffer = new byte[this.pending.length + length];
    System.arraycopy(this.pending, 0, buffer, 0, this.pending.length);
    System.arraycopy(input, offset, buffer, this.pending.length, length);
    ByteBuilder output = new ByteBuilder();
    int i = 0;
    byte[] hex = new byte[2];
    while (i < buffer.length)
    {
      int j = i;
      byte b = buffer[(j++)];
      if (b == 61)
      {
        if (j >= buffer.length) {
          break;
        }
        b = buffer[(j++)];
        if (b == 61)
        {
          // CR, LF and the first hex digit must follow the second '='; if any is missing, the loop
          // stops and the tail waits in pending.
          if (j + 2 >= buffer.length) {
            break;
          }
          if ((buffer[(j++)] != 13) || (buffer[(j++)] != 10)) {
            throw new CodedException2(1, "Protocol error.");
          }
          b = buffer[(j++)];
        }
        hex[0] = b;
        if (j >= buffer.length) {
          break;
        }
        hex[1] = buffer[(j++)];
        // An '=' followed directly by CR LF is a soft line break and yields no byte.
        if ((hex[0] == 13) && (hex[1] == 10))
        {
          i = j;
          continue;
        }
        if (((hex[0] < 48) || (hex[0] > 57)) && ((hex[0] < 65) || (hex[0] > 70)) && ((hex[0] < 97) || (hex[0] > 102)) || ((hex[1] < 48) || (hex[1] > 57)) && ((hex[1] < 65) || (hex[1] > 70)) && ((hex[1] < 97) || (hex[1] > 102))) {
          throw new CodedException2(1, "Protocol error.");
        }
        // Digits map by subtracting 87 for lowercase, 55 for uppercase or 48 otherwise. E.g. '=4f'
        // gives (4 << 4) | 15 = 0x4F.
        output.appendInt((byte)((hex[0] - (hex[0] > 96 ? 87 : hex[0] > 64 ? 55 : 48) << 4) & 0xF0) | (byte)(hex[1] - (hex[1] > 96 ? 87 : hex[1] > 64 ? 55 : 48) & 0xF));
      }
      else
      {
        output.appendInt(b);
      }
      i = j;
    }
    // i still marks the start of any incomplete escape, so only those bytes are carried over.
    this.pending = ByteUtil2.copyRange(buffer, i, buffer.length - i);
    return output.toByteArray();
  }
}

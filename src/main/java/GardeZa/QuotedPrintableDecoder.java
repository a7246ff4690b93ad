package GardeZa;

/**
 * Stateful quoted-printable decoder. A trailing fragment is kept in pending until more input
 * arrives.
 */
class QuotedPrintableDecoder
{
  byte[] pending = new byte[0];
  
  public QuotedPrintableDecoder() {}
  
  // Decodes the input together with bytes left over from the previous call; an incomplete trailing sequence is kept for the next call
  public byte[] decode(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
  {
    byte[] arrayOfByte1 = new byte[this.pending.length + paramInt2];
    System.arraycopy(this.pending, 0, arrayOfByte1, 0, this.pending.length);
    System.arraycopy(paramArrayOfByte, paramInt1, arrayOfByte1, this.pending.length, paramInt2);
    ByteBuilder localByteBuilder = new ByteBuilder();
    int i = 0;
    byte[] arrayOfByte2 = new byte[2];
    while (i < arrayOfByte1.length)
    {
      int j = i;
      byte b = arrayOfByte1[(j++)];
      // 61 is '='. A "==" followed by CRLF is treated as a soft break between the two halves of
      // the escape.
      if (b == 61)
      {
        if (j >= arrayOfByte1.length) {
          break;
        }
        b = arrayOfByte1[(j++)];
        if (b == 61)
        {
          if (j + 2 >= arrayOfByte1.length) {
            break;
          }
          if ((arrayOfByte1[(j++)] != 13) || (arrayOfByte1[(j++)] != 10)) {
            throw new CodedException2(1, "Protocol error.");
          }
          b = arrayOfByte1[(j++)];
        }
        arrayOfByte2[0] = b;
        if (j >= arrayOfByte1.length) {
          break;
        }
        arrayOfByte2[1] = arrayOfByte1[(j++)];
        // "=" followed by CRLF is a soft line break and produces no byte.
        if ((arrayOfByte2[0] == 13) && (arrayOfByte2[1] == 10))
        {
          i = j;
          continue;
        }
        if (((arrayOfByte2[0] < 48) || (arrayOfByte2[0] > 57)) && ((arrayOfByte2[0] < 65) || (arrayOfByte2[0] > 70)) && ((arrayOfByte2[0] < 97) || (arrayOfByte2[0] > 102)) || ((arrayOfByte2[1] < 48) || (arrayOfByte2[1] > 57)) && ((arrayOfByte2[1] < 65) || (arrayOfByte2[1] > 70)) && ((arrayOfByte2[1] < 97) || (arrayOfByte2[1] > 102))) {
          throw new CodedException2(1, "Protocol error.");
        }
        // Hex pair to byte, for example "3D" gives (3<<4)|13 = 0x3D. Subtracting 87, 55 or 48 maps
        // 'a' to 'f', 'A' to 'F' and '0' to '9' onto values 0 to 15.
        localByteBuilder.appendInt((byte)((arrayOfByte2[0] - (arrayOfByte2[0] > 96 ? 87 : arrayOfByte2[0] > 64 ? 55 : 48) << 4) & 0xF0) | (byte)(arrayOfByte2[1] - (arrayOfByte2[1] > 96 ? 87 : arrayOfByte2[1] > 64 ? 55 : 48) & 0xF));
      }
      else
      {
        localByteBuilder.appendInt(b);
      }
      i = j;
    }
    // Whatever is left unconsumed after a break is carried into the next call.
    this.pending = ByteUtil2.copyRange(arrayOfByte1, i, arrayOfByte1.length - i);
    return localByteBuilder.toByteArray();
  }
}

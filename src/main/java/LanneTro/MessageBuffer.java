package LanneTro;

import java.io.IOException;

/**
 * The in-memory buffer a TDS message or token is built in before it is sent.
 */
public class MessageBuffer extends BinaryWriter
{
   /**
    * TDS sends short values least significant byte first.
    */
   public void writeShort(int value) throws IOException
   {
      writeInt16LE(value);
   }

   public void writeUnsignedShort(int value) throws IOException
   {
      writeInt16LE(value);
   }

   /**
    * TDS sends floating point values least significant byte first too, under the names the
    * value writers call them by.
    */
   public void writeDoubleBE(double value) throws IOException
   {
      writeInt64LE(Double.doubleToLongBits(value));
   }

   public void writeFloatBE(float value) throws IOException
   {
      writeInt32LE(Float.floatToIntBits(value));
   }
}

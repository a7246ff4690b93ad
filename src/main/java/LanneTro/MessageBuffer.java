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
}

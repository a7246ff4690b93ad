package LanneTro;

public class BufferedDigest extends CipherStream2
{
   /**
    * Holds the auth tag given through setAuthTag so it can be applied when output is processed.
    */
   private TextBuffer3 buffer = new TextBuffer3();

   public BufferedDigest(Object input, Object output)
   {
      super(input, output, 11);
   }
   @Override
   protected void configureEngine(boolean input)
   {
      if (input)
      {
         buffer.clear();
      }
      else
      {
         if (isUseHex())
         {
            // Hex output hands the encoded buffer to the parent as the tag.
            super.setAuthTag(buffer.encodedBytes());
         }
         else
         {
            super.setAuthTag(buffer.rawBytes());
         }
      }
   }
   @Override
   public void reset() throws PgpException
   {
      super.reset();
      // The base constructor resets before this class's fields are set.
      if (buffer != null)
         buffer.clear();
   }
   @Override
   public void setAuthTag(byte[] value)
   {
      buffer.append(value);
   }
   @Override
   public byte[] getAuthTag()
   {
      // A tag held in the buffer takes precedence over the parent's own tag.
      if (buffer.length() > 0)
         return buffer.rawBytes();
      return isUseHex() ? ByteUtils.toBytes(super.getAuthTagHex()) : super.getAuthTag();
   }
}

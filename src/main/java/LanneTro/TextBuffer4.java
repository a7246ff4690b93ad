package LanneTro;

/**
 * Byte buffer whose contents can be read back as text or compared with a string.
 */
public class TextBuffer4 {

   private ByteAccumulator buffer;

   /**
    *  Constructor for the TextBuffer object
    */
   public TextBuffer4() {

      buffer = new ByteAccumulator();
   }

   /**
    *  Appends a byte to the buffer.
    *
    * @param  ch  The byte to append
    * @return     Always 0
    */
   public int appendByte(byte ch) {

      buffer.append(ch);

      return 0;
   }

   /**
    *  Compares the buffered text with the given text; null counts as empty.
    *
    * @param  text  The text to compare with
    * @return       True if the texts are equal
    */
   public boolean equalsText(String text) {

      // A null argument is treated as empty text, so a new buffer equals null.
      if (text == null) {
         text = "";
      }

      return getText().equals(text);
   }

   /**
    *  Gets the buffered bytes as text
    *
    * @return    The text value
    */
   public String getText() {

      // Decoded on every call, so it always reflects bytes appended so far.
      return ByteArrays4.bytesToString(buffer.toByteArray());
   }

   /**
    *  Gets the buffered bytes
    *
    * @return    The bytes value
    */
   public byte[] getBytes() {

      return buffer.toByteArray();
   }

   /**
    * Equality with a String compares the decoded text; this is not symmetric and hashCode is not
    * overridden.
    */
   @Override
   public boolean equals(Object obj) {

      if (obj instanceof String) {
         return equalsText((String) obj);
      }

      return super.equals (obj);
   }
}

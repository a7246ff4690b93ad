/*
 * Value object holding a text, a byte array and a flag, all given to the constructor; afterwards
 * only the bytes can be changed, through setBytes.
 */
package GardeZa;

/**
 * Holds a text, a byte array and a flag.
 */
public class BinaryValue extends CertificateBase {

   private String text = "";
   private byte[] bytes = new byte[] {};
   private boolean flagged = false;

   public BinaryValue(String text, byte[] bytes, boolean sec) {
      this.text = text;
      this.bytes = bytes;
      flagged = sec;
   }

   public String getText() {
      return text;
   }

   public byte[] getBytes() {
      return bytes;
   }

   public boolean isFlagged() {
      return flagged;
   }

   /**
    * Stores what ByteUtil.copyOf returns rather than the caller's array itself.
    */
   public void setBytes(byte[] bytes) {
      this.bytes = ByteUtil.copyOf(bytes);
   }

   @Override
   public Object clone() throws CloneNotSupportedException {
      return super.clone();
   }

}

package GardeZa;

/**
 * The MSG token (0x65) of a version 5 token stream: its length, the status byte and the message
 * id.
 */
public final class MessageToken extends ByteTagBase {
   public final byte length;
   public final byte status;
   public final int messageId;

   public MessageToken(byte length, byte status, int messageId) {
      super((byte)0x65);
      this.length = length;
      this.status = status;
      this.messageId = messageId;
   }
}

/*
 * Frame of type 5 holding a flags int and a compressed header block, with optional padding.
 * serialize builds the payload and leaves framing to MessageFrame. parse lets the superclass split
 * the frame, then decodes the block with the owning stream's connection header decoder.
 */
package GardeZa;

import java.util.Vector;

class CompressedRecord extends MessageFrame {
   private int paddingLength = 0;
   private int flags = 0;
   private byte[] compressedData = null;
   private Vector entries = new Vector();
   private Stream owner = null;

   public Vector getEntries() {
      return this.entries;
   }

   public boolean isFlagSet() {
      return (this.getSubtype() & 4) == 4;
   }

   public CompressedRecord(Stream owner) {
      this.owner = owner;
   }

   @Override
   public byte[] serialize() {
      ByteStream output = new ByteStream();
      // A positive padding length writes its one-byte length first and sets subtype bit 8, which
      // parse checks to know that the byte is present.
      if (this.paddingLength > 0) {
         output.writeByte(this.paddingLength);
         this.setSubtype(this.getSubtype() | 8);
      }

      output.writeInt(this.flags);
      output.writeBytes(this.compressedData);
      if (this.paddingLength > 0) {
         output.writeBytes(new byte[this.paddingLength]);
      }

      // Type and payload must be set before super.serialize, which frames them.
      this.setType((byte)5);
      this.setPayload(output.toByteArray());
      return super.serialize();
   }

   @Override
   public void parse(byte[] frame) {
      super.parse(frame);
      ByteStream input = new ByteStream(this.getPayload());
      int remaining = this.getDataLength();
      if ((this.getSubtype() & 8) == 8) {
         this.paddingLength = input.readByte();
         // e.g. data length 20 with padding 3 leaves 16, of which 4 are the flags int and 12 the
         // compressed block.
         remaining = remaining - 1 - this.paddingLength;
      }

      this.flags = input.readInt();
      this.compressedData = input.readBytes(remaining - 4);
      // Padding was already excluded from remaining, so the whole compressed block is decoded.
      this.entries = HeadersFrame.decodeHeaders(this.compressedData, 0, this.compressedData.length, this.owner.getConnection().getHeaderDecoder());
   }
}

/*
 * Holds one packet's raw bytes plus a list of signature packets, and can hand the signatures out
 * or make a deep copy.
 */
package LanneTro;

import java.util.Vector;

class KeyPacketSet extends CertificateBase implements Cloneable
{
   private FixedIdentifier packet;
   private Vector signaturePackets;

   public KeyPacketSet()
   {
      packet = new FixedIdentifier();
      signaturePackets = new Vector();
      packet.reset();
   }

   void mergePacket(FixedIdentifier other)
   {
      // Appends the other packet's bytes to this one, so repeated merges concatenate.
      packet.append(other.getBytes(), other.getLength());
   }

   public FixedIdentifier getPacket()
   {
      return packet;
   }

   public void addSignature(SignaturePacket signature)
   {
      signaturePackets.add(signature);
   }

   /**
    * Adds every stored signature to the caller's vector in insertion order. Existing entries in
    * that vector are left in place.
    */
   public void collectKeys(Vector keys)
   {
      for (int i = 0; i < signaturePackets.size(); i++)
         keys.add((PgpPacket)signaturePackets.get(i));
   }

   @Override
   public Object clone() throws CloneNotSupportedException
   {
      // Builds the copy by re-appending bytes into new objects, so the clone shares no packet
      // buffers with this instance.
      KeyPacketSet keyPacketSet = new KeyPacketSet();
      keyPacketSet.mergePacket(packet);

      for (int i = 0; i < signaturePackets.size(); i++)
      {
         SignaturePacket signature = new SignaturePacket();
         SignaturePacket signaturePacket = (SignaturePacket)signaturePackets.get(i);
         signature.append(signaturePacket.getBytes(), signaturePacket.getLength());
         keyPacketSet.signaturePackets.add(signature);
      }
      return keyPacketSet;
   }
}

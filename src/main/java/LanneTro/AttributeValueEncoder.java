package LanneTro;

import java.util.Vector;

/**
 * An attribute of PKCS#9: a SEQUENCE (tag 48) of its OID and the SET (tag 49) of its values, each
 * value of any type and kept with the tag read.
 */
class AttributeValueEncoder extends AbstractEncoder
{
   ObjectIdentifier3 oid = new ObjectIdentifier3();
   Vector<AbstractEncoder> values = new Vector<AbstractEncoder>();
   private AbstractEncoder valueSet = new AbstractEncoder();

   public AttributeValueEncoder()
   {
      expectedTag = 48;
      valueSet.setExpectedTag(49);
   }

   @Override
   public void encodeTo(DerEncoder out) throws SshException
   {
      DerEncoder set = new DerEncoder();
      for (int i = 0; i < values.size(); i++)
      {
         values.get(i).encodeTo(set);
      }
      set.setTag(49);

      DerEncoder inner = new DerEncoder();
      oid.encodeTo(inner);
      inner.writeBuffer(set.buildEncoded());
      inner.setTag(expectedTag);
      out.writeBuffer(inner.buildEncoded());
   }

   @Override
   protected int decodeContent(byte[] data, int pos)
   {
      pos = oid.decodeStep(data, pos);
      if (!oid.complete)
      {
         return pos;
      }
      pos = valueSet.decodeStep(data, pos);
      if (!valueSet.complete)
      {
         return pos;
      }

      // The SET is read whole, so its values are taken out of its content in one pass.
      byte[] setContent = valueSet.content;
      int at = 0;
      while (at < setContent.length)
      {
         AbstractEncoder value = new AbstractEncoder();
         value.setCheckTag(false);
         at = value.decodeStep(setContent, at);
         if (!value.complete)
         {
            throw new SshException(446, "Error decoding.");
         }
         value.syncTag();
         values.add(value);
      }
      return skipEndOfContents(data, pos);
   }
}

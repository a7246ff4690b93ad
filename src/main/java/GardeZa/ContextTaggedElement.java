package GardeZa;

/**
 * An explicitly tagged element, [n] EXPLICIT: the context tag (160 when none is given) wraps one
 * inner element, child. It is left out of an encoding when it is not present (isStrict false).
 */
class ContextTaggedElement extends AbstractSequence2
{
   AbstractSequence2 child = null;

   public ContextTaggedElement()
   {
      this(160);
   }

   public ContextTaggedElement(int tag)
   {
      expectedTag = tag;
   }

   @Override
   public void encodeTo(BerBuffer out) throws ErrorUtil
   {
      BerBuffer inner = new BerBuffer();
      child.encodeTo(inner);
      inner.setTag(expectedTag);
      out.appendBytes(inner.buildEncoded());
   }

   @Override
   public int decodeFrom(byte[] data, int pos) throws ErrorUtil
   {
      // Without a type for the inner element its content bytes are kept as they are.
      if (child == null) {
         child = new AbstractSequence2();
         child.setCheckTag(false);
      }
      return decodeWith(data, pos, child);
   }

   /**
    * Reads the tag and length, then the inner element into handler, which becomes child.
    */
   public int decodeWith(byte[] data, int pos, AbstractSequence2 handler) throws ErrorUtil
   {
      if (complete) {
         return pos;
      }
      pos = super.decodeFrom(data, pos);
      if (!headerRead) {
         return pos;
      }
      if (child == null) {
         child = handler;
      }
      pos = child.decodeFrom(data, pos);
      if (!child.complete) {
         return pos;
      }
      return skipEndOfContents(data, pos);
   }

   // The content is the inner element, read by decodeWith.
   @Override
   protected int decodeContent(byte[] data, int pos)
   {
      return pos;
   }
}

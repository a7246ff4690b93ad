package LanneTro;

/**
 * An optional element of any type: clears the tag check, and once complete keeps the tag read.
 */
class DeferredTask extends Asn1Object
{
   /** Whether the optional element is there: found in the data when decoding, written only when set. */
   private boolean present = true;

   public DeferredTask()
   {
      super();
      this.checkTag = false;
   }

   @Override
   protected void onComplete()
   {
      adoptTag();
   }

   public boolean isPresent()
   {
      return present;
   }

   public void setPresent(boolean present)
   {
      this.present = present;
   }

   public int decode(byte[] data, int offset)
   {
      return readNext(data, offset);
   }
}

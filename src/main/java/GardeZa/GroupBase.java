package GardeZa;

/**
 * Integer element: its content, at most four bytes, held in a signed int.
 */
class GroupBase extends AbstractSequence2
{
   int number;

   public GroupBase()
   {
      expectedTag = 2;
   }

   @Override
   public void encodeTo(BerBuffer buf) throws ErrorUtil
   {
      buf.writeIntWithTag(number, expectedTag);
   }

   @Override
   protected void onComplete()
   {
      // More than four bytes would overflow an int.
      if (contentLength > 4)
         throw new ErrorUtil(446, "Error decoding.");

      // Seeding with all ones sign-extends negatives: content FF 7F gives -129.
      number = ((content[0] & 0x80) != 0) ? -1 : 0;
      for (int i = 0; i < contentLength; ++i)
         number = (number << 8) | (0xFF & content[i]);
   }
}

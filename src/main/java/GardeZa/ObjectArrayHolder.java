package GardeZa;

/**
 * Holder for an Object[].
 */
public final class ObjectArrayHolder
{
   /**
    * Stores the array reference as given, without making a copy.
    */
   public ObjectArrayHolder(final java.lang.Object[] v)
   {
      values = v;
   }

   public java.lang.Object[] values;
}

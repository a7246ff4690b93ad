package LanneTro;

/**
 * Wrapper for an array value.
 */
public final class ValueArray
{
   /**
    * Holds the caller's array itself, so changes made through either reference are seen by both.
    */
   public Object[] values;
    
   public ValueArray(Object[] array)
   {
      this.values = array;
   }
}

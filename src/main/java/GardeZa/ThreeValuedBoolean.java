/*
 * Three-valued logic with shared TRUE, FALSE and UNKNOWN instances; UNKNOWN holds a null value and
 * prints as NULL_VALUE.
 */
package GardeZa;

public class ThreeValuedBoolean extends LabeledValue
{
   public static ThreeValuedBoolean TRUE = new ThreeValuedBoolean(Boolean.valueOf(true));
   public static ThreeValuedBoolean FALSE = new ThreeValuedBoolean(Boolean.valueOf(false));
   public static ThreeValuedBoolean UNKNOWN = new ThreeValuedBoolean();
   
   /**
    * TRUE wins for or, and FALSE results only when both sides are FALSE, so or(UNKNOWN, FALSE)
    * gives UNKNOWN.
    */
   public static ThreeValuedBoolean or(ValueResult a, ValueResult b)
   {
      if (a.equals(TRUE) || b.equals(TRUE))
         return TRUE;
      if (a.equals(FALSE) && b.equals(FALSE))
         return FALSE;
      return UNKNOWN;
   }
   
   /**
    * FALSE wins for and: and(UNKNOWN, FALSE) gives FALSE, while and(UNKNOWN, TRUE) gives UNKNOWN.
    */
   public static ThreeValuedBoolean and(ValueResult a, ValueResult b)
   {
      if (a.equals(TRUE) && b.equals(TRUE))
         return TRUE;
      if (a.equals(FALSE) || b.equals(FALSE))
         return FALSE;
      return UNKNOWN;
   }
   
   public static ThreeValuedBoolean equivalent(ValueResult a, ValueResult b)
   {
      // UNKNOWN on either side makes the result UNKNOWN, even when both sides are UNKNOWN.
      if (a.equals(UNKNOWN) || b.equals(UNKNOWN)) return UNKNOWN;
      if (a.equals(b)) return TRUE;
      return FALSE;
   }
   
   private ThreeValuedBoolean()
   {
      super(null, null);
   }

   private ThreeValuedBoolean(Boolean value)
   {
      super(value, value == null ? NULL_VALUE.toString() : value.booleanValue() ? "true" : "false");
   }
   
   @Override
   public String toString()
   {
      return (getValue() == null) 
        ? NULL_VALUE.toString() 
        : super.toString(); 
   }
   
   public ValueResult cloneValue() throws Exception
   {
      // Builds a new instance, so a clone of UNKNOWN is not the shared UNKNOWN object.
      Object val = getValue();
      if (val == null)
         return new ThreeValuedBoolean();
      else
         return new ThreeValuedBoolean((Boolean)val);
   }
   
   @Override
   public int hashCode()
   {
      // TRUE hashes to Integer.MAX_VALUE, FALSE to 0, and a null value to a third fixed constant.
      Object value = getValue();
      if (value == null)
         return -2147483647;
      else
         return ((Boolean)value).booleanValue() ? Integer.MAX_VALUE : 0;
   }
}

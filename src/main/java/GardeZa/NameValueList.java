/*
 * Keeps names and values in two parallel StringRecordLists that add and clear always change
 * together, so position i in one pairs with position i in the other. nameAt and valueAt return ""
 * for an out-of-range index instead of throwing.
 */
package GardeZa;

/**
 * Lightweight implementation of NameValueCollection.
 */
class NameValueList implements Cloneable
{
   private StringRecordList names = new StringRecordList();
   private StringRecordList values = new StringRecordList();

   public NameValueList()
   {
   }

   public void add(String key, String value)
   {
      names.addString(key);
      values.addString(value);
   }

   public String nameAt(int index)
   {
      if (index > -1 && index < names.size())
         return names.getItem(index);
      return "";
   }

   public String valueAt(int index)
   {
      if (index > -1 && index < values.size())
         return values.getItem(index);
      return "";
   }

   public int size()
   {
      return names.size();
   }

   public void clear()
   {
      names.clear();
      values.clear();
   }

   /**
    * Object.clone copies only the fields, so the copy and the original share both lists.
    */
   @Override
   public Object clone()
      throws CloneNotSupportedException
   {
      return super.clone();
   }

}

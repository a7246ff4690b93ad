/*
 * Plain holder for one converter's name, types, position, label and description.
 */
package LanneTro;

class Descriptor {

   //name of the converter
   public String name;

   public Context3 type;

   public Context3 defaultType;

   public int position;

   public String label = null;

   public String description = null;
}

package LanneTro;

class ConverterFactory {

   //name of the converter
   public String name;

   public DateTime2 type;

   public DateTime2 defaultType;

   /**
    * Plain data holder with no behaviour; all fields are public and set by the caller.
    */
   public int position;

   public String label = null;

   public String description = null;
}

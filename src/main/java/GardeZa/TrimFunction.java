package GardeZa;

/**
 * TrimFunction returns the text with leading white space removed.
 */
public class TrimFunction extends BaseFormatter implements Formatter2 {

   /**
    * Return the syntax specification (used for displaying help information).
    * @return A human-readable syntax description.
    */
   @Override
   public String getDescription() {
     // The help text is built from the class name, so renaming the class changes the title shown.
     return "<rsb:info title='[rss:attr | " + StringUtil2.nameOf(this)  +
            "()]' desc='Trims leading white space from an attribute.'>" +
            "<ns prefix=String         name=http://www.formatters.example/formatters/string />" +
            "<output desc='The trimmed string.'/>" +
            "</rsb:info>";
   }

   /**
    * @param rawValue The text to convert.
    * @param params The list of parameters.
    * @return The converted string.
    */
   @Override
   public String format(String rawValue, String[] params) throws ApiException2 {
      // Only leading white space is removed; trailing white space is kept.
      return StringUtil2.trimLeft(rawValue);
   }
}

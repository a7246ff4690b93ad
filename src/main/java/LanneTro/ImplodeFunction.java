/*
 * Joins the values passed in args into one string, with the first entry of vars as the separator.
 * If vars is null or empty, a single space is used.
 */
package LanneTro;

/**
 * The implode function allows an attribute to have its list values concatenated
 * to form a single String value.
 */
public class ImplodeFunction implements Function4
{

  @Override
  public String evaluate4(String[] args, String[] vars) throws FunctionException
  {
    
    // Default separator, used when vars has no entries.
    String separator = " ";
    String result = "";
    String[] values = args;
    // A null args array is an error, but an empty one yields the empty string.
    if (values == null)
      throw new FunctionException(StringUtil.nameOf(this),
          "The attribute must exist for it to be exploded.");
    // Only the first var is used; any further entries are ignored.
    if (vars != null && vars.length > 0)
      separator = vars[0];
        
    // The separator goes between values only, so {"a","b","c"} with "," gives "a,b,c".
    for (int i=0;i<values.length;i++)
    {
      if (i != 0)
        result += separator;
      result += values[i];
    }

    return result;
  }

  @Override
  public String describe()
  {
    return "<rsb:info title='[rss:attr | "+StringUtil.nameOf(this)+"([separator])]' desc='Implodes multiple values to a string separated by a separator.'>" +
    "<ns prefix=String         name=http://www.vendor.example/formatters/string />"+
    "<input name='separator' desc='The optional separator.' default=' ' />" +
    "<output desc='All the values of the attribute concatenated using the separator.'/>.'" +
    "</rsb:info>";
  }

}

package LanneTro;

/**
 * Formatter that renders a value in bold typeface.
 */
public class BoldFormatter extends FormatterBase implements Function4
{
	
	/**
     * Describes and documents the BoldFormatter.
     *
     * @return A string containing the XML that describes the component.
     */
    @Override
    public String describe()
    {
	    // The component name in the title comes from FunctionUtil.getName for this instance.
	    String descr = "<rsb:info title='[rss:attr | "
	     + FunctionUtil.getName(this)
	     + "()]' desc='Renders the text represented by the attribute value in bold typeface.'>"
	      + "<ns prefix=HTML             name=http://www.formatters.example/formatters/html />"
	      + "<output desc='The text rendered in bold typeface.' />"
	    + "</rsb:info>";

    return descr;
  }

    /**
     * Execute the BoldFormatter.
     *
     * @param value Value to render.
     * @param args Formatter arguments.
     * @return The value rendered in bold typeface.
     * @throws FunctionException
     */
    @Override
    public String format(String value, String[] args) throws FunctionException
    {
    // The value is inserted without escaping, so markup in it reaches the output as is; a null
    // value yields "<b>null</b>".
    return "<b>" + value + "</b>";
  }

}

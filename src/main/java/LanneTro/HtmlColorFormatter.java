package LanneTro;

/**
 * HTML colorizing formatter, which is not supported.
 */
public class HtmlColorFormatter extends AttributeFormatter implements FunctionDescriptor {
    // Methods --------------------------------------------------------------------------------------------------------

    /**
     * Describes the function in XML format.
     *
     * @return the description as an XML string
     */
    @Override
    public String describe() {
        // The description is still published so the formatter appears in listings even though
        // format always fails.
        return "<rsb:info title='[rss:attr | " + StringUtil.className(this) + "()]' desc='Colorizes RSBScript for easier viewing.'>" +
            "<ns prefix=HTML             name=http://www.vendor.example/formatters/html />" +
            "<output desc='The colorized HTML string.' />" +
            "</rsb:info>";
    }

    /**
     * Always fails, as this formatter is not supported.
     *
     * @param input The raw input string to process
     * @param args The formatter arguments
     * @return never returns normally
     * @throws FunctionException Always
     */
    @Override
    public String format(String input, String[] args)
        throws FunctionException {
        // Every call throws, whatever the input or arguments.
        throw new FunctionException(StringUtil.className(this), "This formatter is not supported.");
    }
}

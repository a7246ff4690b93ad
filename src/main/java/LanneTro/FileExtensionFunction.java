/*
 * Formatter that returns the extension of a path with its dot included, and supplies an XML
 * description of itself through describe.
 */
package LanneTro;

/**
 * A class that retrieves only the file extension from the path.
 */
public class FileExtensionFunction extends AttributeFormatter implements FunctionDescriptor {

    @Override
    public String describe() {
        return
                "<rsb:info title='[rss:attr | " + StringUtil.nameOf(this) + "()]' desc='Returns the file extension from the path represented by the attribute value.'>"
                + "<ns prefix='Path'           name='http://www.vendor.example/formatters/path' />"
                + "<output desc=\"\"The extension of the file; i.e., '.htm'.\"\"/>"
                + "</rsb:info>";

    }

    @Override
    public String format(String values, String[] inputs) throws FunctionException {
        // An empty value gives an empty result without formatting.
        if (StringUtil.isEmpty(values)) {
            return "";
        }

        // The value is first passed through FileNameFormatter2, and lastIndexOf then takes the
        // final dot, so "a.tar.gz" gives ".gz" while a result without a dot gives an empty string.
        String s = new FileNameFormatter2().format(values, null);
        int dot = s.lastIndexOf('.');
        if (dot < 0) {
            return "";
        }
        return s.substring(dot);
    }

}

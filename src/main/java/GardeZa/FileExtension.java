package GardeZa;

/**
 * Returns the file extension from the path represented by 
 * the attribute value.<br><br>
 */
public class FileExtension 
extends BaseFormatter 
implements Formatter2 {
    @Override
    public String describe() {
        return 
            "<rsb:info title='[rss:attr | " + StringUtil.nameOf(this) +
                "()]' desc='Returns the file extension " + 
                "from the path represented by the attribute value.'>" +
                "<ns prefix='Path'           " + 
                    "name='http://www.ns.example/formatters/path' />" +
                "<output desc=\"\"The extension of the file; i.e., '.htm'.\"\"/>" +
            "</rsb:info>";
    }
    
    /**
     * Evaluates and returns the extension of the indicated path.
     * @param p The path.
     * @return The file extension including the dot, or an empty string.
     */
    @Override
    public String format(
        String p,
        String[] srcArgs
    ) throws ApiException2 { 
        if (StringUtil.isEmpty(p))
            return "";
        p = new FileNameFormatter().format(p, null);
        // The extension is searched in the file-name part only, so a dot in a folder name is not
        // taken as an extension.
        int i = p.lastIndexOf('.');
        if (i < 0) {
            return "";
        }
        // The result keeps the dot, e.g. "a/b.tar.gz" gives ".gz"; a name ending in '.' gives ".".
        return p.substring(i);
    }    
}

/*
 * Formatter that returns the last component of a path; empty or blank input gives an empty string.
 * getDescription supplies the markup that describes it.
 */
package GardeZa;

import java.io.File;

public class FileNameFormatter extends BaseFormatter implements Formatter2 {

    @Override
    public String getDescription() {
        return new StringBuilder()
            .append("<rsb:info title='[rss:attr | ")
            .append(TextUtil.nameOf(this))
            .append("()]' desc='Returns the file name from the path represented by the attribute value.'>")
            .append("<ns prefix='Path'           name='http://www.vendor.example/formatters/path' />")
            .append("<output desc='The name of the file including the file extension.'/>")
            .append("</rsb:info>")
            .toString();
    }

    @Override
    public String format(final String data, final String[] args) throws ApiException2 {
        try {
            if (TextUtil.isNullOrEmpty(data) || TextUtil.isBlank(data)) {
                return "";
            }
            final File f = new File(data);
            return f.getName();
        }
        catch (Exception ex) {
            // Fallback when File fails: keeps the text after whichever separator, backslash or
            // slash, comes last, so "a\b/c.txt" gives "c.txt". A result of "." or ".." becomes
            // empty.
            int index = Math.max(data.lastIndexOf("\\"), data.lastIndexOf("/"));
            String result = data;
            if (index >= 0) {
                result = data.substring(index + 1);
            }
            if (result.equals("..") || result.equals(".")) {
                return "";
            }
            return result;
        }
    }
}

/*
 * Returns the directory part of a path-like value for the formatter framework. describe supplies
 * the formatter's help markup. format tries StringUtil.dirName first and, if that throws, cuts the
 * path itself.
 */
package GardeZa;

public class DirNameFormatter extends BaseFormatter implements Formatter2 {
    @Override
    public String describe() {
        String desc = "<rsb:info title='[rss:attr | " + StringUtil.functionName(this) + "()]'" + " desc='" + "Returns the directory name from the path represented by the attribute value." + "'>" +
            "<ns prefix='Path'           name='http://www.rssbus.com/formatters/path' />" +
            "<output desc='The directory name.'/>" +
            "</rsb:info>";

        return desc;
    }

    @Override
    public String format(String value, String[] args)
        throws ApiException2 {
        if (StringUtil.isNullOrEmpty(value)) return "";
        // Any exception from dirName is swallowed so that control reaches the manual split below.
        try {
            return StringUtil.dirName(value);
        } catch (Exception e) {
        }
        // Fall back to cutting the path at its last separator
        int splitIndex = Math.max(value.lastIndexOf("\\"), value.lastIndexOf("/"));
        String dirName = value;
        if (splitIndex >= 0) dirName = value.substring(0, splitIndex);
        // For example "./a.txt" splits at index 1 to "." and "../x" to "..", and both of these
        // yield an empty result.
        if ((dirName.equals("..")) || (dirName.equals("."))) {
            return "";
        }
        return dirName;
    }
}

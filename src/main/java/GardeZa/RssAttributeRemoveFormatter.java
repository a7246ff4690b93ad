/*
 * Deletes a run of characters from an attribute value, starting at a clamped index, and publishes
 * its parameter markup for documentation.
 */
package GardeZa;

public class RssAttributeRemoveFormatter extends BaseFormatter implements Formatter2 {
  @Override
  public String getDocumentation() {
    return "<rsb:info title='[rss:attr | remove(integer_index[, integer_count])]' desc='Deletes characters from the attribute value; begins at the zero-based index specified by the first parameter.'><ns prefix=String         name=http://www.vendor.example/formatters/string /><input name='index' desc='The position to begin deleting the characters.' required='true' /><input name='count' desc='The optional number of characters to delete. If not provided all characters starting from the specified index will be deleted.'  /><output desc='The string that represents the attribute value after the specified number of characters has been deleted.'/></rsb:info>";
  }

  @Override
  public String format(String attr, String[] params) throws ApiException2 {
    // Runs before the empty check, so missing parameters throw even for an empty value.
    if (params.length < 1) throw new ApiException2(StringUtil.formatterName(this), "You must set at least one parameter.");
    if (StringUtil.isNullOrEmpty(attr)) return "";
    // An unparseable or negative index becomes 0, so deletion starts at the first character.
    int index = Math.max(StringUtil.toInt(params[0], 0), 0);
    // An index at or past the end leaves the value unchanged.
    if (index >= attr.length()) return attr;
    // without a count, everything from the index on is deleted
    int max = params.length > 1 ? StringUtil.toInt(params[1], attr.length()) : attr.length();
    // A zero or negative count deletes nothing.
    if (max <= 0) return attr;
    // For "abcdef" with index 2 and count 3, "ab" plus substring(5) gives "abf"; Math.min clamps
    // the cut end to the length.
    return attr.substring(0, index) + attr.substring(Math.min(attr.length(), index + max), attr.length());
  }
}

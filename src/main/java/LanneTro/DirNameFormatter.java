package LanneTro;

public class DirNameFormatter extends AttributeFormatter implements
    FunctionDescriptor {
  public DirNameFormatter() {
    super();
  }

  /*---- Public Functions ----*/
  @Override
  public String describe() {
    return ("<rsb:info title='[rss:attr | "
        + FunctionUtil.nameOf(this)
        + "()]' desc='Returns the directory name from the path represented by the attribute value.'>"
        + "<ns prefix='Path'           name='http://www.formatlib.example/formatters/path' />"
        + "<output desc='The directory name.'/>" + "</rsb:info>");
  }

  @Override
  public String format(String value, String[] args) throws FunctionException {
    // Null or empty input gives an empty string rather than an error.
    if (FunctionUtil.isNullOrEmpty(value)) {
      return "";
    }

    String dirName;

    try {
      dirName = FunctionUtil.getDirectoryName(value);
    } catch (Exception ex) {
      // Fallback: cut at the last separator of either kind, for example "a\\b/c.txt" gives "a\\b".
      int lastSeparatorIndex = Math.max(value.lastIndexOf("\\"),
          value.lastIndexOf("/"));

      // With no separator, the whole value is kept.
      dirName = value;

      if (lastSeparatorIndex >= 0) {
        dirName = value.substring(0, lastSeparatorIndex);
      }

      // A bare relative marker is not treated as a directory name.
      if (dirName.equals("..") || dirName.equals(".")) {
        dirName = "";
      }
    }

    return dirName;
  }
}

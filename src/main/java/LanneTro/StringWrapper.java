package LanneTro;

/**
 * Escapes a name for writing between identifier quotes: a closing quote inside the name is
 * doubled, so "a]b" written in brackets becomes [a]]b].
 */
public class StringWrapper {

  public static String escape(String name, String open, String close) {
    if (name == null || close == null || close.length() == 0) {
      return name;
    }
    return name.replace(close, close + close);
  }

  /**
   * Escapes the name for the quotes around "%s" in the dialect's identifier pattern.
   */
  public static String escape(String name, DbConnection dialect) {
    String format = dialect.getFormat();
    int at = format.indexOf("%s");
    if (at < 0) {
      return name;
    }
    return escape(name, format.substring(0, at), format.substring(at + 2));
  }

  public static String wrap(String name, DbConnection dialect) { return escape(name, dialect); }

  public static String normalize(String name, DbConnection dialect) { return escape(name, dialect); }
}

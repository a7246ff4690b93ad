package LanneTro;

/**
 * UNICODE(text) returns the code of the first character, or 0 for null or empty text.
 */
public class UnicodeFunction extends AbstractFunction
{
  public UnicodeFunction()
  {
    super("UNICODE", 4, 1, 1);
  }

  @Override
  public Object evaluate(Object[] args)
    throws Exception
  {
    checkArgCount(args);
    if (args[0] == null)
      return 0;
    String text = sharedRegistry.toText(args[0], (String)null);
    // Empty text has no first character and gives 0, as null does.
    return text.length() == 0 ? 0 : (int) text.charAt(0);
  }
}

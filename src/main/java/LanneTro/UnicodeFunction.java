package LanneTro;

/**
 * UNICODE(text) returns the code of the first character, or 0 for null.
 */
public class UnicodeFunction extends AbstractFunction
{
  public UnicodeFunction()
  {
    super("UNICODE", 4, 1, 1);
  }

  @Override
  public Object evaluate(Object[] paramArrayOfObject)
    throws Exception
  {
    checkArgCount(paramArrayOfObject);
    if (paramArrayOfObject[0] == null)
      return 0;
    // Empty text has no first character, so charAt throws here.
    return (int) sharedRegistry.toText(paramArrayOfObject[0], (String)null).charAt(0);
  }
}

package LanneTro;

public class CharIndexFunction extends AbstractFunction {
  private static final SubstringIndexFormatter acceptPatterns = new SubstringIndexFormatter();

  /**
   * Create a new instance.
   */
  public CharIndexFunction() {
    // Takes 2 or 3 arguments.
    super( "CHARINDEX" , 4, 2, 3);
  }

  /**
   * When overridden in a class, called when the function should perform its operation on the given
   * values.
   *
   * @param parms An Object array of parameters that are being passed into the function.
   * @return A value that is the result of the function.
   */
  @Override
  public Object evaluate(Object[] parms) throws Exception {
    checkArgCount(parms);
    if( parms[0] == null || parms[1] == null)
      throw  ErrorMessages.createException("Function", ErrorMessages.format("The parameter is not a valid value."), new Object[0]);

    String result;
    if( parms.length == 2 ) {
      // The arguments are swapped: parms[1] is the text searched, and parms[0] (and parms[2] if
      // given) go to the formatter.
      result = acceptPatterns.apply( sharedRegistry.toText(parms[1], (String)null),
                                        new String[] {sharedRegistry.toText(parms[0], (String)null)});
    }else {
      result = acceptPatterns.apply( sharedRegistry.toText(parms[1], (String)null),
                                        new String[] {sharedRegistry.toText(parms[0], (String)null), sharedRegistry.toText(parms[2], (String)null)});
    }
    // A result that cannot be read as an integer gives -1.
    return sharedRegistry.toInt(result, -1);
  }
}

/*
 * Wraps a value together with an integer kind that getKind returns; the one-argument constructor
 * uses a fixed default kind.
 */
package LanneTro;

public class CodedValue
    extends TypedValue2
    implements Value
{
  private int code;

  public CodedValue( final Object value )
  {
    this( value, -99 );
  }

  public CodedValue( final Object value, final int kind )
  {
    super( value );
    this.code = kind;
  }

  @Override
  public int getKind()
  {
    return code;
  }
}

package LanneTro;

/**
 * Exception class for column not found.
 */
final class ColumnNotFoundException extends Exception
{
  /**
   * The message names the missing column.
   */
  public ColumnNotFoundException( String name )
  {
    super( Messages2.format( "The column [{0}] does not exist.", new Object[]{ name } ) ); //$NON-NLS-1$
  }
}

package GardeZa;

/**
 * The GeneralSqlException (SQLSTATE "HY000") under the name the statement and result set
 * classes throw.
 */
public class SQLSyntaxException
extends GeneralSqlException
{

  public SQLSyntaxException(String description)
  {
    super(description);
  }
}

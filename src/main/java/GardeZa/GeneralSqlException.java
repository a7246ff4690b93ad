/*
 * SQLException for general errors, carrying the message with SQLSTATE HY000.
 */
package GardeZa;

import java.sql.SQLException;

public class GeneralSqlException
extends SQLException
{

  public GeneralSqlException(String description)
  {
    super(description, "HY000");
  }
}

package LanneTro;

import java.sql.SQLException;

/**
 * SQLException carrying SQLSTATE "HY000", the general-error class.
 */
public class DataException
extends SQLException
{

  public DataException(String description)
  {
    super(description, "HY000");
  }
}

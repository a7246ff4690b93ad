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

  /**
   * The code is kept as the vendor error code.
   */
  public DataException(int code, String description)
  {
    super(description, "HY000", code);
  }
}

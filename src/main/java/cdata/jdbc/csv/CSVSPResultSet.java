package cdata.jdbc.csv;

import GardeZa.AbstractResultSet;
import GardeZa.BaseConnection;
import GardeZa.ResultCursor;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * <p>This class provides functionality for reading stored procedure Result Sets.</p>
 */
public class CSVSPResultSet extends AbstractResultSet implements ResultSet {

  /**
   * Package-private; CSVJDBCClassFactory.createSPResultSet wraps a stored procedure cursor with
   * it.
   */
  CSVSPResultSet(ResultCursor cursor, BaseConnection connection) throws SQLException{super(cursor, connection);};

}

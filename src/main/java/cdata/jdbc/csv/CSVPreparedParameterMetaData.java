package cdata.jdbc.csv;

import GardeZa.ParameterMetaDataBase2;

import java.sql.ParameterMetaData;
import java.sql.SQLException;

/**
 * <p>This class provides access to parameter meta data.</p>
 */
public class CSVPreparedParameterMetaData extends ParameterMetaDataBase2 implements ParameterMetaData {

  /**
   * Parameter metadata for a prepared statement, built from its parameter count only.
   */
  public CSVPreparedParameterMetaData(int numParams) throws SQLException {super(numParams);};

}

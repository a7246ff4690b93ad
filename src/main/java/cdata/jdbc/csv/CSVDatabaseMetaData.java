package cdata.jdbc.csv;

import GardeZa.BaseConnection;
import GardeZa.DatabaseMetaDataBase;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * <p>This class provides access to database metadata.</p>
 */
public class CSVDatabaseMetaData extends DatabaseMetaDataBase implements DatabaseMetaData {

  public CSVDatabaseMetaData(BaseConnection dataConnection) {super(dataConnection);};

  /**
   * <p>Returns the database product name.</p>
   *
   * @return The database product name.
   * @throws SQLException
   */
  @Override
  public String getDatabaseProductName() throws SQLException {
    // Keep in line with the banner printed by CSVDriverMain for the version option.
    return "Acme JDBC Driver for CSV 2018";
  }

  /**
   * <p>Returns the database product version.</p>
   *
   * @return The database product version.
   * @throws SQLException
   */
  @Override
  public String getDatabaseProductVersion() throws SQLException {
    // Format is major.minor.build. It must agree with getDriverMajorVersion, getDriverMinorVersion
    // and the build 6705 printed by CSVDriverMain.
    return "18.0.6705";
  }

  /**
   * <p>Returns the driver major version.</p>
   *
   * @return The driver major version.
   */
  @Override
  public int getDriverMajorVersion() {
    return 18;
  }

  /**
   * <p>Returns the driver minor version.</p>
   *
   * @return The driver minor version.
   */
  @Override
  public int getDriverMinorVersion() {
    return 0;
  }

  /**
   * <p>Returns the driver version.</p>
   *
   * @return The driver version.
   * @throws SQLException
   */
  @Override
  public String getDriverVersion() throws SQLException {
    return "18.0";
  }

}

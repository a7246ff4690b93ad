/*
 * Plain statement type for this driver; the constructor hands the connection to
 * AbstractJdbcStatement, which implements execution.
 */
package cdata.jdbc.csv;

import GardeZa.AbstractJdbcStatement;
import GardeZa.BaseConnection;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * <p>This class provides access to Statements.</p>
 */
public class CSVStatement extends AbstractJdbcStatement implements Statement {

	public CSVStatement(BaseConnection connection) throws SQLException {super(connection);};

}

/*
 * Prepared-statement type for this driver; the constructor passes the SQL text and connection to
 * AbstractPreparedStatement, which implements binding and execution.
 */
package cdata.jdbc.csv;

import GardeZa.AbstractPreparedStatement;
import GardeZa.BaseConnection;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * <p>This class provides access to prepared statements.</p>
 */
public class CSVPreparedStatement extends AbstractPreparedStatement implements PreparedStatement {

	public CSVPreparedStatement(String sql, BaseConnection connection) throws SQLException {super(sql, connection);};

}

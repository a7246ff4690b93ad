/*
 * Callable-statement type for this driver; the constructor passes the SQL text and the owning
 * connection to CallableStatementBase, which supplies all behaviour.
 */
package cdata.jdbc.csv;

import GardeZa.BaseConnection;
import GardeZa.CallableStatementBase;

import java.sql.CallableStatement;
import java.sql.SQLException;

/**
 * <p>This class provides access to callable statements</p>
 */
public class CSVCallableStatement extends CallableStatementBase implements CallableStatement {

	public CSVCallableStatement(String sql, BaseConnection connection) throws SQLException { super(sql, connection);};


}

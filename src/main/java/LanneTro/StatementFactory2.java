package LanneTro;

import java.sql.CallableStatement;
import java.sql.DatabaseMetaData;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Factory for the JDBC objects bound to a BaseConnection.
 */
public interface StatementFactory2
{
	/**
	 * Returns a Statement instance
	 * @param db the Connection object
	 */
	public Statement createStatement(BaseConnection db)
		throws SQLException;

	/**
	 * Returns a PreparedStatement instance
	 * @param db the Connection object
	 */
	public PreparedStatement createPreparedStatement(String sql,BaseConnection db)
		throws SQLException;


	/**
	 * Returns a CallableStatement instance
	 * @param db the Connection object
	 */
	public CallableStatement createCallableStatement(String sql,BaseConnection db)
		throws SQLException;



	/**
	 * Returns a DatabaseMetaData instance
	 * @param db the Connection object
	 */
	public DatabaseMetaData createDatabaseMetaData(BaseConnection db)
		throws SQLException;


	/**
	 * Returns a ResultSetMetaData instance
	 * @param db the Connection object
	 */
	public ResultSetMetaData createResultSetMetaData(BaseConnection db,ColumnInfo2 column[],AbstractStatement parent)
		throws SQLException;




	/**
	 * Constructs a ResultSet using the supplied information
	 * @param result QueryResult containing information to use
	 * in the ResultSet.
	 * @param db the Connection object
	 * @throws SQLException if a database error occurs.
	 * @return a new ResultSet
	 */
	public ResultSet createResultSet (QueryResult result,BaseConnection db)
			throws SQLException;

	/**
	 * Constructs a ResultSet using the supplied information
	 * @param result QueryResult containing information to use
	 * in the ResultSet.
	 * @param db the Connection object
	 * @throws SQLException if a database error occurs.
	 * @return a new ResultSet
	 */
	public ResultSet createSPResultSet(QueryResult result,BaseConnection db)
			throws SQLException;

	/**
	 * Create a new ParameterMetaData
	 */
	public ParameterMetaData createPreparedParameterMetaData(int params) throws SQLException;

	/**
	 * Create a new ParameterMetaData
	 *
	 * @param params the parameter descriptions.
	 */
	public ParameterMetaData createCallableParameterMetaData(ParameterSet params) throws SQLException;

}

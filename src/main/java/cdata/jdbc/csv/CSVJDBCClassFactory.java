/*
 * Factory that the connection and base classes call to create this driver's JDBC objects. Each
 * method returns a new CSV subclass instance: plain, prepared or callable statements, ordinary or
 * stored-procedure result sets, and database, result-set, prepared-parameter or callable-parameter
 * metadata. No method keeps state, so CSVConnection can create a fresh factory for every call.
 */
package cdata.jdbc.csv;

import GardeZa.AbstractFieldNode;
import GardeZa.BaseConnection;
import GardeZa.Column;
import GardeZa.ProcedureColumnList;
import GardeZa.ResultCursor;
import GardeZa.StatementFactory;

import java.sql.CallableStatement;
import java.sql.DatabaseMetaData;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * <p>This class is used to create the implementations of the JDBC interfaces.</p>
 */
public class CSVJDBCClassFactory implements StatementFactory {

  public CSVJDBCClassFactory() {};

  public Statement createStatement(BaseConnection connection)  throws SQLException {
    return new CSVStatement(connection);
  }

  public PreparedStatement createPreparedStatement(String sql,
		  BaseConnection connection) throws SQLException{
    return new CSVPreparedStatement(sql, connection);
  }

  public ResultSet createResultSet(ResultCursor cursor,
		  BaseConnection connection) throws SQLException {
    return new CSVResultSet(cursor, connection);
  }

  /**
   * Stored-procedure results use CSVSPResultSet, built on AbstractResultSet, while createResultSet
   * uses CSVResultSet, built on AbstractResultSet2.
   */
  public ResultSet createSPResultSet(ResultCursor cursor,
      BaseConnection connection) throws SQLException {
    return new CSVSPResultSet(cursor, connection);
  }

  public CallableStatement createCallableStatement(String sql,
      BaseConnection connection) throws SQLException {
    return new CSVCallableStatement(sql, connection);
  }

  public DatabaseMetaData createDatabaseMetaData(
      BaseConnection connection) throws SQLException {
    return new CSVDatabaseMetaData(connection);
  }

  public ResultSetMetaData createResultSetMetaData(BaseConnection connection, Column[] columns, AbstractFieldNode node)
      throws SQLException {
    return new CSVResultSetMetaData(connection, columns, node);
  }

  /**
   * Prepared-statement parameter metadata is built from a parameter count alone, whereas callable
   * parameter metadata receives the procedure's column list.
   */
  public ParameterMetaData createPreparedParameterMetaData(int numParams)
      throws SQLException {
    return new CSVPreparedParameterMetaData(numParams);
  }

  public ParameterMetaData createCallableParameterMetaData(ProcedureColumnList paramList) throws SQLException{
    return new CSVCallableParameterMetaData(paramList);
  }

}

/*
 * Factory that builds this driver's JDBC objects, each method returning a new subclass with its
 * arguments passed straight through. RedisConnection uses it for statements, and the other methods
 * fill out the StatementFactory2 interface for result sets and metadata.
 */
package cdata.jdbc.redis;

import LanneTro.BaseConnection;
import LanneTro.AbstractStatement;
import LanneTro.ColumnInfo2;
import LanneTro.ParameterSet;
import LanneTro.QueryResult;
import LanneTro.StatementFactory2;

import java.sql.CallableStatement;
import java.sql.DatabaseMetaData;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

public class RedisJDBCClassFactory implements StatementFactory2 {
  
  public Statement createStatement(BaseConnection c) throws SQLException {
    return new RedisStatement(c);
  }
  
  public PreparedStatement createPreparedStatement(String sql, BaseConnection c) throws SQLException {
    return new RedisPreparedStatement(sql, c);
  }
  
  public ResultSet createResultSet(QueryResult qr, BaseConnection c) throws SQLException {
    return new RedisResultSet(qr, c);
  }
  
  /**
   * Returns RedisSPResultSet, which is built on a different base class from the RedisResultSet
   * that createResultSet returns, even though both methods take the same arguments.
   */
  public ResultSet createSPResultSet(QueryResult qr, BaseConnection c) throws SQLException {
    return new RedisSPResultSet(qr, c);
  }
  
  public CallableStatement createCallableStatement(String sql, BaseConnection c) throws SQLException {
    return new RedisCallableStatement(sql, c);
  }
  
  public DatabaseMetaData createDatabaseMetaData(BaseConnection c) throws SQLException {
    return new RedisDatabaseMetaData(c);
  }
  
  public ResultSetMetaData createResultSetMetaData(BaseConnection c, ColumnInfo2[] cols, AbstractStatement statement) throws SQLException {
    return new RedisResultSetMetaData(c, cols, statement);
  }
  
  /**
   * Prepared-statement parameter metadata needs only a parameter count, while the callable variant
   * below needs the full ParameterSet.
   */
  public ParameterMetaData createPreparedParameterMetaData(int parameterCount) throws SQLException {
    return new RedisPreparedParameterMetaData(parameterCount);
  }
  
  public ParameterMetaData createCallableParameterMetaData(ParameterSet params) throws SQLException {
    return new RedisCallableParameterMetaData(params);
  }
}

/*
 * Result set over a query result, with a package-private constructor so that only code in this
 * package, such as the factory, creates it.
 */
package cdata.jdbc.redis;

import LanneTro.AbstractResultSet2;
import LanneTro.BaseConnection;
import LanneTro.QueryResult;

import java.sql.ResultSet;
import java.sql.SQLException;

public class RedisResultSet extends AbstractResultSet2 implements ResultSet {
  
  RedisResultSet(QueryResult qr, BaseConnection connection) throws SQLException {
    super(qr, connection);
  }
  
}

/*
 * Result set returned by the factory's createSPResultSet; it differs from RedisResultSet only in
 * its base class and is constructed only within this package.
 */
package cdata.jdbc.redis;

import LanneTro.AbstractRedisResultSet;
import LanneTro.BaseConnection;
import LanneTro.QueryResult;

import java.sql.ResultSet;
import java.sql.SQLException;

public class RedisSPResultSet extends AbstractRedisResultSet implements ResultSet {
  
  RedisSPResultSet(QueryResult qr, BaseConnection connection) throws SQLException {
    super(qr, connection);
  }
  
}

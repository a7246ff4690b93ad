/*
 * JDBC prepared statement that hands its SQL text and owning connection to the inherited base;
 * RedisConnection.prepareStatement obtains it through the factory.
 */
package cdata.jdbc.redis;

import LanneTro.BaseConnection;
import LanneTro.BasePreparedStatement;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class RedisPreparedStatement extends BasePreparedStatement implements PreparedStatement {
  
  public RedisPreparedStatement(String sql, BaseConnection connection) throws SQLException {
    super(sql, connection);
  }
  
}

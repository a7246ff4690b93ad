/*
 * JDBC callable statement that passes its SQL text and owning connection straight to the inherited
 * base; RedisConnection.prepareCall obtains it through the factory.
 */
package cdata.jdbc.redis;

import LanneTro.AbstractCallableStatement;
import LanneTro.BaseConnection;

import java.sql.CallableStatement;
import java.sql.SQLException;

public class RedisCallableStatement extends AbstractCallableStatement implements CallableStatement {
  
  public RedisCallableStatement(String sql, BaseConnection connection) throws SQLException {
    super(sql, connection);
  }
  
}

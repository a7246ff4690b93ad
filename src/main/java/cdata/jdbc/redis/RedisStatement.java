/*
 * Plain JDBC statement that passes its connection to the inherited base; the factory creates it
 * for RedisConnection.createStatement.
 */
package cdata.jdbc.redis;

import LanneTro.AbstractStatement2;
import LanneTro.BaseConnection;

import java.sql.SQLException;
import java.sql.Statement;

public class RedisStatement extends AbstractStatement2 implements Statement {
  
  public RedisStatement(BaseConnection connection) throws SQLException {
    super(connection);
  }
  
}

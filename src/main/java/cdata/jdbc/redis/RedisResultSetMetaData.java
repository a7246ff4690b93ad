package cdata.jdbc.redis;

import LanneTro.BaseConnection;
import LanneTro.Clause;
import LanneTro.Column;
import LanneTro.ColumnMetadata;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class RedisResultSetMetaData extends ColumnMetadata implements ResultSetMetaData {
  
  RedisResultSetMetaData(BaseConnection c, Column[] cols, Clause c1) throws SQLException {
    super(c, cols, c1);
  }
  
}

package cdata.jdbc.redis;

import LanneTro.CallableParameterMetaData;
import LanneTro.ColumnLookup;

import java.sql.ParameterMetaData;
import java.sql.SQLException;

public class RedisCallableParameterMetaData extends CallableParameterMetaData implements ParameterMetaData {
  
  public RedisCallableParameterMetaData(ColumnLookup columnLookup) throws SQLException {
    super(columnLookup);
  }
  
}

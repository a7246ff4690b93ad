/*
 * Parameter metadata for callable statements, built from the statement's parameter set, with all
 * behaviour inherited from its base class.
 */
package cdata.jdbc.redis;

import LanneTro.CallableParameterMetaData;
import LanneTro.ParameterSet;

import java.sql.ParameterMetaData;
import java.sql.SQLException;

public class RedisCallableParameterMetaData extends CallableParameterMetaData implements ParameterMetaData {
  
  public RedisCallableParameterMetaData(ParameterSet params) throws SQLException {
    super(params);
  }
  
}

/*
 * Parameter metadata for prepared statements, built only from the parameter count, with all
 * behaviour inherited from the base class.
 */
package cdata.jdbc.redis;

import LanneTro.ParameterMetaDataBase;

import java.sql.ParameterMetaData;
import java.sql.SQLException;

public class RedisPreparedParameterMetaData extends ParameterMetaDataBase implements ParameterMetaData {
  
  public RedisPreparedParameterMetaData(int parameterCount) throws SQLException {
    super(parameterCount);
  }
  
}

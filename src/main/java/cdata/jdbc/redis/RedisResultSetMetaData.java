/*
 * Column metadata built from the connection, the column descriptions and the originating
 * statement; the package-private constructor limits creation to code in this package, such as the
 * factory.
 */
package cdata.jdbc.redis;

import LanneTro.BaseConnection;
import LanneTro.AbstractStatement;
import LanneTro.ColumnInfo2;
import LanneTro.ColumnMetadata;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class RedisResultSetMetaData extends ColumnMetadata implements ResultSetMetaData {
  
  RedisResultSetMetaData(BaseConnection c, ColumnInfo2[] cols, AbstractStatement statement) throws SQLException {
    super(c, cols, statement);
  }
  
}

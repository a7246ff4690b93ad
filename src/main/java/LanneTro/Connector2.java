package LanneTro;

import java.io.InputStream;

/**
 * Reads the binary data of a column; the class is configured by the BinaryDataOperation setting.
 */
public interface Connector2 {
  InputStream readStream(RedisConnection2 connection, ColumnInfo2 column, MetadataRow request) throws Exception;
}

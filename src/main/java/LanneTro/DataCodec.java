package LanneTro;

/**
 * A filter of the rows a RowCursor reads: writeTo gives the columns of the result, and readFrom
 * is called for each row.
 */
public interface DataCodec {
  void writeTo(ChainHolder buffer) throws Exception;
  void readFrom(ChainHolder data) throws Exception;

  // The names the cache sync calls the members above by.

  default void add(ChainHolder buffer) throws Exception { writeTo(buffer); }

  default void remove(ChainHolder data) throws Exception { readFrom(data); }
}

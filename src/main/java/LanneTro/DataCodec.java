package LanneTro;

/**
 * A filter of the rows a RowCursor reads: writeTo gives the columns of the result, and readFrom
 * is called for each row.
 */
public interface DataCodec {
  void writeTo(ChainHolder buffer) throws Exception;
  void readFrom(ChainHolder data) throws Exception;
}

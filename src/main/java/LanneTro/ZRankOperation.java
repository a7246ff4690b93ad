/*
 * Single-value codec whose command type is fixed to ZRANK at construction.
 */
package LanneTro;

class ZRankOperation extends SingleValueCodec {
  public ZRankOperation(String[] listParams) {
    super(listParams);
    commandType = CommandType.ZRANK;
  }
}

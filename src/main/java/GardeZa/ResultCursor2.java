/*
 * Adapts a QueuedIterator to the RowCursor interface. The constructors build the iterator from
 * either a SQL string or a parsed statement, and every RowCursor method forwards to a single call
 * on that iterator. RowIterator, returned by iterator(), exposes the same cursor through
 * java.util.Iterator.
 */
package GardeZa;

import java.util.Iterator;

public class ResultCursor2 implements RowCursor {
  /**
   * Set once in the constructor and shared by every method and every RowIterator.
   */
  private QueuedIterator cursor = null;

  public ResultCursor2(RsbContext cm, String sql, ConnectionSettings4 props)
      throws ApiException2 {
    this.cursor = QueuedIterator.fromSql(cm, sql, props, null, null, false);
  }

  public ResultCursor2(RsbContext cm, ExpressionSource stmt,
                      ConnectionSettings4 props) throws ApiException2 {
    this.cursor = QueuedIterator.fromStatement(cm, stmt, props, null, null, false);
  }

  @Override
  public int size() {
    return cursor.getQueueSize();
  }

  @Override
  public void setFetchSize(int rows) throws ApiException2 {
    cursor.setQueueSize(rows);
  }

  @Override
  public int getFetchSize() {
    return cursor.getOverflowPolicy();
  }

  @Override
  public void setMaxRows(int rows) throws ApiException2 {
    cursor.setOverflowPolicy(rows);
  }

  @Override
  public int getMaxRows() {
    return cursor.getTimeoutSeconds();
  }

  @Override
  public void setTimeout(int seconds) throws ApiException2 {
    cursor.setTimeoutSeconds(seconds);
  }

  public QueuedIterator getDelegate() {
    return cursor;
  }

  /**
   * Every RowIterator works on the one shared cursor, so two iterators obtained from iterator()
   * are not independent of each other.
   */
  class RowIterator implements Iterator<ConnectionSettings4> {
    @Override
    public boolean hasNext() {
      // Iterator methods cannot throw checked exceptions, so ApiException2 is wrapped in a
      // RuntimeException that keeps the original as its cause.
      try {
        return cursor.fetch(-1);
      } catch (ApiException2 e) {
        throw new RuntimeException(e);
      }
    }

    @Override
    public ConnectionSettings4 next() {
      try {
        return cursor.getRecord();
      } catch (ApiException2 e) {
        throw new RuntimeException(e);
      }
    }

    @Override
    public void remove() {
      // Removing rows is not supported; every call throws RuntimeException.
      throw new RuntimeException("Remove is not supported.");
    }
  }

  @Override
  public boolean isEof() throws ApiException2 {
    return cursor.fetch(-1);
  }

  @Override
  public boolean seekRow(int row) throws ApiException2 {
    return cursor.fetch(row);
  }

  @Override
  public ConnectionSettings4 first() throws ApiException2 {
    return cursor.getRecord();
  }

  @Override
  public ConnectionSettings4 last() throws ApiException2 {
    return cursor.getRecordPeek();
  }

  @Override
  public void setFilter(TableAccessor cols) throws ApiException2 {
    cursor.close(cols);
  }

  @Override
  public void reset() throws ApiException2 {
    cursor.abort((ApiException2)null);
  }

  @Override
  public void handleError(ApiException2 e) throws ApiException2 {
    cursor.abort(e);
  }

  @Override
  public ConnectionSettings4 current() throws ApiException2 {
    return cursor.getStatus();
  }

  @Override
  public boolean isEmpty() {
    return cursor.isFinished();
  }

  @Override
  public Iterator<ConnectionSettings4> iterator() {
    return new RowIterator();
  }
}

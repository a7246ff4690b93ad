/*
 * A query result with no rows and no columns: every move returns false, every value lookup returns
 * null and every count is zero. Its only state is the position, which the constructor sets and
 * which reset and close put back to -1. Attached visitors and listeners are ignored.
 */
package LanneTro;

public class EmptyCursor implements QueryResult {

  private int position = -1;

  public EmptyCursor(int initialPosition) {
    position = initialPosition;
  }

  @Override
  public boolean next() throws Exception { return false; }
  @Override
  public boolean previous() throws Exception { return false; }
  @Override
  public boolean absolute(int index) throws Exception {return false;}
  /**
   * close calls this, so after close the position is -1 whatever the constructor set.
   */
  public void reset() throws Exception { position = -1; }
  @Override
  public void close() throws Exception { reset(); }
  @Override
  public Column[] getColumns() throws Exception { return new Column[0]; }
  @Override
  public Object getValue(int index) throws Exception { return null; }
  @Override
  public Object getValue(int index, int index0) throws Exception { return null; }
  @Override
  public int getColumnCount() { return 0; }
  @Override
  public int getPosition() { return position; }
  @Override
  public boolean hasRows() throws Exception { return false; }
  @Override
  public int getRowCount() { return 0; }

  @Override
  public void attach(Visitor listener) {
    // Do nothing
  }

  @Override
  public void setListener(Listener listener) {
    // No row ever reaches a listener.
  }

}

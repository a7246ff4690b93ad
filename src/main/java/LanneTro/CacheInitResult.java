package LanneTro;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of a statement that changes rows instead of reading them: no rows or columns, only
 * the number of rows it affected. It is the ListCursor that the statements return for a change,
 * under the name its callers give it.
 */
public class CacheInitResult extends ListCursor implements ScrollableResultSource {

  private final int updateCount;

  private final List<MetadataRow> items = new ArrayList<MetadataRow>();

  public CacheInitResult(int updateCount) {
    super(updateCount);
    this.updateCount = updateCount;
  }

  /** The records of the result: none, as it has no rows. */
  public List<MetadataRow> getItems() {
    return items;
  }

  @Override
  public int getUpdateCount() { return updateCount; }

  @Override
  public boolean next() throws Exception { return false; }

  @Override
  public boolean previous() throws Exception { return false; }

  @Override
  public boolean absolute(int index) throws Exception { return false; }

  @Override
  public int getPosition() { return -1; }

  @Override
  public boolean isEmpty() throws Exception { return true; }

  @Override
  public ColumnInfo2[] getColumns() throws Exception { return new ColumnInfo2[0]; }

  @Override
  public int getColumnCount() { return 0; }

  @Override
  public Object getValue(int index) throws Exception {
    throw new FunctionException("", "The result has no rows: " + updateCount + " row(s) affected.");
  }

  @Override
  public Object getValue(int index, int type) throws Exception { return getValue(index); }

  @Override
  public Object getValueAt(int row, int index) throws Exception { return getValue(index); }

  @Override
  public void attach(Visitor visitor) {
    // No rows, so a listener has nothing to be told.
  }

  @Override
  public void setListener(Listener listener) {
    // No rows, so a listener has nothing to be told.
  }

  @Override
  public void close() throws Exception {
    // Holds no rows or resources to release.
  }
}

/*
 * Declares operations of a tabular data source: readiness, table listing by type, column and key
 * metadata, row counts and paging, per-table statistics, row retrieval, query execution, per-table
 * execution contexts and edits, and settings such as timeout, level and enablement. It holds no
 * state itself; each implementation decides how these calls interact.
 */
package GardeZa;

import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;

public interface DataSource3 {
    public boolean isReady();
    public List<TableRef> listTables(int type);
    public List<JoinKey> getColumns();
    public List<JoinKey> getForeignKeys();
    public List<JoinKey> getPrimaryKeys();
    public int getRowCount();
    public DataSource2 getConnectionInfo();
    public void setPageRange(int minrow, int maxrow) throws Exception;
    public TreeMap<TreeNode, FlaggedList> getColumnStats(TableRef tableRef, int type) throws Exception;


    ParsedStatement getRows(TableRef tableRefs, boolean nullOnError, TableQuery query) throws Exception;

    ExecutionContext getTable(TableRef tableRef);
    void setTables(int type, List<TableRef> tables);
    void setEnabled(boolean v);
    void applyEdit(final ExecutionContext script, QueryClauses table, RowFilter2 editableCols);
    void setAttributes(TreeMap<String, ChildContainer> tables, boolean forPicker);
    void runQuery(boolean flatten, boolean order, List<TableRef> tableFlags, Hashtable<String, Column> columnObjects, Column[] keyFields, int calcOptions) throws Exception;
    void setTimeout(int timeout);

    public int getPosition();
    public void setLevel(int r);
    public int getCount();
    boolean hasTable(TableRef pKey);
    RowFilter2 getSettings();
}

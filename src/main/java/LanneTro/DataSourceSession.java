package LanneTro;

import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;

/**
 * Paged set of named entries tracked as pending, completed and failed, with cursors and batch
 * writes.
 */
public interface DataSourceSession
{
   boolean isOpen();

   List<SqlIdentifier> getNamesAt(int queryNo);

   List<TreeNode3> getPending();

   List<TreeNode3> getCompleted();

   List<TreeNode3> getFailed();

   int getCount();

   MetadataProvider getStatus();

   /**
    * Selects the window of count entries beginning at start.
    */
   void setRange(int start, int count) throws Exception;

   TreeMap<ConnectionHandle2, ColumnType> loadSection(SqlIdentifier id, int queryNo) throws Exception;

   SqlStatement resolveEntry(SqlIdentifier id, boolean forLoading, Statement3 cursor)
      throws Exception;

   ParameterList getCursorFor(SqlIdentifier id);

   void updateList(int queryNo, List<SqlIdentifier> ids);

   void setReadOnly(boolean readOnly);

   void attach(ParameterList relcache, QueryClauseTracker batchParams, BlockWriter preparedHandle);

   void applyChanges(TreeMap<String, ColumnSet> changes, boolean isUpdate);

   /**
    * The parameter names do not describe the values passed; go by position.
    */
   void executeBatch(boolean rs, boolean batchSize, List<SqlIdentifier> queryNo,
                     Hashtable<String, ColumnInfo2> batchRow, ColumnInfo2[] iterator,
                     int newSize) throws Exception;

   void setLimit(int newSize);

   int getMaxSize();

   void setOffset(int page);

   int getCurrentOffset();

   boolean containsName(SqlIdentifier queryNo);

   BlockWriter getOptions();
}

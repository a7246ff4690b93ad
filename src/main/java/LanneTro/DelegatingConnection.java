/*
 * Wraps another Connection3 and forwards each connection, transaction, metadata and execution call
 * to it, so subclasses override only the calls they change. Every forwarding method checks the
 * delegate for null first. Without a delegate, void calls do nothing and queries fall back to
 * fixed answers: null for the config context, execute and prepare, true for auto-commit, 0 for
 * isolation, and empty arrays for metadata. A parent of type ConnectionProperties2 can be attached
 * and read back separately from the delegate.
 */
package LanneTro;

public abstract class DelegatingConnection implements Connection3, ConnectionProperties2 {

   /**
    * Target of every forwarded call; it may be null, in which case each method uses its fallback
    * instead of throwing.
    */
   protected Connection3 delegate = null;
   /**
    * Parent set through setParent; it is only stored, and no call in this class is forwarded to
    * it.
    */
   protected ConnectionProperties2 listener = null;

   public DelegatingConnection(Connection3 delegate) {
      this.delegate = delegate;
   }

// Connection-like methods


   @Override
   public ConfigContext getConfigContext() {
      if (delegate != null) {
         return delegate.getConfigContext();
      } else {
         return null;
      }
   }


   @Override
   public void setConnection(Connection6 connection) {
      if (delegate != null) {
         delegate.setConnection(connection);
      }
   }


   /**
    * Without a delegate this reports auto-commit as on (true).
    */
   @Override
   public boolean getAutoCommit() throws Exception {
      if (delegate != null) {
         return delegate.getAutoCommit();
      } else {
         return true;
      }
   }


   @Override
   public void setAutoCommit(boolean enabled) throws Exception {
      if (delegate != null) {
         delegate.setAutoCommit(enabled);
      }
   }


   @Override
   public void commit() throws Exception {
      if (delegate != null) {
         delegate.commit();
      }
   }


   @Override
   public void rollback() throws Exception {
      if (delegate != null) {
         delegate.rollback();
      }
   }


   @Override
   public void close() throws Exception {
      if (delegate != null) {
         delegate.close();
      }
   }


   /**
    * Returns 0 without a delegate; nothing in this class keeps an isolation level of its own.
    */
   @Override
   public int getTransactionIsolation() throws Exception {
      if (delegate != null) {
         return delegate.getTransactionIsolation();
      } else {
         return 0;
      }
   }


   @Override
   public void setTransactionIsolation(int level) throws Exception {
      if (delegate != null) {
         delegate.setTransactionIsolation(level);
      }
   }


   /**
    * Unlike the other calls, cancel is never forwarded: it does nothing even when a delegate is
    * set, so a subclass that needs cancellation has to override it.
    */
   @Override
   public void cancel() throws Exception {

   }


   /**
    * Without a delegate, metadata lookups return a new empty array rather than null, so callers
    * can loop over the result without a null check.
    */
   @Override
   public String[] getCatalogs() throws Exception {
      if (delegate != null) {
         return delegate.getCatalogs();
      } else {
         return new String[0];
      }
   }


   @Override
   public TableInfo[] getSchemas(String dbName) throws Exception {
      if (delegate != null) {
         return delegate.getSchemas(dbName);
      } else {
         return new TableInfo[0];
      }
   }


   @Override
   public TableInfo3[] getTables(String catalog, String schema, String table) throws Exception {
      if (delegate != null) {
         return delegate.getTables(catalog, schema, table);
      } else {
         return new TableInfo3[0];
      }
   }


   @Override
   public TableInfo3[] getViews(String catalog, String schema, String table) throws Exception {
      if (delegate != null) {
         return delegate.getViews(catalog, schema, table);
      } else {
         return new TableInfo3[0];
      }
   }


   @Override
   public ColumnInfo2[] getColumns(String catalog, String schema, String table) throws Exception {
      if (delegate != null) {
         return delegate.getColumns(catalog, schema, table);
      } else {
         return new ColumnInfo2[0];
      }
   }


   @Override
   public IndexInfo[] getIndexes(String catalog, String schema, String table) throws Exception {
      if (delegate != null) {
         return delegate.getIndexes(catalog, schema, table);
      } else {
         return new IndexInfo[0];
      }
   }


   @Override
   public ProcedureInfo[] getProcedures(String catalog, String schema, String procedure) throws Exception {
      if (delegate != null) {
         return delegate.getProcedures(catalog, schema, procedure);
      } else {
         return new ProcedureInfo[0];
      }
   }


   @Override
   public ProcedureParamInfo[] getProcedureParameters(String catalog, String schema, String procedure) throws Exception {
      if (delegate != null) {
         return delegate.getProcedureParameters(catalog, schema, procedure);
      } else {
         return new ProcedureParamInfo[0];
      }
   }


   /**
    * Both execute overloads return null without a delegate, so callers must check the result
    * before reading rows.
    */
   @Override
   public QueryResult execute(CallContext handle) throws Exception {
      if (delegate != null) {
         return delegate.execute(handle);
      } else {
         return null;
      }
   }


   @Override
   public QueryResult execute(CallContext handle, ParameterList params, int commitMode) throws Exception {
      if (delegate != null) {
         return delegate.execute(handle, params, commitMode);
      } else {
         return null;
      }
   }


   @Override
   public void beginTransaction() throws Exception {
      if (delegate != null) {
         delegate.beginTransaction();
      }
   }


   /**
    * Calls this object's commit, so a subclass that overrides commit also changes how a
    * transaction ends; with no delegate nothing happens.
    */
   public void endTransaction() throws Exception { commit(); }


   @Override
   public void open() throws Exception {
      if (delegate != null) {
         delegate.open();
      }
   }


   @Override
   public void clearWarnings() throws Exception {
      if (delegate != null) {
         delegate.clearWarnings();
      }
   }


   @Override
   public QueryResult prepare(CallContext handle) throws Exception {
      if (delegate != null) {
         return delegate.prepare(handle);
      } else {
         // Without a delegate nothing is prepared.
         return null;
      }
   }


   @Override
   public void flush() throws Exception {
      if (delegate != null) {
         delegate.flush();
      }
   }


   @Override
   public void release() throws Exception {
      if (delegate != null) {
         delegate.release();
      }
   }


   /**
    * Exposes the wrapped connection itself, possibly null, so callers can reach past this wrapper.
    */
   @Override
   public Connection3 getDelegate() {
      return delegate;
   }

   /**
    * Stores the parent reference only; it is independent of the delegate and getParent returns it
    * unchanged.
    */
   @Override
   public void setParent(ConnectionProperties2 listener) {
      this.listener = listener;
   }


   @Override
   public ConnectionProperties2 getParent() {
      return listener;
   }
}

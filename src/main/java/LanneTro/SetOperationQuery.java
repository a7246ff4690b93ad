/*
 * Runs two select plans and returns the rows of the top one followed by the rows of the bottom one
 * as a single result. createCursor opens both, resolveColumns then checks their widths and builds
 * the merged column map, and fetchRow reads the top cursor until it is empty before switching to
 * the bottom one. This call order matters, since later steps use rightCursor and leftColumns set
 * by earlier ones. With UNION or no operator, rows are deduplicated by hash key in seenKeys;
 * EXCEPT and INTERSECT are refused.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.Hashtable;

public class SetOperationQuery extends SelectExecutor {
   private static Object PLACEHOLDER = new Object();
   private QueryResult leftCursor;
   private QueryResult rightCursor;
   private AbstractSelectQuery leftPlan;
   private AbstractSelectQuery rightPlan;
   private Hashtable<Integer, Object> seenKeys;
   private ColumnInfo2[] leftColumns;
   private ColumnInfo2[] rightColumns;
   private Hashtable<String, ColumnInfo2> columnMap = new Hashtable();
   private boolean inProgress;

   SetOperationQuery(Connection3 connection, ExecModel executor, ChainedSource source, JoinType options) throws Exception {
      super(connection, executor, source.getLeft().getTable(), options);
      SetOperator operator = source.getSetOperator();
      // Any other operator runs without deduplication, since seenKeys stays null.
      if (operator != SetOperator.EXCEPT && operator != SetOperator.INTERSECT) {
         if (operator == null || operator == SetOperator.UNION) {
            this.seenKeys = new Hashtable();
         }

         this.leftPlan = source.getLeft();
         this.rightPlan = source.getRight();
         // With UNION the top query returns each of its rows once.
         if (this.seenKeys != null) {
            this.leftPlan.setDistinct(true);
         }
      } else {
         throw new Exception(operator + " is not supported.");
      }
   }

   @Override
   protected void closeCursor(QueryResult result) throws Exception {
      // The bottom cursor is closed here as well, if it was opened.
      super.closeCursor(result);
      if (this.rightCursor != null) {
         this.rightCursor.close();
      }

   }

   @Override
   protected QueryResult createCursor(DataSourceSession session, SqlIdentifier identifier, ColumnInfo2[] columns, boolean withRows) throws Exception {
      int flags = withRows ? 16 : 0;
      this.leftCursor = this.executeWithRows(this.leftPlan, flags, session);
      this.rightCursor = this.executeWithRows(this.rightPlan, flags, session);
      // The top cursor is the one the base class drives; the bottom one is read directly in
      // fetchRow.
      return this.leftCursor;
   }

   @Override
   protected ColumnInfo2[] resolveColumns(QueryResult result, MetadataProvider resolveContext) throws Exception {
      this.leftColumns = super.resolveColumns(result, resolveContext);
      this.rightColumns = this.rightCursor.getColumns();
      this.buildColumnMap();
      return this.leftColumns;
   }

   private void buildColumnMap() throws Exception {
      if (this.leftColumns.length != this.rightColumns.length) {
         throw new Exception(String.format("Queries combined using a UNION must have an equal number of items in their target lists. Top query items: %s. Bottom query items: %s", this.leftColumns.length, this.rightColumns.length));
      } else {
         for(int index = 0; index < this.leftColumns.length; ++index) {
            ColumnInfo2 left = this.leftColumns[index];
            ColumnInfo2 right = this.rightColumns[index];
            ColumnInfo2 column = left;
            int leftSize = left.getSize();
            int rightSize = right.getSize();
            // widen the column when the bottom query needs more room
            if (leftSize >= 0 && (leftSize < rightSize || rightSize < 0)) {
               column = new ColumnInfo2(column.getOrdinal(), column.getId(), column.getCatalog(), column.getSchema(), column.getTableName(), column.getTableAlias(), column.getColumnName(), column.getColumnAlias(), column.getDataType(), rightSize, column.getPrecision(), column.getScale(), column.getTypeName(), column.isDbGenerated(), column.isOwnedByDb(), column.getHidden(), column.isNullable(), column.getReadOnly(), column.getKey(), column.getAutoIncrement(), column.getDescription(), column.getReference(), column.getExtraInfo());
            }

            // Keys are lowercase names, so a later column with the same name replaces an earlier
            // one.
            this.columnMap.put(column.getColumnName().toLowerCase(), column);
         }

      }
   }

   @Override
   protected void registerSource(SqlIdentifier identifier, DataSourceSession session, ColumnInfo2[] columns) throws Exception {
      ArrayList identifiers = new ArrayList();
      identifiers.add(identifier);
      session.executeBatch(false, false, identifiers, this.columnMap, columns, 0);
   }

   private ArrayList<ConnectionHandle2> createColumnList(ColumnInfo2[] columns, UnionQuery.UnionSubquery subquery) throws Exception {
      ArrayList handles = new ArrayList();

      for(ColumnInfo2 column : columns) {
         int ordinal = column.getOrdinal();
         ConnectionHandle2 handle = subquery.withParameter(subquery.getFlags(), subquery.getParameters());
         handles.add(handle);
         handle.setOption(ordinal, column);
      }

      return handles;
   }

   @Override
   protected void resetCursor(QueryResult result) throws Exception {
      super.resetCursor(result);
      // Rewinding also re-arms the bottom cursor and forgets the keys seen, so a rerun yields the
      // same rows again.
      this.rightCursor.moveTo(ExecResultSet.BEFORE_FIRST);
      this.inProgress = true;
      if (this.seenKeys != null) {
         this.seenKeys.clear();
      }

   }

   @Override
   protected Context2 fetchRow(QueryResult result, Context2 context) throws Exception {
      Context2 row = super.fetchRow(result, context);
      if (row == null) {
         // top query is exhausted, continue with rows of the bottom query
         context.clear();

         // inProgress turns false once the bottom cursor is drained, so later calls return null at
         // once without calling next again.
         while(this.inProgress && this.rightCursor.next()) {
            int columnCount = this.rightCursor.getColumnCount();

            for(int index = 0; index < columnCount; ++index) {
               // Values are placed in the top query's column types, converted as in convertValue.
               context.addValue(new CodedValue(this.convertValue(index, this.rightCursor.getValue(index)), this.leftColumns[index].getDataType()));
            }

            // A bottom row is kept only when its key is new, and its key is then recorded so that
            // a repeat is skipped too.
            if (this.seenKeys == null || !this.seenKeys.containsKey(this.rowKey(context))) {
               if (this.seenKeys != null) {
                  this.seenKeys.put(this.rowKey(context), PLACEHOLDER);
               }
               return context;
            }

            context.clear();
         }

         this.inProgress = false;
         return null;
      } else {
         if (this.seenKeys != null) {
            // Top rows are not checked, since that plan is already distinct, but their keys are
            // recorded so equal bottom rows are dropped.
            this.seenKeys.put(this.rowKey(row), PLACEHOLDER);
         }

         return context;
      }
   }

   private Object convertValue(int index, Object value) throws Exception {
      // Differing types go through text: the value is formatted, then converted to the top
      // column's type and scale.
      return this.leftColumns[index].getDataType() == this.rightColumns[index].getDataType() ? value : DriverConfig.getFormat(true).convert(DriverConfig.getFormat(true).format(value), this.leftColumns[index].getDataType(), this.leftColumns[index].getScale());
   }

   private Integer rowKey(Context2 context) {
      // Rows count as equal when their contexts' hashCode values are equal.
      return context.hashCode();
   }

   @Override
   protected void setListenerOn(QueryResult result, Visitor visitor) {
      result.accept(visitor);
      if (this.rightCursor != null) {
         this.rightCursor.accept(visitor);
      }

   }
}

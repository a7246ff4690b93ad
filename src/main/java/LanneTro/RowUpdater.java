/*
 * Buffers edits to one row of a query result and writes them back through parameterized UPDATE
 * statements keyed by primary key. Callers position the row with next, previous or setRow, stage
 * column values with setValue, then call updateRow. After an update that affects rows, applyUpdate
 * re-reads the row and keeps it in rowUpdates under the current row index, so getValue then reads
 * that copy instead of _source. Each statement and result is closed before the call returns.
 */
package LanneTro;

public class RowUpdater {
   
   /**
    * Re-read rows keyed by row index. This stays null until the first stored row, so every reader
    * checks for null first.
    */
   private ParameterCache rowUpdates;
   /**
    * Values staged by setValue. It is null when nothing is staged and is created lazily with one
    * slot per source column.
    */
   private ParamBuffer _newValues;
   private ValueConverter _value = new ValueConverter();
   /**
    * Starts at -1, before the first row. next and previous change it by one with no bounds check.
    */
   private int _currentRow;
   final private QueryResult _source;
   final private RedisConnection2 _connection;
   
   public RowUpdater(RedisConnection2 connection, QueryResult results) {
      _connection = connection;
      _source = results;
      _currentRow = -1;
   }
   
   /**
    * Drops the position, every cached re-read row and any staged values, returning to the state
    * right after construction.
    */
   public void reset() {
      _currentRow = -1;
      rowUpdates = null;
      _newValues = null;
   }

   public void next() {
      _currentRow++;
   }

   public void previous() {
      _currentRow--;
   }
   
   public void setRow(int currentRow) {
      _currentRow = currentRow;
   }
   
   public int getRow() {
      return _currentRow;
   }
   
   /**
    * True only when a re-read copy is stored for the current row index.
    */
   public boolean hasRowUpdates() {
      return rowUpdates != null && rowUpdates.containsKey(_currentRow);
   }

   public void clearNewValues() {
      _newValues = null;
   }

   public void setValue(int columnId, Object value) {

      if (_newValues == null) {
         ColumnInfo2[] cols = null;
         try {
            cols = _source.getColumns();
         } catch (Exception ex) {
         }
         // If reading the source columns fails, the exception is swallowed and the buffer gets
         // zero slots. With three source columns, num is 3 and all three slots start unset.
         int num = cols == null ? 0 : cols.length;
         _newValues = new ParamBuffer(null, new Object[num]);
      }
      _newValues.set(columnId, value);
   }

   /**
    * Does nothing when no values are staged or no identifier is given. Otherwise it builds and
    * runs the UPDATE, passing the identifier's column part to buildUpdateSql as the table name.
    */
   public void updateRow(SqlIdentifier objParser) throws Exception {
      ParamBuffer newValues = getNewValues();
      if (newValues == null) return;
      if (objParser == null) {
         return;
      }

      // The destination columns supply the primary-key flags used to bind WHERE parameters, while
      // curCols fix the order of both the SET and WHERE parts.
      ColumnInfo2[] destCols = _connection.fetchColumns(objParser.getSchema(), objParser.getTable(), objParser.getColumn());
      ColumnInfo2[] curCols = _source.getColumns();

      String sqlQuery = buildUpdateSql(objParser.getColumn(), curCols, newValues);
      BaseStatement stat = new StatementFactory().connect(_connection, 1, sqlQuery);
      
      QueryResult res = null;
      try {
         res = stat.execute(collectUpdateParams(newValues, destCols, curCols));
         // The row is re-read and the staging cleared only when at least one row was affected;
         // otherwise the staged values remain.
         if(res != null && res.getRowCount() > 0){
            applyUpdate(objParser, newValues);
            clearNewValues();
         }
      } finally {
         // Close failures are swallowed so they don't replace an exception thrown by execute.
         try{
            if(res != null)
               res.close();
         }
         catch(Exception ex){}
         
         try{
            if(stat != null)
               stat.close();
         }
         catch(Exception ex){}
      }
   }
   
   /**
    * Re-reads the current row by its primary key and caches it. If the SELECT finds no row, any
    * cached copy for the current row is removed.
    */
   public void applyUpdate(SqlIdentifier objParser, ParamBuffer newValues) throws Exception {
      if (null == objParser) {
         return;
      }
      
      ColumnInfo2[] destCols = _connection.fetchColumns(objParser.getSchema(), objParser.getTable(), objParser.getColumn());
      ColumnInfo2[] curCols = _source.getColumns();
      
      String sqlQuery = buildSelectSql(objParser.getColumn(), curCols);
      
      BaseStatement stat = new StatementFactory().connect(_connection, 1, sqlQuery);
      QueryResult res = null;
      try {
         res = stat.execute(collectKeyParams(newValues, destCols, curCols));
         // Values are copied by position, so the cached row keeps the column order of curCols.
         if (res.next()) {
            int columnCount = curCols == null ? 0 : curCols.length;
            Object[] row = new Object[columnCount];
            for (int i = 0; i < columnCount; i++) {
               row[i] = res.getValue(i);
            }
            storeRow(row);
         } else {
            discardRow();
         }
      } finally {
         try{
            if(res != null)
               res.close();
         }
         catch(Exception ex){}
         
         try{
            if(stat != null)
               stat.close();
         }
         catch(Exception ex){} 
      }
   }

   public ParamBuffer getRowUpdate() {
      if (hasRowUpdates()) {
         return rowUpdates.get(_currentRow);
      }
      return null;
   }
   
   /**
    * Reads through the cached re-read row when the current row has one, and from _source
    * otherwise. Any failure yields null instead of an exception.
    */
   private Object getValue(int row, int column) {
      Object ret = null;
      
      if (hasRowUpdates()) {
         ParamBuffer rowUpdate = getRowUpdate();
         
         try {
            ret = rowUpdate.getValue(row, column);
         } catch (Exception e) {
            // do nothing
         }            
      } else {
         try {
             ret = _source.getValue(row, column);
         } catch (Exception e) {
            // do nothing
         }            
      }
      
      return ret;
   }
   
   /**
    * Replaces any earlier cached copy for the current row index.
    */
   private void storeRow(Object[] row) {
      if (rowUpdates == null) {
         rowUpdates = new ParameterCache();
      }
      
      rowUpdates.put(_currentRow, row);
   }
   
   private void discardRow() {
      if (rowUpdates != null) {
         rowUpdates.remove(_currentRow);
      }
   }
   
   private ParamBuffer getNewValues() {
      return _newValues;
   }
   
   private ParameterList collectUpdateParams(ParamBuffer newValues, ColumnInfo2[] destCols, ColumnInfo2[] curCols) throws Exception {
      ParameterList params = new ParameterList();
      int parIdx = 1;

      for (int i = 0; i < curCols.length; i++) {
         if (newValues.isSet(i)) {
            Object val = newValues.getValue(i, -99);
            params.add(new ParamValue("@" + parIdx++, curCols[i].getTypeInfo(), val));
         }
      }

      // Indexed by result column position. Slots for non-key columns stay null.
      ColumnInfo2[] keyCols = new ColumnInfo2[curCols.length];
      for (int i = 0; i < destCols.length; i++) {
         ColumnInfo2 destCol = destCols[i];
         
         if (destCol.isPrimaryKey()) {
            int index = indexOfColumn(curCols, destCol.getName());
            
            if(index != -1 )
               keyCols[index] = destCol;
            else
               throw Messages2.newException("",Messages2.message("The Result Set is not updatable. The result must be created with ResultSet.CONCUR_UPDATABLE. The primary keys are required and the query must contains only one table without functions and must select all primary keys from that table."), new Object[0]);
         }
      }
      // Key parameters follow the result column order, as the WHERE clause in buildUpdateSql does.
      for (int i = 0; i < curCols.length; i++) {
         if (keyCols[i] != null)
            params.add(new ParamValue("@" + parIdx++, keyCols[i].getTypeInfo(), getValue(i, -99)));
      }
      return params;
   }
   
   /**
    * Builds the WHERE parameters for the re-read in applyUpdate. A key column that was just staged
    * takes its new value, because the UPDATE has already written it and the old value would no
    * longer match.
    */
   private ParameterList collectKeyParams(ParamBuffer newValues, ColumnInfo2[] destCols, ColumnInfo2[] curCols) throws Exception {
      ParameterList params = new ParameterList();
      int parIdx = 1;

      // Key columns are checked in destCols order, but the parameters are added in curCols order
      // so they match the WHERE clause in buildSelectSql.
      ColumnInfo2[] keyCols = new ColumnInfo2[curCols.length];
      for (int i = 0; i < destCols.length; i++) {
         ColumnInfo2 destCol = destCols[i];
         
         if (destCol.isPrimaryKey()) {
            int index = indexOfColumn(curCols, destCol.getName());
            if(index != -1){
               keyCols[index] = destCol;
            }
            else
               throw Messages2.newException("",Messages2.message("The Result Set is not updatable. The result must be created with ResultSet.CONCUR_UPDATABLE. The primary keys are required and the query must contains only one table without functions and must select all primary keys from that table."), new Object[0]);
         }
      }
      for (int index = 0; index < curCols.length; index++) {
         if (keyCols[index] != null) {
            Object val;
            if (newValues != null && newValues.isSet(index))
               val = newValues.getValue(index, -99);
            else
               val = getValue(index, -99);
            params.add(new ParamValue("@" + parIdx++, keyCols[index].getTypeInfo(), val));
         }
      }
      return params;
   }
   
   /**
    * For the example above this yields UPDATE t SET age = ? WHERE (id = ?), with each name wrapped
    * by the quoter. Several keys are joined as (a = ?) AND (b = ?).
    */
   private static String buildUpdateSql(String tableName, ColumnInfo2[] currentCols, ParamBuffer newValues) {
      DbConnection quoter = getQuoter();
      
      StringBuilder paramsBuf = new StringBuilder();
      for (int i = 0; i < currentCols.length; i++) {
         if (newValues.isSet(i)) {
            if (paramsBuf.length() > 0) {
               paramsBuf.append(", ");
            }
            paramsBuf.append(quoter.quote(currentCols[i].getName())).append(" = ").append("?");
         }
      }

      StringBuilder keyBuf = new StringBuilder();
      for (ColumnInfo2 col : currentCols) {
         if (col.isPrimaryKey()) {
            if (keyBuf.length() > 0) {
               keyBuf.append(" AND ");
            }
            keyBuf.append("(").append(quoter.quote(col.getName())).append(" = ").append("?").append(")");
         }
      }

      StringBuilder strBuf = new StringBuilder();
      strBuf.append("UPDATE ");
      strBuf.append(quoter.quote(tableName));
      strBuf.append(" SET ");
      strBuf.append(paramsBuf);
      strBuf.append(" WHERE ");
      strBuf.append(keyBuf);
      
      return strBuf.toString();
   }
   
   /**
    * Selects every result column in curCols order so applyUpdate can copy the row by position.
    */
   private static String buildSelectSql(String tableName, ColumnInfo2[] currentCols) {
      DbConnection quoter = getQuoter();
      
      StringBuilder colBuf = new StringBuilder();
      StringBuilder keyBuf = new StringBuilder();
      
      // construct column list
      for (ColumnInfo2 col : currentCols) {
         if (colBuf.length() > 0) {
            colBuf.append(", ");
         }
         colBuf.append(quoter.quote(col.getName()));
      }

      // construct where clause from primary keys
      for (ColumnInfo2 col : currentCols) {
         if (col.isPrimaryKey()) {
            if (keyBuf.length() > 0) {
               keyBuf.append(" AND ");
            }
            keyBuf.append("(").append(quoter.quote(col.getName())).append(" = ").append("?").append(")");
         }
      }

      // construct SQL query
      StringBuilder strBuf = new StringBuilder();
      strBuf.append("SELECT ");
      strBuf.append(colBuf);
      strBuf.append(" FROM ");
      strBuf.append(quoter.quote(tableName));
      strBuf.append(" WHERE ");
      strBuf.append(keyBuf);
      
      return strBuf.toString();
   }
   
   /**
    * The match is case-insensitive and skips columns with no name. Returns -1 for a null array, a
    * null name or no match.
    */
   private static int indexOfColumn(ColumnInfo2[] columns, String columnName) {
      if (columns == null || columnName == null)
         return -1;

      for (int i = 0; i < columns.length; i++) {
         final String colName = columns[i].getName();
         if (colName != null && columnName.equalsIgnoreCase(colName))
            return i;
      }
      return -1;
   }
   
   /**
    * When both configured quote characters are set they are used, e.g. [ and ] give the pattern
    * [%s]. Otherwise, including when only one is set, the configured dialect's quoter is used. If
    * that lookup throws, DbConnection.DEFAULT is kept.
    */
   private static DbConnection getQuoter() {
      DbConnection quoter = DbConnection.DEFAULT;
      
      String openChar  = ClassCache.settings.getString(ConfigKey.IdentifierOpenQuote,  (String) null);
      String closeChar = ClassCache.settings.getString(ConfigKey.IdentifierCloseQuote, (String) null);
      
      if (openChar != null && closeChar != null) {
         // identifier characters defined - create syntax with given characters
         quoter = new DbConnection(openChar + "%s" + closeChar, "@", true, false, true, false, false);
      } else {
         // use dialect
         try {
            quoter = SqlBuilder.forName(ClassCache.settings.getString(ConfigKey.Dialect)).getQuoter();
         } catch (Exception ex) {
            // do nothing
         }
      }
      
      return quoter;
   }
}

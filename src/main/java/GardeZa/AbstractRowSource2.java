/*
 * Base for row providers that get rows from a subclass's fetchRows and shape them on first use.
 * getRows caches its list. On the first fetch it either separates leading schema-marked rows or
 * builds column metadata from a procedure parameter list and the row values. It then applies the
 * query mode: schema only gives an empty list and single row keeps just the first row. Helpers run
 * request handlers and throw the first reported error. The constructor stores its arguments and
 * reads the connection id that later gates passthrough.
 */
package GardeZa;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractRowSource2 implements RowProvider {
   /**
    * Same text as the name buildColumns refuses to turn into a column.
    */
   public static final String NEXT_ROWS_KEY = "rows@next";
   protected ChainedDataSource owner;
   protected AbstractDataStatement columnFactory;
   protected AbstractCsvConnection connection;
   protected Query properties;
   protected ExecutionContext query;
   protected int mode;
   protected Object parameters;
   protected int flags;
   protected CallType schema;
   protected Hashtable options;
   /**
    * Connection id read from properties at construction; getRows requires it to equal 1 for
    * passthrough.
    */
   protected int initialHeight;
   protected int rowCount;
   protected long startOffset;
   /**
    * Set after the first shaping pass; later fetches, made when rows is null, are stored unshaped.
    */
   protected boolean fetched;
   protected List<ConnectionSettings4> rows;
   protected List<ConnectionSettings4> schemaRows;
   protected ColumnMetaDataList columns;

   protected AbstractRowSource2(ChainedDataSource owner, AbstractCsvConnection connection, AbstractDataStatement columnFactory, Query properties, ExecutionContext query, int mode, Object parameters, int flags, CallType schema, Hashtable options) {
      this.owner = owner;
      this.connection = connection;
      this.columnFactory = columnFactory;
      this.properties = properties;
      this.query = query;
      this.mode = mode;
      this.parameters = parameters;
      this.flags = flags;
      this.schema = schema;
      this.options = options;
      this.fetched = false;
      this.initialHeight = properties.getConnectionId();
   }

   @Override
   public List<ConnectionSettings4> getSchemaRows() throws Exception {
      return this.schemaRows;
   }

   @Override
   public ColumnMetaDataList getColumns() throws Exception {
      return this.columns;
   }

   /**
    * Returns the cached list when there is one, and a null list triggers fetchRows. In single-row
    * mode with no data, rows stays null, so null is returned. The next call then fetches again and
    * stores the result unshaped.
    */
   @Override
   public List<ConnectionSettings4> getRows() throws Exception {
      if (this.rows != null) {
         return this.rows;
      } else {
         List fetchedRows = this.fetchRows();
         if (!this.fetched) {
            // Passthrough needs both the id of 1 and the QUERY_PASSTHROUGH property, with false as
            // the fallback when it is unset.
            boolean passthrough = this.initialHeight == 1 && StringUtil.toBoolean(this.connection.getProperty(ConnectionPropertyNames.QUERY_PASSTHROUGH), false);
            // Column metadata is built only without passthrough, and only when exec or call is set
            // or there is no buffer.
            boolean needsColumns = !passthrough && (this.properties.getConnection().getExec() != null || this.properties.getConnection().getCall() != null || this.properties.getConnection().getBuffer() == null);
            if (this.hasSchemaRow(fetchedRows)) {
               // Only the leading run of schema-marked rows counts as schema: in S S D S D the
               // first two go to schemaRows and the last three, including the later S, become
               // data. hasSchemaRow guarantees the first row is schema-marked.
               boolean inSchemaBlock = true;
               this.schemaRows = new ArrayList<>();
               List dataRows = new ArrayList();

               for(int index = 0; index < fetchedRows.size(); ++index) {
                  ConnectionSettings4 row = (ConnectionSettings4)fetchedRows.get(index);
                  if (inSchemaBlock && row.getAttribute("@isschema") != null) {
                     this.schemaRows.add(row);
                  } else {
                     if (this.schemaRows.size() > 0) {
                        inSchemaBlock = false;
                     }

                     dataRows.add(row);
                  }
               }

               // Schema-only mode keeps the schema rows but returns no data rows.
               if (QueryMode.isSchemaOnly(this.mode)) {
                  this.rows = new ArrayList<>();
               } else if (QueryMode.isSingleRow(this.mode)) {
                  if (dataRows != null && dataRows.size() > 0) {
                     List firstRow = new ArrayList();
                     firstRow.add(dataRows.get(0));
                     this.rows = firstRow;
                  }
               } else {
                  this.rows = dataRows;
               }
            } else if (needsColumns) {
               // The table comes from the buffer's reference, or else from the third part of the
               // split command text. Fewer than three parts or a null reference falls back to a
               // placeholder named DUMMY.
               TableRef table = null;
               if (this.properties.getConnection().getBuffer() == null) {
                  String[] parts = IdentifierParser.splitIdentifier(new SqlTokenizer(this.properties.getConnection().getText()));
                  if (parts.length >= 3) {
                     table = new TableRef(parts[2]);
                  }
               } else {
                  table = this.properties.getConnection().getBuffer().getTableRef();
               }

               if (table == null) {
                  table = new TableRef("DUMMY");
               }

               // columns is assigned only in this branch; on other paths getColumns returns the
               // field's earlier value, null by default.
               this.columns = this.buildColumns(table.getCatalog(), table.getSchema(), table.getName(), fetchedRows);
               if (QueryMode.isSchemaOnly(this.mode)) {
                  this.rows = new ArrayList<>();
               } else if (QueryMode.isSingleRow(this.mode)) {
                  if (fetchedRows != null && fetchedRows.size() > 0) {
                     List firstRow = new ArrayList();
                     firstRow.add(fetchedRows.get(0));
                     this.rows = firstRow;
                  }
               } else {
                  this.rows = fetchedRows;
               }
            } else if (QueryMode.isSchemaOnly(this.mode)) {
               this.rows = new ArrayList<>();
            } else if (QueryMode.isSingleRow(this.mode)) {
               if (fetchedRows != null && fetchedRows.size() > 0) {
                  List firstRow = new ArrayList();
                  firstRow.add(fetchedRows.get(0));
                  this.rows = firstRow;
               }
            } else {
               this.rows = fetchedRows;
            }

            this.fetched = true;
         } else {
            // A refetch after the first pass skips schema separation and mode handling.
            this.rows = fetchedRows;
         }

         return this.rows;
      }
   }

   @Override
   public abstract boolean hasMoreRows() throws Exception;

   protected abstract List<ConnectionSettings4> fetchRows() throws Exception;

   /**
    * Runs the handler over the result and throws its first error; any further errors are dropped.
    */
   protected static void checkCommandErrors(RawResult result) throws Exception {
      RetryingRequestHandler handler = new RetryingRequestHandler(result.getConnection(), result);
      handler.run();
      List errors = handler.getErrors();
      if (errors.size() > 0) {
         throw (ConditionException)errors.get(0);
      }
   }

   /**
    * Fetched rows are discarded if any error was reported, and the first error is thrown.
    */
   protected List<ConnectionSettings4> collectRows(RetryingRequestHandler handler) throws Exception {
      List fetched = handler.fetch();
      List errors = handler.getErrors();
      if (errors.size() > 0) {
         throw (ConditionException)errors.get(0);
      } else {
         return fetched;
      }
   }

   /**
    * Shallow copy, so keys and values are shared with the source; a null source gives an empty
    * table.
    */
   protected static Hashtable copyHashtable(Hashtable source) {
      if (source == null) {
         return new Hashtable();
      } else {
         Hashtable copy = new Hashtable();
         Enumeration keys = source.keys();

         while(keys.hasMoreElements()) {
            Object key = keys.nextElement();
            copy.put(key, source.get(key));
         }

         return copy;
      }
   }

   /**
    * Empties the list but keeps it, so getRows then returns this empty list instead of fetching
    * again.
    */
   @Override
   public void clearRows() throws Exception {
      if (this.rows != null) {
         this.rows.clear();
      }
   }

   /**
    * Looks only at the first row; an ApiException2 while reading the attribute counts as no schema
    * row.
    */
   protected boolean hasSchemaRow(List<ConnectionSettings4> rowList) {
      if (rowList != null && rowList.size() > 0) {
         ConnectionSettings4 first = rowList.get(0);

         try {
            if (first.getAttribute("@isschema") != null) {
               return true;
            }
         } catch (ApiException2 e) {
            return false;
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * Starts with procedure parameters whose radix is 4. It then adds columns from the first row's
    * value map when that row is multi-valued, or else from the names in every row. Names already
    * present under StringUtil.sameName are skipped. Generated columns are strings of length 2000,
    * numbered from position 0.
    */
   private ColumnMetaDataList buildColumns(String catalog, String schemaName, String tableName, List<ConnectionSettings4> rowList) throws Exception {
      ProcedureColumnList parameterList = this.connection.getProcedureParameterList(catalog, schemaName, tableName);
      List columnList = new ArrayList();
      List columnNames = new ArrayList();
      if (parameterList.size() > 0) {
         for(int index = 0; index < parameterList.size(); ++index) {
            if (parameterList.getRadix(index) == 4) {
               String paramCatalog = parameterList.getCatalogName(index);
               String paramSchema = parameterList.getSchemaName(index);
               String procedureName = parameterList.getProcedureName(index);
               String columnName = parameterList.getColumnName(index);
               int length = parameterList.getLength(index);
               int ordinal = parameterList.getOrdinal(index);
               String typeName = NameNormalizer.javaTypeNameFor(parameterList.getType(index));
               columnList.add(
                  NameNormalizer.createColumnMetadata(paramCatalog, paramSchema, procedureName, columnName, length + "", ordinal, typeName, false, true, null, "", "", "", false, null, false)
               );
               columnNames.add(columnName);
            }
         }
      }

      // Host and user fill in a missing catalog and schema for generated columns only; parameter
      // columns keep their own.
      if (catalog == null) {
         catalog = this.connection.getHost();
      }

      if (schemaName == null) {
         schemaName = this.connection.getUser();
      }

      int position = 0;
      HashMap valueMap = null;
      // Only the first row is checked and cast. If it is multi-valued, its keys in
      // KeyOrderComparator's sorted order define the columns and the other rows are not read.
      if (rowList != null && rowList.size() > 0 && ((BusItemAdapter)rowList.get(0)).isMultiValued()) {
         valueMap = ((BusItemAdapter)rowList.get(0)).getAllValues();
      }

      if (valueMap != null) {
         KeyOrderComparator keyOrder = new KeyOrderComparator(valueMap);
         keyOrder.sort();

         for(int keyIndex = 0; keyIndex < keyOrder.size(); ++keyIndex) {
            String key = keyOrder.get(keyIndex);
            if (!this.containsColumnName(columnNames, key)) {
               columnList.add(
                  NameNormalizer.createColumnMetadata(
                     catalog,
                     schemaName,
                     tableName,
                     keyOrder.get(keyIndex),
                     "2000",
                     position++,
                     "string",
                     false,
                     true,
                     null,
                     "",
                     "",
                     "",
                     false,
                     null,
                     false
                  )
               );
               columnNames.add(key);
            }
         }
      } else {
         Iterator rowIterator = rowList.iterator();

         while(rowIterator.hasNext()) {
            ConnectionSettings4 row = (ConnectionSettings4)rowIterator.next();
            String[] names = row.getNames();

            for(int nameIndex = 0; nameIndex < names.length; ++nameIndex) {
               String name = names[nameIndex];
               int valueCount = valueMap == null ? row.getValueCount(name) : 1;
               // With debug enabled each name gets at most one column, so no numbered columns are
               // made.
               if (this.connection.isDebugEnabled()) {
                  valueCount = valueCount > 0 ? 1 : 0;
               }

               // A name with several values gets a name# column plus one column per value. Names
               // id and tag, with tag holding 2 values, produce id, tag#, tag#1 and tag#2 at
               // positions 0 to 3. A name with zero values gets no column.
               if (valueCount > 1) {
                  String countColumn = name + "#";
                  if (!this.containsColumnName(columnNames, countColumn)) {
                     columnList.add(
                        NameNormalizer.createColumnMetadata(
                           catalog,
                           schemaName,
                           tableName,
                           countColumn,
                           "2000",
                           position++,
                           "string",
                           false,
                           true,
                           null,
                           "",
                           "",
                           "",
                           false,
                           null,
                           false
                        )
                     );
                     columnNames.add(countColumn);
                  }
               }

               for(int valueIndex = 0; valueIndex < valueCount; ++valueIndex) {
                  String columnName;
                  if (valueCount > 1) {
                     columnName = name + "#" + StringUtil.valueOf(valueIndex + 1);
                  } else {
                     columnName = name;
                  }

                  if (!StringUtil.sameName(columnName, "rows@next") && !this.containsColumnName(columnNames, columnName)) {
                     columnList.add(
                        NameNormalizer.createColumnMetadata(
                           catalog,
                           schemaName,
                           tableName,
                           columnName,
                           "2000",
                           position++,
                           "string",
                           false,
                           true,
                           null,
                           "",
                           "",
                           "",
                           false,
                           null,
                           false
                        )
                     );
                     columnNames.add(columnName);
                  }
               }
            }
         }
      }

      return new ColumnMetaDataList((Column[])columnList.toArray(new Column[columnList.size()]));
   }

   /**
    * Linear scan with sameName, so building n columns costs about n squared comparisons.
    */
   private boolean containsColumnName(List<String> names, String name) {
      for(String existing : names) {
         if (StringUtil.sameName(existing, name)) {
            return true;
         }
      }

      return false;
   }
}

/*
 * Adapts a JDBC ResultSet to ResultCursor. The constructor builds and caches the Column
 * descriptors, then picks a converter and the set of SQL types whose conversion errors are
 * tolerated. Each value read takes one path: fetch the raw value (directly by type or through the
 * connection), wrap dates, then convert by the requested type, logging and returning null for
 * tolerated failures. Cursor moves update rowIndex only when the driver reports success.
 */
package GardeZa;

import java.io.InputStream;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

public class ResultSetImpl implements ResultCursor {

     private ResultSet resultSet = null;
     private int columnCount = -1;
    private int rowIndex = -1;
    private boolean enabled=true;
    private Column[] columns = null; 
    private AbstractJdbcConnection connection;
     private DataTypeConverter converter;
    /**
     * Null means no conversion error is tolerated, an empty array means all are, and otherwise
     * only the listed SQL type codes are; it is set only when a connection is given.
     */
    private int[] ignoredTypes;
    private AbstractFieldNode fieldNode;
    private Statement statement;

     
public ResultSetImpl( Statement statement, ResultSet resultSet, int colcount,  AbstractJdbcConnection connection) throws Exception {
    this( statement, resultSet, null, colcount, connection);
}

    public ResultSetImpl( Statement statement, ResultSet resultSet,  AbstractFieldNode fieldNode, int columnCount, AbstractJdbcConnection connection) throws Exception {
        this.resultSet = resultSet; this.columnCount = columnCount;
        this.rowIndex = -1;
        this.connection =  connection; 
        this.ignoredTypes = null;
        this.fieldNode = fieldNode; 
        // Runs after connection and fieldNode are assigned, because readColumns needs them to
        // build the descriptors, and before statement is assigned.
        this.columns = this.getRows(); 
        this.statement = statement; 
        if (connection != null) { 
            // A data connection that provides settings supplies its own converter, which VARCHAR
            // reads use; any other connection falls back to the default.
            if (connection.dataConnection instanceof SettingsProvider) {
                this.converter = (( SettingsProvider)connection.dataConnection).getConverter();
            }else {
                this.converter = DataTypeConverter.defaultInstance;
            }
            String str = connection.dataConnection.getProperty("ignoretypeerrors");
            // A blank property leaves ignoredTypes null; the converter is already set, so this
            // early return skips nothing else.
            if (StringUtil.isBlank(str)) {return;}
            // Example: "4,12" yields one code per entry through NameNormalizer.toSqlType, while a
            // "*" entry at any position replaces the array with an empty one.
            String[] strarr = StringUtil.split( str, ',');
            ignoredTypes = new int[strarr.length];
            for (int i=0; i<strarr.length; ++i) {
                // "*" ignores conversion errors for every type
                if (strarr[i].equals("*")) {
                    this.ignoredTypes = new int[0];
                    return;
                }ignoredTypes[i] = NameNormalizer.toSqlType(strarr[i]);
            }
             
        }else{ converter= DataTypeConverter.defaultInstance;}
    }


    public void setEnabled(boolean enabled) {
        this.enabled=enabled;
    }

    @Override
    public boolean hasNext() throws Exception {
        boolean previous = false;
        // Steps the cursor back one row and decrements rowIndex only when the driver lands on a
        // row; driver errors are rewrapped as ApiException2.
        try { if (previous = this.resultSet.previous()) this.rowIndex--; } 
            catch (Exception e) { throw new ApiException2("RealDbSingleResultSet", ErrorUtil.describe(e)); }
        return previous;
    }

    @Override
    public boolean isOpen() throws Exception {
        boolean next = false; 
        // Advances one row; rowIndex follows only on success.
        try { if (next = this.resultSet.next()) this.rowIndex++;} 
            catch (Exception e) { throw new ApiException2("RealDbSingleResultSet", ErrorUtil.describe(e)); }
        return next;
    }

    @Override
    public boolean moveTo(int row) throws Exception {
        boolean moved = false;
        // rowIndex takes the requested row number unchanged when absolute succeeds.
        try { if (moved = this.resultSet.absolute(row)) this.rowIndex = row;} 
            catch (Exception e) { throw new ApiException2("RealDbSingleResultSet", ErrorUtil.describe(e)); }
        return moved;
    }

    @Override
    public void close() throws Exception {
        // resultSet is nulled even when its close throws; that exception then propagates before
        // the statement is reached.
        try { if (this.resultSet!=null) this.resultSet.close();} finally{resultSet=null;} 
        // failures while closing the statement are ignored
        try { if (this.statement!=null) this.statement.close();} catch (Exception e) {}
        statement=null;
    }

    @Override
    public Column[] getRows() throws Exception {
        // Builds the descriptors once and returns the same cached array afterwards.
        if (this.columns == null) {
            List list = readColumns( resultSet, this.fieldNode,  connection);
            this.columns = (Column[])list.toArray(new Column[list.size()]);
        }
        return this.columns;
    }

    @Override
    public Object getObject(int columnIndex) throws Exception {
        return this.readRaw(columnIndex);
    }

    @Override
    public Object getValueAt(int columnIndex, int sqlType) throws Exception {
        return this.getValue(columnIndex, sqlType);
    }

    @Override
    public int getRowCount() {
        // Returns the length of the cached Column array; any failure while building it yields 0.
        int rowCount = 0;
        try { rowCount = this.getRows().length; } catch (Exception e) {}
        return rowCount;
    }

    @Override
    public int getColumnCount() {  return this.columnCount; }

    @Override
    public void setListener(Action2 listener) {  }

    

    /**
     * Groups column descriptors by lowercased name, using the lowercased defaultName for blank
     * names, and same-named columns share one list in metadata order. Example: columns "ID", "id"
     * and "" with defaultName "Row" give key "id" with two columns and key "row" with one. Passing
     * a null connection makes readColumns use createColumn.
     */
    public static Hashtable<String, ColumnMetaDataList> buildColumnMap( ResultSet resultSet, AbstractFieldNode fieldNode, String defaultName) throws Exception {
        Hashtable map = new Hashtable();
        List list = readColumns( resultSet, fieldNode, (AbstractJdbcConnection)null);
        for (int index = 0; index < list.size(); ++index) {
            Column column = (Column)list.get(index);
            String name = column.getName();
            String key;
            if (StringUtil.isBlank(name)) {key = defaultName.toLowerCase(); } else  key = name.toLowerCase();

            ColumnMetaDataList columnList;
            if (map.containsKey(key)) columnList = (ColumnMetaDataList)map.get(key);
            else { columnList = new ColumnMetaDataList(); map.put(key, columnList); }

            columnList.addColumn(column);
        }
        return map;
    }
    
    private static List<Column> readColumns( ResultSet resultSet,  AbstractFieldNode fieldNode,  AbstractJdbcConnection connection ) throws Exception {
        List list = new ArrayList();
        int count = 0;
        ResultSetMetaData metaData = resultSet.getMetaData();
        CloneableList fieldList=null;
        TableRef fieldSpec=null;
        // Field nodes are matched to columns by position, so they are used only when their count
        // equals the column count.
        if (fieldNode!=null && fieldNode.getFieldList().size()==metaData.getColumnCount())
            fieldList=fieldNode.getFieldList();
        Column column;
        for (int index = 0; index < metaData.getColumnCount(); ++index) {
            int columnNumber = index + 1; 
            if (fieldList!=null){
                NamedEntity node=(NamedEntity)fieldList.get(index);
                // The field's parent primary name, or null when it has no parent, selects the
                // TableRef that overrides the table name.
                String prefix=(node.getParent()==null?null:(node.getParent().getPrimaryName()));
                fieldSpec = fieldNode.findFieldSpec(prefix);
            }else fieldSpec=null;
            // JDBC numbers columns from 1, while Column indexes start at 0; without a connection
            // the descriptor comes straight from metadata.
            if (connection == null) {  column = createColumn(resultSet, metaData, columnNumber, fieldSpec);  } else {
                column = connection.createColumnInfoFromMeta(resultSet, metaData, columnNumber, fieldSpec);
            }
            list.add(column);
        } 
        return list;
    }
    /**
     * Type code -99 makes convertValue return the read value with only date wrapping applied.
     */
    private Object readRaw(int columnIndex) throws Exception { return this.convertValue(columnIndex, -99, 0); }

    private Object getValue( int columnIndex, int sqlType) throws Exception {
        int scale = 0;
        // For NUMERIC, DECIMAL, FLOAT and DOUBLE codes, the column's precision is passed on as the
        // scale argument; other types use 0.
        if (columnIndex > -1 && this.columns != null) {
            switch(sqlType) {
                case 2:
                case 3: 
                case 6:
                case 8: scale = columns[columnIndex].getPrecision(); break; 
                default: break;
            }
        }
        return this.convertValue(columnIndex, sqlType, scale);
    }

    private Object convertValue(int columnIndex, int sqlType, int scale) throws Exception {
        // The read happens outside the try, so read failures are never swallowed by
        // ignoretypeerrors; only the conversion failures below can be.
        Object value = this.readRaw(columnIndex, sqlType);
        // Dates are wrapped before branching, so even raw (-99) reads return DateValue2 rather
        // than a java.util.Date.
        if (value instanceof Date) { value = new DateValue2((Date)value); }

        try {
            if (sqlType == Types.VARCHAR) {
                // VARCHAR uses the connection's converter, while the other typed conversions below
                // use the default instance.
                return this.converter.formatValue(value); 
            } else if (sqlType == Types.BINARY) { return value; }
            else if (sqlType == -99)  return value; // raw value, no conversion
             else {
                String text;
                // OTHER columns whose type name is UUID, ignoring case, become java.util.UUID;
                // other OTHER values pass through.
                if (sqlType == Types.OTHER) {
                     if (this.columns != null && columnIndex < this.columns.length) {  
                        text = this.columns[columnIndex].getTypeName(); 
                        if (text != null && text.equalsIgnoreCase("UUID")) {
                        value = this.toUuid(value);
                        }
                    } 
                    return value;
                } else {
                     // Streams and CLOBs pass through unread; everything else is formatted to text
                     // and then parsed into the target type with the given scale.
                     if (value instanceof Clob || value instanceof InputStream) {
                        return value;
                    } else{ 
                        text = DataTypeConverter.defaultInstance.formatValue(value);
                        return DataTypeConverter.defaultInstance.convert(text, sqlType, scale); 
                    }
                }
            }
        } catch (Exception e) {
            // ignoredTypes is non-null only when a connection was given, so connection is non-null
            // whenever this branch runs; the error text goes to the registry sink, if there is
            // one, and the value becomes null.
            if (this.isIgnoredType(sqlType)) { 
                if (this.connection.dataConnection != null) {
                    ValueSink sink = this.connection.dataConnection.getRegistry();
                    if (sink != null) { sink.addText(0, "", ErrorUtil.describe(e)); }
                }
                return null;
            } else {
                throw e;
            }
        }
    }

    private Object readRaw(int columnIndex, int sqlType) throws Exception {
        try {
            Object value;
            
            // Without a connection, large-object, date and time types use their specific JDBC
            // getters at the 1-based position, and other types use getObject.
            if (connection== null) {
                if (sqlType == Types.LONGVARBINARY) 
                    value = resultSet.getBinaryStream( columnIndex + 1);
                else if (sqlType == Types.LONGVARCHAR || sqlType == Types.CLOB) 
                    value = resultSet.getClob( columnIndex + 1);
                else if (sqlType == Types.LONGNVARCHAR || sqlType == Types.NCLOB) 
                    value = resultSet.getNClob( columnIndex + 1);
                else if (sqlType == Types.DATE) value = resultSet.getDate(columnIndex + 1);
                else if (sqlType == Types.TIME) value = resultSet.getTime(columnIndex + 1);
                else if (sqlType == Types.TIMESTAMP) value = resultSet.getTimestamp(columnIndex + 1);
                else  value = resultSet.getObject(columnIndex + 1);  
            }else{
                // The connection receives the 0-based index and the requested type and does its
                // own lookup.
                value = connection.getResultValue(resultSet, columnIndex, sqlType);
            }
            
            // boolean values arrive as marker strings
              String text = value instanceof String ? (String) value : null;
            // Compares the reference against the two marker literals, mapping them to Boolean
            // false and true, and returns any other value unchanged; any failure here is rewrapped
            // as ApiException2.
            return  (text != null & text == "__0_false__")  
                    ? false
                    : (!  ( text != null & text == "__1_true__"))? //if value is not a boolean marker
                    value 
                    :  true;

        }catch (Exception ex) { throw new ApiException2("RealDbSingleResultSet", ErrorUtil.describe(ex)); }
    }

    private boolean isIgnoredType(int sqlType) {
        if (this.ignoredTypes==null) return false;
        else if (this.ignoredTypes.length == 0)  return true;
        else { 
            for (int iType : this.ignoredTypes) { if (iType == sqlType) { return true;  } }
        }
        return false;
    }

    private static Column createColumn( ResultSet resultSet, ResultSetMetaData metaData, int columnNumber, TableRef fieldSpec) throws Exception {
        String catalog = null;
        String schema ; 
        // A catalog lookup that throws anything leaves catalog null instead of failing the whole
        // column.
        try { catalog = metaData.getCatalogName(columnNumber); } catch (Throwable e) { }
        schema = metaData.getSchemaName(columnNumber);
        String table; 
        // A matched field spec supplies the table name; otherwise the metadata table name is used,
        // with null turned into an empty string.
        if(fieldSpec==null) table = metaData.getTableName(columnNumber)==null?"":metaData.getTableName(columnNumber);
        else{ table = fieldSpec.getName(); }
        String label = metaData.getColumnLabel(columnNumber);
        boolean zeroFilled = false;
        int columnType = metaData.getColumnType(columnNumber);
        String typeName = metaData.getColumnTypeName(columnNumber);
        // The stored index is 0-based. The full name takes the form
        // [catalog].[schema].[table].[label], the label fills both name slots and the table fills
        // both table slots. Nullable is true unless metadata reports columnNoNulls (0), so an
        // unknown nullability counts as nullable.
        return new Column( columnNumber - 1, 
                StringUtil.format("[{0}].[{1}].[{2}].[{3}]",new String[]{catalog,schema, table, label}),
                catalog, schema, table, table, label, label, columnType,
                metaData.getColumnDisplaySize(columnNumber), metaData.getPrecision(columnNumber), 
                metaData.getScale(columnNumber), typeName, 
                !true, !true, !true, metaData.isNullable(columnNumber) != 0, metaData.isReadOnly(columnNumber), 
                zeroFilled, metaData.isAutoIncrement(columnNumber), null, null, null);
    }

    



    private UUID toUuid(Object value) {
        // Only 16-byte arrays are read as binary UUIDs: bytes 0 to 7 form the high half and bytes
        // 8 to 15 the low half, big-endian, with each shifted byte masked to its own lane so sign
        // extension cannot spread. Strings go to UUID.fromString, and anything else gives null.
        if (value == null) { return null; } else if (value instanceof byte[] && ((byte[])value).length == 16) {
            byte[] bytes = (byte[])value;
            long high = (long)bytes[0] << 56 & -72057594037927936L | (long)bytes[1] << 48 & 71776119061217280L | (long)bytes[2] << 40 & 280375465082880L | (long)bytes[3] << 32 & 1095216660480L | (long)bytes[4] << 24 & 4278190080L | (long)bytes[5] << 16 & 16711680L | (long)bytes[6] << 8 & 65280L | (long)bytes[7] & 255L;
            long low = (long)bytes[8] << 56 & -72057594037927936L | (long)bytes[9] << 48 & 71776119061217280L | (long)bytes[10] << 40 & 280375465082880L | (long)bytes[11] << 32 & 1095216660480L | (long)bytes[12] << 24 & 4278190080L | (long)bytes[13] << 16 & 16711680L | (long)bytes[14] << 8 & 65280L | (long)bytes[15] & 255L;
            return new UUID(high, low);
        } else if (value instanceof String) {
            return UUID.fromString((String)value);
        } else { return null;  }
    }


    
}

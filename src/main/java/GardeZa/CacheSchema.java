/*
 * Derives table metadata from the column descriptions of a JDBC result set when the object is
 * built, and keeps it as a ColumnMetaDataList. The constructor reads each column of the
 * ResultSetMetaData once through readColumns. It wraps any failure, SQL or otherwise, in an
 * ApiException2 tagged "CacheSchemaMgr". getMetadata then returns that list, and visit ignores
 * every node it is given.
 */
package GardeZa;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds table metadata from the column descriptions of a JDBC result set.
 */
class CacheSchema extends TableSchemaMapping
{
    private static final int MODE_NONE = 0;
    
    private static final int MODE_FIRST = 1;
    
    private static final int MODE_SECOND = 2;
    
    private ResultSet resultSet;
    
    public CacheSchema(AbstractCsvConnection command, ResultSet resultSet, String tableName) throws ApiException2
    {
        super(command, tableName, null,null);
        this.resultSet = resultSet;
        List<Column> columns;

        try
        {
            columns = this.readColumns(this.resultSet);
        }
        catch(Exception e)
        {
            throw new ApiException2("CacheSchemaMgr", ErrorUtil.describe(e));
        }

        metadata = new ColumnMetaDataList(columns.toArray(new Column[columns.size()]));
    }

    @Override
    public void visit(AbstractFieldNode dataNode) throws ApiException2
    {
    }

    /**
     * Reads one Column per column of the result set.
     */
    private List<Column> readColumns(ResultSet resultSet) throws ApiException2,SQLException
    {
        ResultSetMetaData metaData = resultSet.getMetaData();
        List<Column> result = new ArrayList<>();

        // JDBC numbers columns from 1, so col is i + 1 for the metadata calls while the Column
        // keeps the 0-based i; a result set with no columns yields an empty list.
        for(int i = 0;i < metaData.getColumnCount();i++)
        {
            int col = i + 1;
            String catalogName = "";
            String schemaName = "";
            String tableName = "";
            String columnName = "";
            String columnAlias = "";
            int colType = -999;
            String typeName = "";

            boolean isSigned = false;

            boolean isNullable = false;

            // isNullable reports 0 for columnNoNulls, 1 for columnNullable and 2 for
            // columnNullableUnknown, so unknown nullability counts as nullable here.
            if( metaData.isNullable(col) != 0 )
                isNullable = true;

            boolean isReadOnly = metaData.isReadOnly(col);

            boolean isAutoIncrement = metaData.isAutoIncrement(col);

            int precision = metaData.getPrecision(col);

            int scale = metaData.getScale(col);

            int displaySize = metaData.getColumnDisplaySize(col);

            colType = metaData.getColumnType(col);

            typeName = metaData.getColumnTypeName(col);

            catalogName = metaData.getCatalogName(col);

            schemaName = metaData.getSchemaName(col);

            tableName = metaData.getTableName(col);

            // A driver may return null for the table name; it becomes an empty string, so neither
            // the composite name nor the alias holds null.
            if(tableName == null)
                tableName = "";

            columnName = metaData.getColumnName(col);

            // The composite name puts table and column each in brackets, which keeps same-named
            // columns of different tables apart.
            String repColumnName = StringUtil.format("[{0}][{1}]", new String[]{tableName, columnName});

            columnAlias = tableName;

            Column column = new Column(i, repColumnName, catalogName, schemaName, tableName, columnAlias, columnName, columnName,
                    colType, displaySize, precision, scale, typeName, false, false, false,
                    isNullable, isReadOnly, isSigned, isAutoIncrement, null,null,null);
            result.add(column);
        }

        return result;
    }
    
    @Override
    public ColumnMetaDataList getMetadata()
    {
        return metadata;
    }
}

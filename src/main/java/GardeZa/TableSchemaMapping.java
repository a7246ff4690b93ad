/*
 * Resolves a table name and its column metadata, then binds column names found in visited
 * expressions to references into that metadata. One constructor builds both from option lists,
 * taking the first TableName option and renaming each column by its BaseColumnName option. The
 * other takes ready-made metadata and reads the table name from its first entry. Both fall back to
 * the tableName argument when no name is found. Only NamedEntity visits do work; other node types
 * are ignored.
 */
package GardeZa;

import java.util.Hashtable;
import java.util.List;

class TableSchemaMapping implements ExpressionVisitor {
    private String tableName;
    protected ColumnMetaDataList metadata;
    private List<ConnectionSettings4> columns;

    public TableSchemaMapping(AbstractCsvConnection command, String tableName, List<ConnectionSettings4> columns, List<ConnectionSettings4> optionsMap) throws ApiException2 {
        this.columns = columns;

        String path = null;

        // With a null optionsMap, metadata and the table name are both left null; the tableName
        // argument is used only inside this branch.
        if(optionsMap != null){
            int index = 0;
            // get the table name from the first set of options that has one
            while(index < optionsMap.size() && path == null){
                path = optionsMap.get(index).getValue("TableName");
                index++;
            }
            if(StringUtil2.isNullOrEmpty(path))
                path = tableName;

            ValueConsumer conn = new ValueConsumer(null);
            conn.setContext((RemoteFileService) command);
            Column[] cols = conn.buildColumns(path, optionsMap, false);
            Column[] outCols = new Column[cols.length];

            for(int i=0; i<cols.length; i++){
                Column col = cols[i];
                // Option entry i is paired with column i, so optionsMap needs at least as many
                // entries as there are columns.
                String outColName = optionsMap.get(i).getValue("BaseColumnName");
                if(outColName == null)
                    outColName = col.getColumnName();
                // The output column keeps position i, type, size and label, wraps the original
                // column, and takes the chosen output name.
                outCols[i] = new Column(i, col.getDataType(), col.getColumnSize(),
                        outColName, col.getLabel(), col);
            }

            this.metadata = new ColumnMetaDataList(outCols);
        }
        this.tableName = path;
    }

    public TableSchemaMapping(String tableName, List<ConnectionSettings4> columns, ColumnMetaDataList metadata) throws ApiException2{
        this.columns = columns;
        String path = null;
        // Only the first metadata entry's table name is consulted.
        if (metadata.size() > 0)
            path = metadata.getTableName(0);
        if(StringUtil2.isNullOrEmpty(path))
            path = tableName;

        this.metadata = metadata;
        this.tableName = path;


    }

    public ColumnMetaDataList getMetadata() {
        return this.metadata;
    }

    public Hashtable<String, ColumnMetaDataList> getTableMap()
	{
        Hashtable<String, ColumnMetaDataList> hash = new Hashtable<String, ColumnMetaDataList>();

        if(!StringUtil2.isNullOrEmpty(this.tableName))
        {
            // The key is lowercased, so lookups in the returned table must use lowercase names.
            hash.put(this.tableName.toLowerCase(), this.getMetadata());
        }
        return hash;
    }

    public List<ConnectionSettings4> getColumns() {
        return this.columns;
    }

    @Override
    public void visit(AbstractFieldNode arg) throws ApiException2 {
    }

    @Override
    public void visit(BaseExpression arg) throws ApiException2 {
    }

    @Override
    public void visit(TableRef arg) throws ApiException2 {
    }

    @Override
    public void visit(NamedEntity arg) throws ApiException2 {
        bindColumn(arg, this.metadata);
        Object binding = arg.getBinding();
        if(binding == null)
        {
            throw ErrorFactory2.create("MetadataSchemaMgr", "Unrecognized column [{0}] in query for table [{1}].",
                    new Object[] {arg.getPrimaryName(), ""});
        }
    }

    private void bindColumn(NamedEntity arg, ColumnMetaDataList columns) throws ApiException2
	{
        String colName = arg.getPrimaryName();
        String alt = arg.getAlternateName();
        // A null column list and an unknown name both fall through to the placeholder below.
        if (columns == null)
        {
        }
        else if (!columns.hasColumn(colName, alt))
        {
        }
        else
        {
            arg.setBinding(createColumnRef(colName, alt, columns));
            return;
        }

        // unknown column: bind a placeholder reference
        CipherEngine4 tempRef = new CipherEngine4(new Column(colName, arg.getAlternateName()));
        arg.setBinding(tempRef);
    }


    private CipherEngine4 createColumnRef(final String colName, final String alt, final ColumnMetaDataList columns) throws ApiException2
	{
        Column column = columns.findColumn(colName, alt);
        CipherEngine4 columnRef = new CipherEngine4(column);

        // The reference is named by the column's label, not by the name used in the query.
        columnRef.name = column.getLabel();

        return columnRef;
    }
}

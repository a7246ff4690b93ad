/*
 * Runs SELECT * on a schema and table named by the caller, then emits the result's column metadata
 * as schema rows followed by its data rows. apply reads the two inputs from the accessor and
 * initializes the "connection" object to get a connection. It builds and executes the query and
 * hands the cursor to fillColumnMetadata. Any failure during execution or row output is rethrown
 * as ApiException2 carrying the error message.
 */
package GardeZa;

import java.util.HashMap;
import java.util.Vector;

/**
 * Query System tables columns information
 */
final class SystemTableQuery implements CollectorContext
{
    public static final String SCHEMA_KEY = "schema";
    public static final String TABLE_KEY = "table";

    @Override
    public String getName()
    {
        // Returns markup describing the two required inputs rather than a plain name.
        return
            "<rsb:info title=\"DaemonSysOperation\" desc=\"Execute a system table query.\">\r\n" +
            "  <input name=\"" + SCHEMA_KEY + "\"       desc=\"The schema name of system table.\" required=\"True\"/>\r\n" +
            "  <input name=\"" + TABLE_KEY + "\"       desc=\"The name of system table.\" required=\"True\"/>\r\n" +
            "  <output name=\"*\"      \r\n" +
            "</rsb:info>";
    }

    @Override
    public void apply(TableAccessor accessor) throws ApiException2
    {
        String schemaCache = accessor.getValue(SCHEMA_KEY);
        String tableCache = accessor.getValue(TABLE_KEY);

        ConnectionProperties connInfo = ((SessionProvider)accessor.getObject("connection")).initialize();

        // select * from <schema>.<table>
        SelectQuery select = new SelectQuery(null);
        {// fields
            CloneableList fields = new CloneableList();
            fields.add(new StarColumn());
            select.setFields(fields);
        }
        // The catalog part of the table reference is left null, so only schema and table qualify
        // it.
        select.setFieldSpec(new TableRef((String) null, schemaCache, tableCache));

        try
        {
            Query query = new Query(new ParsedStatement(select), 1);
            ResultCursor rs = connInfo.execute(query, null, 0);
            fillColumnMetadata(accessor, rs);
        }
        catch (Exception e)
        {
            throw new ApiException2(null, StringUtil.errorMessage(e));
        }
    }

    public static void fillColumnMetadata(TableAccessor accessor, ResultCursor rs) throws Exception
    {
        // Maps each lowercased column name to its ordinal. With names "ID" and "Name" it holds
        // {"id":0, "name":1}, and two names differing only in case keep the later index.
        HashMap cpIndexs = new HashMap();
        Column[] pcolsTemp = rs.getRows();
        for(int i = 0; i < pcolsTemp.length; i++)
        {
            Column pcol = pcolsTemp[i];
            String key = pcol.getColumnName();

            // Each column becomes one pushed row marked @isschema, with its ordinal and metadata
            // values set before pushRow.
            accessor.setValue("Ordinal",            i + "");
            accessor.setValue("@isschema",          "true");
            accessor.setValue("IsKey",              (pcol.isKey() ? "true" : "false"));
            accessor.setValue("NumericScale",       pcol.getNumericScale() + "");
            accessor.addValue("NumericPrecision",   pcol.getNumericPrecision() + "");
            accessor.setValue("ColumnSize",         pcol.getColumnSize() + "");
            accessor.setValue("SystemDataType",     NameNormalizer.sqlTypeName(pcol.getDataType()));
            accessor.setValue("Description",        pcol.getDescription());
            accessor.setValue("IsAutoIncrement",    (pcol.isAutoIncrement() ? "true" : "false"));
            accessor.setValue("BaseCatalogName",    pcol.getBaseCatalogName());
            accessor.setValue("BaseSchemaName",     pcol.getBaseSchemaName());
            accessor.setValue("BaseTableName",      pcol.getBaseTableName());
            accessor.setValue("TableName",          pcol.getTableName());
            accessor.setValue("BaseColumnName",     pcol.getBaseColumnName());
            accessor.setValue("ColumnName",         key);

            accessor.pushRow();
            cpIndexs.put(key.toLowerCase(), i);
        }
        {
            ConnectionSettings4 props = accessor.getRowSettings();
            // After the metadata rows, row mode is switched on, and each data row is passed as a
            // Vector of values in column order together with the name-to-index map.
            props.setRowMode(true);
            while (rs.isOpen())
            {
                Vector vrowData = new Vector();
                // Every column is read with type code 12 and cast to String, whatever its declared
                // type.
                for(int i = 0; i < pcolsTemp.length; i++)
                {
                    // 12 is the VARCHAR type code
                    String value = (String)rs.getValueAt(i, 12);
                    vrowData.add(value);
                }
                props.setColumnIndexes(cpIndexs);
                props.setRowValues(vrowData);
                accessor.pushRow();
            }
        }
    }
}

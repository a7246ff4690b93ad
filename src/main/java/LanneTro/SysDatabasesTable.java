/*
 * Serves SELECT statements for a system database table. When the statement's table matches dbo and
 * sysdatabases, it builds an in-memory result with one row per entry of dbNames.columns. Any other
 * table is passed to the StorageDriver and its result wrapped in an adapter. Either result is then
 * written to the port with writeResult. Every failure surfaces as a ProcException with code 16.
 */
package LanneTro;

import java.util.Hashtable;
import java.util.Vector;

class SysDatabasesTable extends AbstractRowWriter {
    public static final String DATABASES_TABLE_NAME = "sysdatabases";
    public static final String SYS_SCHEMA_NAME = "sys";
    public static final String INFORMATION_SCHEMA_NAME = "INFORMATION_SCHEMA";

    /**
     * Its columns array holds the database names returned, one per row; a null array yields no
     * rows.
     */
    private TableInfo2 dbNames;
    private StorageDriver ds;

    public SysDatabasesTable(TableInfo2 dbNames, StorageDriver ds) {
        this.dbNames = dbNames;
        this.ds = ds;
    }
    
    @Override
    public void writeRow(TransportHandler port, SqlStatement query, Object[] aliases) throws ProcException {
        AbstractSelectQuery sel = query.getSelect();

        // Statements that are not selects are rejected before anything runs.
        if ( sel == null ) {
            throw new ProcException(16, Messages2.notASelect(query.getSql()));
        }

        try {
            ValueSource rsi;

            if (  SqlNames.matches(sel.getTable(), null, "dbo", DATABASES_TABLE_NAME )) {
                rsi = buildResultSet(sel);
            } else {
                QueryResult qs = ds.execute(query, new ParameterList(), 0);
                rsi = new ResultSetAdapter(query.getParsed(), qs, port.getContext());
            }

	    	writeResult(port, rsi, (short) 0, false);

        } catch (Exception e) {
            throw new ProcException(16, ExceptionUtil.messageOf(e)); 
        }
        
    }

    private ValueSource buildResultSet(AbstractSelectQuery sel) throws ProcException {
        ValueSource rsi;
        Vector tupleDesc;
        try {
            // Column metadata comes from the requested select, so the row layout follows the
            // columns the query asks for.
            tupleDesc = RowsetSchemas.describeColumns(RowsetSchemas.DATABASES, sel); 
            Hashtable tupleColIndex = new Hashtable();
            String[] columns = new String[tupleDesc.size()];
            for ( int i=0; i < tupleDesc.size(); i++ ) {
                MetadataRow colDef = (MetadataRow)tupleDesc.get(i);
                String colName = colDef.getString("COLUMN_NAME");
                tupleColIndex.put(colName, i);
                columns[i] = colName;
            }

            Vector data = new Vector();
            // With names {"master","tempdb"} and "select name", the result has two rows, [master]
            // and [tempdb]; "select name, name" gives [master, master]. Any other column throws on
            // the first row, but with no names the loop never runs and no error is raised.
            for (int i=0; dbNames.columns != null && i < dbNames.columns.length; i++ ) {
                Vector dataRow = new Vector();
                for ( String col : columns ) {
                    if ( col.equals("name") ) {
                        dataRow.add(dbNames.columns[i]);
                    } else {
                        // only the name column is supported
                        throw new ProcException(16, Messages2.unknownColumn(col));
                    }
                }
                data.add(dataRow);
            }

            rsi = new VectorResultSet(tupleDesc, data);
        } catch (Exception e) {
            throw new ProcException(16, ExceptionUtil.messageOf(e));
        }
        return rsi;  
    }

}// SysDatabasesTable

/*
 * Answers a statement that has no table by evaluating each function call in its select list and
 * writing a one-row result set. For each FunctionCall2 column, TypeRegistry supplies the result
 * type for the column metadata and also evaluates the call. Other columns are skipped.
 */
package LanneTro;

import java.util.Arrays;
import java.util.Vector;

public class ColumnProcedure extends AbstractRowWriter
{
    @Override
    public void writeRow(TransportHandler handler, SqlStatement conn, Object[] values) throws ProtocolException
    {
        try
        {
            // Statements that have a table are left alone, and nothing is written for them.
            if (conn.getParsed().getTable() == null)
            {
                // Sized for all columns, but only function calls fill slots, so counter can end
                // below the array length. Arrays.copyOf trims the array before use; for example, 3
                // columns holding 2 function calls keep 2 entries.
                Column3[] cols = new Column3[conn.getParsed().getColumns().size()];
                Vector colVals = new Vector();
                Vector row = new Vector();
                int counter = 0;
                ManagedResource impl = new ManagedResource(null);

                for (QualifiedObject column : conn.getParsed().getColumns())
                {
                    if (column instanceof FunctionCall2)
                    {
                        FunctionCall2 colExp = (FunctionCall2) column;

                        // A function name that TypeRegistry does not know ends the request with
                        // error 16.
                        TypeRegistry field = TypeRegistry.find(column.getName());

                        if (field != null)
                        {
                            DataType prop = field.getProperty();

                            cols[counter++] = RowsetSchemas.createColumn(column.getAlias(), prop.typeCode,
                                    (int) prop.length, prop.precision,
                                    prop.scale, false, false, false);

                            colVals.add(TypeRegistry.execute(impl, colExp));
                        }
                        else
                            throw new ProtocolException(16, ErrorCodes4.unsupportedFunction(column.getName().toUpperCase()));
                    }
                }

                // The single row is the whole vector of values, one per function column, in
                // select-list order.
                row.add(colVals);

                Vector metaData = RowsetSchemas.createMetadata(Arrays.copyOf(cols, counter), null);
                writeResult(handler, new VectorResultSet(metaData, row), (short) 0, false);
            }
        }
        catch (ProtocolException ie)
        {
            // Rethrown unchanged so that its code and message are not wrapped again below; any
            // other exception becomes code 16 with its message.
            throw ie;
        }
        catch (Exception e)
        {
            throw new ProtocolException(16, ServiceException.messageOf(e));
        }
    }
}

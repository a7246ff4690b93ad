/*
 * Answers a statement whose buffer has no table by evaluating each function column once and
 * writing a single-row result. Each FunctionSymbol column is looked up in SystemFunction's
 * registry by its primary name. Its spec supplies the column type, length, precision and scale,
 * and SystemFunction.evaluate supplies the cell value. A statement with a table writes nothing
 * here.
 */
package GardeZa;

import java.util.Arrays;
import java.util.Vector;

/**
 * Builds a one-row result for selects of system functions without a table.
 */
public class ResultSetBuilder extends RowDataWriter
{

   @Override
   public void write(final ClientSession phase, final ParsedStatement stat, final Object parms[])
      throws CodecException
   {
      try
      {
         if (stat.getBuffer().getTable() == null)
         {
            final ColumnBinding bindings[] = new ColumnBinding[stat.getBuffer().getColumns().size()];
            final Vector rows = new Vector();
            final Vector row = new Vector();
            int i = 0;
            final EvalContext ctx = new EvalContext(null);

            // Columns that are not functions are skipped, so fewer bindings than columns may be
            // filled; only the filled ones are passed on.
            for (final NamedEntity en : stat.getBuffer().getColumns())
            {
               if (en instanceof FunctionSymbol)
               {
                  final FunctionSymbol fn = (FunctionSymbol) en;

                  // The registry match is exact, so the primary name must match its stored key; an
                  // unknown name fails with code 16 and the name in upper case.
                  final SystemFunction builtin = SystemFunction.find(en.getPrimaryName());
                  if (builtin != null)
                  {
                     final ColumnValue2 spec = builtin.getSpec();
                     bindings[i++] = ColumnBinder.createBinding(en.getAlternateName(), spec.typeCode, (int) spec.length, spec.precision, spec.scale, false, false, false);
                     row.add(SystemFunction.evaluate(ctx, fn));
                  }
                  else
                     throw new CodecException(16, MessageFormatter2.functionNotFound(en.getPrimaryName().toUpperCase()));
               }
            }
            rows.add(row);

            // copyOf keeps only the i filled bindings, so three columns holding two functions give
            // two bindings, which matches the two values in row.
            final Vector cols = ColumnBinder.toColumns(Arrays.copyOf(bindings, i), null);
            writeRows(phase, new ResultSetMetaAdapter(cols, rows), (short) 0, false);
         }
      }
      catch (final CodecException ex)
      {
         // A CodecException is rethrown unchanged to keep its code, while any other exception is
         // wrapped with code 16.
         throw ex;
      }
      catch (final Exception ex)
      {
         throw new CodecException(16, ErrorUtil.getMessage(ex));
      }
   }
}

/*
 * RowFilter that accepts every table in any context and maps each one to a new TableRef with the
 * same catalog, schema, name and alias.
 */
package GardeZa;

final class EntryMapper implements RowFilter {
   @Override
   public TableRef apply(TableRef table) {
      return new TableRef(table.getCatalog(), table.getSchema(), table.getName(), table.getAlias());
   }

   @Override
   public boolean accepts(TableRef table, TableRefKind context) {
      return true;
   }
}

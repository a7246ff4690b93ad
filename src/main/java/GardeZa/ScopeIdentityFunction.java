package GardeZa;

import java.util.List;

class ScopeIdentityFunction extends FunctionBase {
   public static final String NAME = "SCOPE_IDENTITY";

   public ScopeIdentityFunction() {
      super("SCOPE_IDENTITY", 12, 0, 0);
   }

   @Override
   public Object evaluate(Object[] args) throws Exception {
      // args[0] must be the calling FormulaFunction; fewer than two arguments returns null.
      if (args != null && args.length >= 2) {
         FormulaFunction call = (FormulaFunction) args[0];
         if (call != null) {
            AbstractCsvConnection connection = call.getContext();
            if (connection != null) {
               Transaction identity = connection.getTransaction();
               if (identity != null && identity.getTable() != null) {
                  TableRef table = identity.getTable();
                  try {
                     ColumnMetaDataList columns = connection.getTableColumns(table.getCatalog(), table.getSchema(), table.getName());

                     // The first read-only column of the last identity's table is treated as the
                     // identity; its value is read from the first record using the lower-cased
                     // column name.
                     for (int index = 0; index < columns.size(); ++index) {
                        if (columns.isReadOnly(index)) {
                           String columnName = columns.getColumnName(index);
                           List<ConnectionSettings4> records = identity.getRecords();
                           if (records != null && records.size() > 0 && columnName != null) {
                              return records.get(0).getValue(columnName.toLowerCase());
                           }
                        }
                     }
                  } catch (Exception e) {
                     return null;
                  }
               }
            }
         }
      }

      return null;
   }
}

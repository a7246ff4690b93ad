/*
 * SQL function that returns the last identity value of a connection. From the evaluator in
 * args[0], it takes the connection's last identity result, looks up that table's columns, and
 * returns the first record's value for a read-only column, read by the column's lowercase name.
 * Any missing piece or exception gives null.
 */
package LanneTro;

import java.util.List;

class ScopeIdentityFunction extends AbstractSqlFunction {
   public static final String NAME = "SCOPE_IDENTITY";

   public ScopeIdentityFunction() {
      super("SCOPE_IDENTITY", 12, 0, 0);
   }

   @Override
   public Object invoke(Object[] args) throws Exception {
      // args[0] must be a FunctionEvaluator; fewer than two arguments returns null.
      if (args != null && args.length >= 2) {
         FunctionEvaluator call = (FunctionEvaluator)args[0];
         if (call != null) {
            RedisConnection2 connection = call.getContext();
            if (connection != null) {
               ResultSetWrapper2 identity = connection.getLastIdentity();
               if (identity != null) {
                  try {
                     ColumnSet2 columns = connection.getColumnSet(identity.getSchema(), identity.getName(), identity.getCatalog());

                     for(int index = 0; index < columns.getCount(); ++index) {
                        // Read-only columns are tried in order; one with no records or no name is
                        // passed over, so the loop can end without a value.
                        if (columns.isReadOnly(index)) {
                           String columnName = columns.getColumnName(index);
                           List records = identity.getRecords();
                           if (records != null && records.size() > 0 && columnName != null) {
                              return ((MetadataRow)records.get(0)).getStringProperty(columnName.toLowerCase());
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

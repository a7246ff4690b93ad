/*
 * Turns a single-column subquery result into a set of non-null values and renders that set as an
 * SQL IN list. checkResult rejects results with any other column count. buildResult collects the
 * values tagged with the column's type, and describe evaluates the node and formats each non-null
 * entry as a quoted literal.
 */
package LanneTro;

public class InListCondition extends AbstractSubQuery
{
   InListCondition(WrapperValue connection, String children, TreeNode3 parent, ExecModel options,  RedisSession key)
   {
      super(connection, children, parent, options, key, true);
   }
   
   @Override
   protected AbstractValueNode createNode(WrapperValue connection, String children, TreeNode3 parent, ExecModel options,  RedisSession key)
   {
      return new InListCondition(connection, children, parent, options, key);
   }

   
   @Override
   protected boolean checkResult(QueryResult result) throws Exception
   {
      if (result.getColumnCount() != 1)
      {
         return false;
      }
      return true;
   }
   
   @Override
   protected Operator buildResult(QueryResult result) throws Exception
   {
      int columnType = result.getColumns()[0].getTypeIndex();
      JweComponents inList = new JweComponents(columnType == 12);
      while (result.next())
      {
         Object current = result.getValue(0);
         if (current != null)
         {
            inList.add(new CodedValue(current, columnType));
         }
      }
      return inList;
   }
   
   @Override
   protected String describe(QueryClauseTracker executor) throws Exception
   {
      JweComponents inList = (JweComponents)evaluate(executor);
      if (inList.size() == 0)
      {
         // An empty set yields null rather than "IN ()", so callers get no clause.
         return null;
      }
      StringBuilder sb = new StringBuilder();
      sb.append("IN (");
      boolean hasValue = false;
      for (Operator val : inList.keySet())
      {
         if (val.isNull())
         {
            continue;
         }
         if (hasValue)
         {
            sb.append(", ");
         }
         // Each value is formatted, then its single quotes are doubled, e.g. it's becomes 'it''s'.
         sb.append("'").append(String.valueOf(DriverConfig.getFormat(false).format(val.getValue())).replace("'", "''")).append("'");
         hasValue = true;
      }
      // A set whose entries are all null also yields null.
      if (!hasValue)
      {
         return null;
      }
      sb.append(")");
      return sb.toString();
   }
}

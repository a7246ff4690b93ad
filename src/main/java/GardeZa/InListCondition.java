/*
 * Evaluates a one-column query into a set of values and renders that set as an SQL IN list of
 * quoted items; createQuery lets the base class build further instances of this kind.
 */
package GardeZa;

import java.sql.Types;

public class InListCondition extends DelegatingQuery
{

  InListCondition(WrapperNode object, String reserved,
      JoinKey node, ProtocolHandler scope, RemoteFileService config)
  {
    super(object, reserved, node, scope, config, true);
  }
  
  @Override
  protected AbstractColumn createQuery(WrapperNode left, String reserved,
      JoinKey node, ProtocolHandler scope, RemoteFileService config)
  {
    return new InListCondition(left, reserved, node, scope, config);
  }

  @Override
  protected boolean isValid(ResultCursor pager) throws Exception
  {
    // Only a cursor whose getRowCount is 1 is accepted, since runQuery reads column 0 alone.
    return pager.getRowCount() == 1;
  }

  @Override
  protected ValueResult runQuery(ResultCursor pager) throws Exception
  {
    int type = pager.getRows()[0].getType();
    // The flag is true only for VARCHAR columns, and null column values are never added.
    KeyNodeSet key = new KeyNodeSet(type == Types.VARCHAR);
    while (pager.isOpen())
    {
      Object obj = pager.getObject(0);
      if (obj != null)
        key.add(new ObjectValue(obj, type));
    }

    return key;
  }

  @Override
  protected String describe(QueryClauses executor) throws Exception
  {
    KeyNodeSet set = (KeyNodeSet) evaluateQuery(executor);
    if (set.size() == 0)
      return null;
    
    StringBuilder b = new StringBuilder();
    b.append("IN (");
    
    // found lets the comma go only between items, and a set holding only nulls yields null rather
    // than an empty "IN ()".
    boolean found = false;
    for (ValueResult obj : set.keySet())
    {
      if (obj.isNull())
        continue;
      
      if (found)
        b.append(", ");
    
      // Embedded single quotes are doubled, so a formatted value O'Brien becomes 'O''Brien'.
      b.append("'").append(String.valueOf(QueryPlanner.getDateConfig(false).format(obj.getValue())).replace("'", "''")).append("'");
      found = true;
    }
    
    if (! found)
      return null;
    
    b.append(")");
    return b.toString();
  }
}

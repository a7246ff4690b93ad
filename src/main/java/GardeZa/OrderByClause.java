package GardeZa;

import java.util.Hashtable;
import java.util.List;

/**
 * Sort node for ORDER BY or GROUP; the name is "ORDER BY" only when no node list is given.
 */
class OrderByClause extends AbstractNamedNode implements JoinKey {
  private boolean hasOrderBy;
  private OverloadGroup sorter;
  private CloneableList<SourceSpec> sortKeys;
  private Hashtable<StepCursor,SourceSpec> sortKeyMap;
  
  public OrderByClause(CloneableList<AbstractItem> list, CloneableList<SourceSpec> sortList) {
    super(list==null ? "ORDER BY" : "GROUP", null);
    // An empty list counts the same as a null one for isInGroupBy.
    hasOrderBy = (list!=null && list.size()>0);
    if (sortList!=null && sortList.size()>0) {
      // The sort keys are copied, so removing one later does not touch the caller's list.
      sortKeys = new CloneableList<SourceSpec>();
      for (SourceSpec item : sortList)
        sortKeys.add(item);
    }

    // Move all the order by keys and group by keys to the top of the list
    if (isInOrderBy()) {
      for (SourceSpec item : sortKeys)
        moveToFront(item);
    }
    if (hasOrderBy) {
      for(Node node : list)
        moveToFront(node);
    }
  }
  
  /**
   * Gets the list of expressions to sort by, and the sort weight for each.
   */
  public CloneableList<SourceSpec> getSortKeys() {
    return sortKeys;
  }
  
  @Override
  public List<StepCursor> getArguments() {
    return sorter.getArguments();
  }
  
  @Override
  protected ColumnInfo buildType() {
    return null;
  }
  
	@Override
	public void replaceArgument(StepCursor a, StepCursor b) {
	  if (sorter==null)
      sorter = new OverloadGroup(getName(),this,hasOrderBy,null);
	  sorter.replaceArgument(a,b);
	  if (a!=null && sortKeyMap!=null && sortKeyMap.containsKey(a)) {
      SourceSpec key = sortKeyMap.get(a);
      // Keep the sort keys mapped to the new table
      sortKeyMap.remove(a);
      sortKeyMap.put(b,key);
	  }
	}
  
  @Override
  public void prepare(DataSource3 pi) throws Exception {
    if (isInOrderBy()) {
      // The weight order follows the sort key order: -1 for descending, 1 for anything else.
      int[] asc = new int[sortKeys.size()];
      int index = 0;
      for (SourceSpec item : sortKeys)
        asc[index++] = (item.getType().equals(SortOrder.Desc)) ? -1 : 1;
      sorter.setWeights(asc);
    }
    sorter.prepare(pi);
  }
  
  @Override
  public ValueResult evaluate(NodeList2 path) throws Exception {
    return sorter.copy(path);
  }
  
  @Override
  public ValueResult evaluateAll(NodeList2 path) throws Exception {
    return sorter.copyWith(path, false);
  }

  public boolean isConstant() { return sorter.isConstant(); }

  /**
   * A sort node is no aggregate; its keys may hold aggregates of their own.
   */
  @Override
  public boolean isAggregate() { return false; }

  @Override
  public boolean isInGroupBy() { return hasOrderBy; }

  @Override
  public boolean isInOrderBy() { return sortKeys!=null; }

  @Override
  public String getLabel() { return null; }
  @Override
  public String toSql() { return null; }

  @Override
  public int getDataType() { return Integer.MAX_VALUE; }
  @Override
  public int getOrdinal() { return Integer.MAX_VALUE; }
  
  /**
   * Moves the first sorter entry that is an ancestor of the node to position 0; the root, having
   * no parent, is never compared.
   */
  void moveToFront(Object node) {
    if (sorter==null)
      return;
    for(int i=0; i<sorter.size(); i++) {
      ValueResult table = sorter.get(i);
      JoinKey current = (JoinKey) node;
      while(current.getParent()!=null) {
        if (table==current) {
          ValueResult table2 = sorter.get(i);
          sorter.remove(i);
          sorter.add(0, table2);
          return;
        }
        current = current.getParent();
      }
    }
  }

  @Override
  public JoinKey[] getChildren() {
    return sorter.getChildren();
  }

  public void removeKey(StepCursor key) {
    if (!isInOrderBy() || sortKeyMap==null)
      return;
    if (!sortKeyMap.containsKey(key))
      return;
    SourceSpec item = sortKeyMap.get(key);
    sorter.remove(key);
    sortKeys.remove(item);
    // An empty key list becomes null, so isInOrderBy reports false.
    if (sortKeys.size()==0)
      sortKeys = null;
    removeItem(item);
  }

  public void setKeyMap(Hashtable<StepCursor,SourceSpec> map) {
    sortKeyMap = map;
  }
}

package GardeZa;

import java.util.Hashtable;
import java.util.List;

/**
 * Sort node for ORDER BY or GROUP; the name is "ORDER BY" only when no node list is given.
 */
class OrderByClause extends AbstractNamedNode implements JoinKey {
  private boolean hasOrderBy;
  private Key2 sorter;
  private CloneableList<OrderItem> sortKeys;
  private Hashtable<JoinKey,OrderItem> sortKeyMap;
  
  public OrderByClause(CloneableList<Node> list, CloneableList<OrderItem> sortList) {
    super(list==null ? "ORDER BY" : "GROUP", null);
    // An empty list counts the same as a null one for isOrdered.
    hasOrderBy = (list!=null && list.size()>0);
    if (sortList!=null && sortList.size()>0) {
      // The sort keys are copied, so removing one later does not touch the caller's list.
      sortKeys = new CloneableList<OrderItem>();
      for (OrderItem item : sortList)
        sortKeys.add(item);
    }

    // Move all the order by keys and group by keys to the top of the list
    if (hasSortKeys()) {
      for (OrderItem item : sortKeys)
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
  public CloneableList<OrderItem> getSortKeys() {
    return sortKeys;
  }
  
  @Override
  public List<StepCursor> getFields() {
    return sorter.getChildren();
  }
  
  @Override
  protected ColumnInfo buildType() {
    return null;
  }
  
	@Override
	public void replaceNode(StepCursor a, StepCursor b) {
	  if (sorter==null)
      sorter = new Key2(getOwner(),this,hasOrderBy,null);
	  sorter.replaceChild(a,b);
	  if (a!=null && sortKeyMap!=null && sortKeyMap.containsKey(a)) {
      OrderItem key = sortKeyMap.get(a);
      // Keep the sort keys mapped to the new table
      sortKeyMap.remove(a);
      sortKeyMap.put(b,key);
	  }
	}
  
  @Override
  public void executeQuery(DataSource3 pi) throws Exception {
    if (hasSortKeys()) {
      // The weight order follows the sort key order: -1 for descending, 1 for anything else.
      int[] asc = new int[sortKeys.size()];
      int index = 0;
      for (OrderItem item : sortKeys)
        asc[index++] = (item.getType().equals(SortOrder.Desc)) ? -1 : 1;
      sorter.setWeights(asc);
    }
    sorter.resolveWeights(pi);
  }
  
  @Override
  public ValueResult fetch(NodeList2 path) throws Exception {
    return sorter.copy(path);
  }
  
  @Override
  public ValueResult fetchUnsorted(NodeList2 path) throws Exception {
    return sorter.copyWith(path, false);
  }

  @Override
  public boolean isAtEnd() { return sorter.isConstant(); }

  @Override
  public boolean isOrdered() { return hasOrderBy; }

  @Override
  public boolean hasSortKeys() { return sortKeys!=null; }

  @Override
  public String getTableAlias() { return null; }
  @Override
  public String getAliasName() { return null; }

  @Override
  public int getMaxRows() { return Integer.MAX_VALUE; }
  @Override
  public int getMaxSkip() { return Integer.MAX_VALUE; }
  
  /**
   * Moves the first sorter entry that is an ancestor of the node to position 0; the root, having
   * no parent, is never compared.
   */
  void moveToFront(StepCursor node) {
    if (sorter==null)
      return;
    for(int i=0; i<sorter.size(); i++) {
      ValueResult table = sorter.get(i);
      JoinKey current = node;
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
    return sorter.getLeafNodes();
  }

  public void removeKey(StepCursor key) {
    if (!hasSortKeys() || sortKeyMap==null)
      return;
    if (!sortKeyMap.containsKey(key))
      return;
    OrderItem item = sortKeyMap.get(key);
    sorter.remove(key);
    sortKeys.remove(item);
    // An empty key list becomes null, so hasSortKeys reports false.
    if (sortKeys.size()==0)
      sortKeys = null;
    removeItem(item);
  }

  public void setKeyMap(Hashtable<JoinKey,OrderItem> map) {
    sortKeyMap = map;
  }
}

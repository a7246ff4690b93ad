/*
 * Base for query statements that holds limit, offset, top and fetch expressions, a distinct flag
 * and an ordering context. Its defaults are meant for subclasses to override: no joins, no sort
 * keys, not streaming, not empty. find gathers the statement's tables and filters them by name or
 * alias. copyFrom carries the limit, offset, fetch, distinct and ordering settings into a copy.
 */
package GardeZa;

public abstract class ObjectStatement extends AbstractFieldNode{
  
  protected ObjectStatement(SqlTranslator pTranslator){
    super(pTranslator);
  }

  public abstract void setResultRows(CloneableList<SourceSpec> pFinalRows);

  public abstract CloneableList<SourceSpec> fetchRows();


  
  public boolean isEmptyResult(){
    return false;
  }

  
  public void setDeferred(boolean pDeferred){
  }

  
  public CloneableList<JoinRef> getJoinClauses(){
    return new CloneableList();
  }

  /**
   * The tables the statement reads, its own table and the joined ones, whose name matches the
   * given name or whose alias matches the given alias; an empty list when none does.
   */
  public CloneableList<TableRef> find(String name, String alias){
    CloneableList<TableRef> tables = new CloneableList<TableRef>();
    if (getFieldSpec() != null)
      tables.add(getFieldSpec());
    for (JoinRef join : getJoinClauses())
      tables.add(join.getTable());
    CloneableList<TableRef> found = new CloneableList<TableRef>();
    for (TableRef table : tables){
      if (table == null)
        continue;
      // A null argument takes no part in matching, so find(null, null) returns an empty list.
      // Example: with own table Orders aliased o and a join on Items, find(null, "o") returns just
      // Orders when StringUtil.namesMatch accepts the alias.
      if ((name != null && StringUtil.namesMatch(name, table.getName()))
          || (alias != null && StringUtil.namesMatch(alias, table.getAlias())))
        found.add(table);
    }
    return found;
  }

  
  public CloneableList<AbstractItem> getSortKeys(){
    return new CloneableList();
  }

  
  public boolean isStreaming(){
    return false;
  }


  
  public void setDistinct(boolean pDistinct){
    distinct = pDistinct;
  }

  
  public boolean isDistinct(){
    return distinct;
  }

  
  public void setOffsetExpr(AbstractItem pExpr){
    offsetExpr = pExpr;
  }


  
  public AbstractItem getOffsetExpr(){
    return offsetExpr;
  }

  
  public void setLimitExpr(AbstractItem pExpr){
    limitExpr = pExpr;
  }

  
  public AbstractItem getLimitExpr(){
    return limitExpr;
  }

  
  public void setTopExpr(AbstractItem pExpr){
    topExpr = pExpr;
  }

  
  public AbstractItem getTopExpr(){
    return topExpr;
  }

  
  public void setFetchExpr(AbstractItem pExpr){
    fetchExpr = pExpr;
  }

  
  public int offsetValue()
  {
    // -1 is returned when no offset is set or evaluating it throws, and is also the value passed
    // to intValue.
    int lResult = -1;
    try{
      if (offsetExpr == null){
        return lResult;
      }

      lResult = offsetExpr.getType().intValue(lResult);
    }catch (Exception e){
    }

    return lResult;
  }

  
  public int limitValue(){
    // Same rule as offsetValue: -1 when no limit is set or reading it throws.
    int lResult = -1;
    try{
      if (limitExpr == null){
        return lResult;
      }

      lResult = limitExpr.getType().intValue(lResult);
    }
    catch (Exception e){
    }

    return lResult;
  }

  
  public ProcessingContext getOrderSpec(){
    return orderSpec;
  }

  
  public void setOrderSpec(ProcessingContext pOrderSpec){
    orderSpec = pOrderSpec;
  }

  
  public boolean isEmptyQuery(){
    boolean lResult = SourceUtil.isEmpty(getFieldList());

    return lResult;
  }

  
  @Override
  protected void copyFrom(AbstractFieldNode pNode){
    super.copyFrom(pNode);

    ObjectStatement lSrc = (ObjectStatement)pNode;

    // The three expressions are cloned so the copy can change them without touching the source;
    // orderSpec is assigned by reference and stays shared.
    limitExpr = (lSrc.limitExpr == null ? null : (AbstractItem)lSrc.limitExpr.clone());
    offsetExpr = (lSrc.offsetExpr == null ? null : (AbstractItem)lSrc.offsetExpr.clone());
    fetchExpr = (lSrc.fetchExpr == null ? null : (AbstractItem)lSrc.fetchExpr.clone());
    distinct = lSrc.distinct;
    orderSpec = lSrc.orderSpec;
  }

  protected AbstractItem limitExpr;
  protected AbstractItem offsetExpr;
  protected AbstractItem fetchExpr;
  protected boolean distinct = false;
  protected ProcessingContext orderSpec;
  protected AbstractItem topExpr;
}

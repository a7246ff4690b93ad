/*
 * Static helpers that inspect parsed queries and their table references. They flatten joined and
 * parent-linked table refs into lists, decide whether a select is aggregate-only, and test whether
 * join conditions are plain column-to-column comparisons that tie pairs of tables together.
 * TableRef chains are walked through getParent() and through getRowSource().getJoinedRef(), and
 * several helpers recurse along one or both.
 */
package GardeZa;

class QueryUtil
{
  protected static final String NO_TABLE_QUERY_NAME = "NO_TABLE_QUERY_TABLE";
  
  /**
   * A star column matches the first column in the list. Otherwise the first column whose alternate
   * name matches ppd's primary name under sameName is returned. The result is null when nothing
   * matches or the list is empty.
   */
  protected static NamedEntity findMatch(NamedEntity ppd, CloneableList<NamedEntity> columns)
  {
    NamedEntity match = null;
    for (NamedEntity col : columns) {
      if ((ppd instanceof StarColumn))
      {
        match = col;
        break;
      }
      if (StringUtil.sameName(ppd.getPrimaryName(), col.getAlternateName()))
      {
        match = col;
        break;
      }
    }
    return match;
  }
  
  /**
   * Appends flattened refs in walk order. A ref with a nested ref is kept as is. A parent-linked
   * ref is kept only if aliased, and its parent is walked. A plain ref is copied as a new TableRef
   * with name and alias, or name alone. Joined refs are walked afterwards, so plain t1 joined to
   * t2 gives [t1, t2].
   */
  protected static void collectTables(CloneableList<TableRef> tables, TableRef table)
    throws Exception
  {
    if (table == null) {
      return;
    }
    if (table.hasNestedRef())
    {
      tables.add(table);
    }
    else if (table.hasParent())
    {
      if (table.isAliased()) {
        tables.add(table);
      }
      collectTables(tables, table.getParent());
    }
    else if (table.isAliased())
    {
      tables.add(new TableRef(table.getName(), table.getAlias()));
    }
    else
    {
      tables.add(new TableRef(table.getName()));
    }
    if (table.hasRowSource()) {
      collectTables(tables, table.getRowSource().getJoinedRef());
    }
  }
  
  /**
   * Multi-table selects flatten every reference. Other statements flatten only their field spec,
   * and a null field spec yields an empty list.
   */
  protected static CloneableList<TableRef> collectSourceTables(ObjectStatement query)
    throws Exception
  {
    CloneableList<TableRef> tables = new CloneableList<TableRef>();
    if (isMultiTableSelect(query)) {
      for (TableRef _table : ((SelectQuery)query).getReferences()) {
        collectTables(tables, _table);
      }
    } else {
      collectTables(tables, query.getFieldSpec());
    }
    return tables;
  }
  
  protected static boolean isMultiTableSelect(ObjectStatement parse)
  {
    boolean mult = false;
    if (((parse instanceof SelectQuery)) && 
      (((SelectQuery)parse).getReferences().size() > 1)) {
      mult = true;
    }
    return mult;
  }
  
  /**
   * True only when the fields include a server-side aggregate or no-table symbol and nothing
   * local. Any sort key, or a SUM, COUNT or COUNT_BIG anywhere, gives false at once. Example: MAX
   * whose first argument is a CellReference gives true; adding any field that is neither a
   * function nor a symbol expression turns it false.
   */
  protected static boolean isAggregateOnly(ObjectStatement parse)
  {
    if (parse.getSortKeys().size() > 0) {
      return false;
    }
    boolean hasServer = false;
    boolean hasLocal = false;
    for (NamedEntity ppd : parse.getFieldList()) {
      if ((ppd instanceof FunctionSymbol))
      {
        FunctionSymbol sh = (FunctionSymbol)ppd;
        String fname = sh.getPrimaryName();
        if ((StringUtil.equalsIgnoreCase("SUM", StringUtil.toUpper(fname))) || 
          (StringUtil.equalsIgnoreCase("COUNT", StringUtil.toUpper(fname))) || 
          (StringUtil.equalsIgnoreCase("COUNT_BIG", StringUtil.toUpper(fname)))) {
          return false;
        }
        if (FunctionUtil2.isAggregate(fname))
        {
          // Assumes every aggregate has at least one argument, and the first one alone decides
          // server or local.
          if ((sh.getArguments().get(0) instanceof CellReference)) {
            hasServer = true;
          } else {
            hasLocal = true;
          }
        }
      }
      else if ((ppd instanceof NamedSymbolExpression))
      {
        // A symbol expression counts as server-side only in a no-table query; otherwise it leaves
        // both flags unchanged.
        if ((null == parse.getFieldSpec()) || 
          (StringUtil.equalsIgnoreCase("NO_TABLE_QUERY_TABLE", parse.getTableName()))) {
          hasServer = true;
        }
      }
      else
      {
        hasLocal = true;
      }
    }
    return (!hasLocal) && (hasServer);
  }
  
  /**
   * True when the query reads no table: it has no FROM table, or reads the NO_TABLE_QUERY_TABLE
   * placeholder.
   */
  protected static boolean isNoTableQuery(ObjectStatement parse)
  {
    return (null == parse.getTable()) || StringUtil.equalsIgnoreCase("NO_TABLE_QUERY_TABLE", parse.getTableName());
  }

  /**
   * True when this ref, or any ref reached through the joined-ref chain, has a parent.
   */
  protected static boolean containsParentRef(TableRef table)
  {
    boolean parentRef = false;
    if (table.hasParent()) {
      parentRef = true;
    } else if (table.hasRowSource()) {
      parentRef = containsParentRef(table.getRowSource().getJoinedRef());
    }
    return parentRef;
  }
  
  /**
   * Walks the parent chain first, then each join. The left side is this ref, or, when it has a
   * parent, the last joined ref reached from that parent; the right side is the topmost parent of
   * the joined ref. A join passes when it has no condition or its condition ties left to right,
   * and the walk then continues from right. Refs without joins pass.
   */
  protected static boolean canMergeJoin(TableRef table)
  {
    boolean result;
    if (table.hasParent()) {
      result = canMergeJoin(table.getParent());
    } else {
      result = true;
    }
    if (result) {
      if (table.hasRowSource())
      {
        JoinRef join = table.getRowSource();
        TableRef left = table;
        if (table.hasParent()) {
          left = rootRowRef(table.getParent());
        }
        TableRef right = rootParentRef(join.getJoinedRef());
        boolean leftAmbiguous = (matchesJoinCondition(join.getCondition(), left, right)) || (null == join.getCondition());
        boolean rightNotRight = join.getJoinType() != JoinType.RIGHT;
        result = leftAmbiguous;
        if (result) {
          result = canMergeJoin(right);
        }
      }
      else
      {
        result = true;
      }
    }
    return result;
  }
  
  /**
   * Only a comparison of two column expressions can match. The tables are tied when the columns'
   * parents equal left and right in either order, by display name against parent id or by alias
   * against the parent's alias, all compared case-insensitively.
   */
  protected static boolean matchesJoinCondition(BaseExpression condition, TableRef left, TableRef right)
  {
    boolean matches = false;
    if (((condition instanceof ComparisonExpression)) && (isColumnComparison(condition)))
    {
      TypedFunctionItem leftColumnExpression = (TypedFunctionItem)((ComparisonExpression)condition).getLeft();
      TypedFunctionItem rightColumnExpression = (TypedFunctionItem)((ComparisonExpression)condition).getRight();
      
      boolean nameMatchParentsLeft = (StringUtil.equalsIgnoreCase(left.getDisplayName(), leftColumnExpression.getParentId())) && (StringUtil.equalsIgnoreCase(right.getDisplayName(), rightColumnExpression.getParentId()));
      boolean nameMatchParentsRight = (StringUtil.equalsIgnoreCase(left.getDisplayName(), rightColumnExpression.getParentId())) && (StringUtil.equalsIgnoreCase(right.getDisplayName(), leftColumnExpression.getParentId()));
      boolean sourceMatchParentsLeft = (StringUtil.equalsIgnoreCase(left.getAlias(), leftColumnExpression.getParent().getAlias())) && (StringUtil.equalsIgnoreCase(right.getAlias(), rightColumnExpression.getParent().getAlias()));
      boolean sourceMatchParentsRight = (StringUtil.equalsIgnoreCase(left.getAlias(), rightColumnExpression.getParent().getAlias())) && (StringUtil.equalsIgnoreCase(right.getAlias(), leftColumnExpression.getParent().getAlias()));
      
      matches = (nameMatchParentsLeft) || (nameMatchParentsRight) || (sourceMatchParentsLeft) || (sourceMatchParentsRight);
    }
    return matches;
  }
  
  /**
   * Follows the join chain. A null join counts as simple, and so does a null condition, since
   * isColumnComparison accepts null.
   */
  protected static boolean isJoinSimple(JoinRef join)
  {
    boolean simple = true;
    if (join != null)
    {
      simple = isColumnComparison(join.getCondition());
      if (simple) {
        simple = isJoinSimple(join.getJoinedRef().getRowSource());
      }
    }
    return simple;
  }
  
  /**
   * Defaults to true, so anything other than a comparison or logical group, null included, passes.
   * A comparison needs TypedFunctionItem on both sides. An OR group passes without looking at its
   * operands; any other operator needs both sides to pass.
   */
  protected static boolean isColumnComparison(BaseExpression condition)
  {
    boolean colComparison = true;
    if ((condition instanceof ComparisonExpression))
    {
      ComparisonExpression comparison = (ComparisonExpression)condition;
      
      AbstractItem left = comparison.getLeft();
      AbstractItem right = comparison.getRight();
      if ((!(left instanceof TypedFunctionItem)) || (!(right instanceof TypedFunctionItem))) {
        colComparison = false;
      }
    }
    else if ((condition instanceof LogicalExpression))
    {
      LogicalExpression group = (LogicalExpression)condition;
      if (LogicalOperator.Or == group.getOperator()) {
        colComparison = true;
      } else {
        colComparison = isColumnComparison((BaseExpression)group.getLeft());
        if (colComparison) {
          colComparison = isColumnComparison((BaseExpression)group.getRight());
        }
      }
    }
    return colComparison;
  }
  
  /**
   * Checks neighbouring pairs only: for [a, b, c] it tests (a, b), then (b, c), and stops at the
   * first failure. Fewer than two tables give true.
   */
  protected static boolean allPairsMatch(BaseExpression condition, CloneableList<TableRef> tables)
  {
    int n = 0;
    boolean allPairs = true;
    while (n + 1 < tables.size())
    {
      TableRef left = tables.get(n++);
      TableRef right = tables.get(n);
      allPairs = pairMatches(condition, left, right);
      if (!allPairs) {
        break;
      }
    }
    return allPairs;
  }
  
  /**
   * Only AND groups and single column comparisons can match; an AND group tries its left operand,
   * then its right if the left did not match. In a comparison, two unresolved refs must match by
   * alias through matchesColumns. One unresolved ref needs a nested ref on the other side, and two
   * resolved refs both need nested refs.
   */
  protected static boolean pairMatches(BaseExpression condition, TableRef left, TableRef right)
  {
    boolean pairMatches = false;
    if ((condition instanceof LogicalExpression))
    {
      LogicalExpression group = (LogicalExpression)condition;
      if (group.getOperator() == LogicalOperator.And)
      {
        AbstractItem leftItem = group.getLeft();
        AbstractItem rightItem = group.getRight();
        if (((leftItem instanceof BaseExpression)) && (isColumnComparison((BaseExpression)leftItem))) {
          pairMatches = pairMatches((BaseExpression)leftItem, left, right);
        }
        if ((!pairMatches) && ((rightItem instanceof BaseExpression)) && (isColumnComparison((BaseExpression)rightItem))) {
          pairMatches = pairMatches((BaseExpression)rightItem, left, right);
        }
      }
    }
    else if (((condition instanceof ComparisonExpression)) && 
      (isColumnComparison(condition)))
    {
      if ((FunctionUtil2.isUnresolved(left)) && (FunctionUtil2.isUnresolved(right))) {
        pairMatches = matchesColumns((ComparisonExpression)condition, left.getAlias(), right.getAlias());
      } else if (FunctionUtil2.isUnresolved(left))
      {
        if (right.hasNestedRef()) {
          pairMatches = true;
        }
      }
      else if (FunctionUtil2.isUnresolved(right))
      {
        if (left.hasNestedRef()) {
          pairMatches = true;
        }
      }
      else if ((left.hasNestedRef()) && (right.hasNestedRef())) {
        pairMatches = true;
      }
    }
    return pairMatches;
  }
  
  /**
   * Both sides are cast to NamedEntity, so callers pass only column comparisons. It matches when
   * the parent ids equal the two aliases in either order under sameName.
   */
  protected static boolean matchesColumns(ComparisonExpression condition, String left, String right)
  {
    boolean match = false;
    NamedEntity leftColumn = (NamedEntity)condition.getLeft();
    NamedEntity rightColumn = (NamedEntity)condition.getRight();
    if ((StringUtil.sameName(left, leftColumn.getParentId())) && (StringUtil.sameName(right, rightColumn.getParentId()))) {
      match = true;
    } else if ((StringUtil.sameName(left, rightColumn.getParentId())) && (StringUtil.sameName(right, leftColumn.getParentId()))) {
      match = true;
    }
    return match;
  }
  
  /**
   * Follows joined refs to the last one in the chain; rootParentRef does the same through parents.
   */
  private static TableRef rootRowRef(TableRef ref)
  {
    TableRef row = ref;
    if (ref.hasRowSource()) {
      row = rootRowRef(ref.getRowSource().getJoinedRef());
    }
    return row;
  }
  
  private static TableRef rootParentRef(TableRef ref)
  {
    TableRef row = ref;
    if (ref.hasParent()) {
      row = rootParentRef(ref.getParent());
    }
    return row;
  }
}

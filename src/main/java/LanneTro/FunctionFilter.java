package LanneTro;

/**
 * Passes the function calls of a statement through the provider's filter before the statement
 * runs: every call in the select list, the WHERE and HAVING conditions and the GROUP BY list,
 * arguments first, is handed to filter, and a call that filter gives back as another value is
 * replaced by it in the statement. This base keeps every call; a provider sets a subclass as its
 * CustomizedProviderFunctionFilter to rewrite the calls it handles its own way.
 */
public class FunctionFilter implements Cloneable {

  /** The connection of the statement being filtered; subclasses may read its settings. */
  protected RedisConnection2 connection;

  /** Whether the statement being filtered has changed. */
  private boolean modified;

  /**
   * A copy of the configured filter, so the state of one statement never reaches another;
   * null when none is configured.
   */
  public static FunctionFilter from(FunctionFilter configured) {
    if (configured == null) {
      return null;
    }
    try {
      return (FunctionFilter) configured.clone();
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  public void setConnection(RedisConnection2 connection) {
    this.connection = connection;
  }

  /**
   * Filters the function calls of the parsed statement of the query.
   *
   * @return Whether the statement has changed.
   */
  public boolean apply(SqlStatement query) throws Exception {
    modified = false;
    AbstractStatement statement = query.getParsed();
    if (statement == null) {
      return false;
    }
    filterList(statement.getColumns());
    if (statement.getWhere() != null) {
      AbstractValue where = filterValue(statement.getWhere());
      if (where != statement.getWhere()) {
        statement.setWhere((Expression) where);
      }
    }
    if (statement instanceof AbstractSelectQuery) {
      filterList(((AbstractSelectQuery) statement).getGroupBy());
    }
    if (statement instanceof GroupedQuery && ((GroupedQuery) statement).getHaving() != null) {
      GroupedQuery select = (GroupedQuery) statement;
      AbstractValue having = filterValue(select.getHaving());
      if (having != select.getHaving()) {
        select.setHaving((Expression) having);
      }
    }
    return modified;
  }

  /**
   * The value to put in place of a function call of the statement, its arguments filtered
   * already; this base keeps the call.
   */
  protected AbstractValue filter(FunctionCall2 call) throws Exception {
    return call;
  }

  // Filters the items of a list in place.
  @SuppressWarnings("unchecked")
  private void filterList(java.util.List items) throws Exception {
    if (items == null) {
      return;
    }
    for (int i = 0; i < items.size(); i++) {
      Object item = items.get(i);
      if (item instanceof AbstractValue) {
        AbstractValue filtered = filterValue((AbstractValue) item);
        if (filtered != item) {
          items.set(i, filtered);
        }
      }
    }
  }

  /**
   * The value with its function calls filtered: the same node when nothing changed under it,
   * else a new node of the same kind.
   */
  private AbstractValue filterValue(AbstractValue value) throws Exception {
    if (value instanceof FunctionCall2) {
      FunctionCall2 call = (FunctionCall2) value;
      filterList(call.getArguments());
      AbstractValue filtered = filter(call);
      if (filtered != call) {
        modified = true;
      }
      return filtered;
    }
    if (value instanceof LogicalExpression2) {
      LogicalExpression2 logical = (LogicalExpression2) value;
      AbstractValue left = filterValue(logical.getLeft());
      AbstractValue right = filterValue(logical.getRight());
      if (left != logical.getLeft() || right != logical.getRight()) {
        return new LogicalExpression2(left, logical.getOperator(), right);
      }
      return value;
    }
    if (value instanceof BinaryExpression2) {
      BinaryExpression2 comparison = (BinaryExpression2) value;
      AbstractValue left = filterValue(comparison.getLeft());
      AbstractValue right = filterValue(comparison.getRight());
      if (left != comparison.getLeft() || right != comparison.getRight()) {
        return new BinaryExpression2(left, comparison.getOperator(), comparison.getCustomOperator(), right,
            comparison.getEscape());
      }
      return value;
    }
    if (value instanceof ValueListExpression) {
      AbstractValue[] items = ((ValueListExpression) value).getItems();
      for (int i = 0; i < items.length; i++) {
        items[i] = filterValue(items[i]);
      }
      return value;
    }
    return value;
  }
}

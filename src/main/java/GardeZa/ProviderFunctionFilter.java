package GardeZa;

/**
 * Passes the function calls of a statement through the provider's filter before the statement
 * runs: every call in the select list, the WHERE condition, the GROUP BY list and the HAVING
 * condition, arguments first, is handed to filter, and a call that filter gives back as another
 * value is replaced by it in the statement. This base keeps every call; a provider sets a subclass
 * as its CustomizedProviderFunctionFilter to rewrite the calls it handles its own way.
 */
public class ProviderFunctionFilter implements Cloneable {

  /** The connection of the statement being filtered; subclasses may read its settings. */
  protected AbstractCsvConnection connection;

  /** Whether the statement being filtered has changed. */
  private boolean modified;

  /**
   * A copy of the configured filter, so the state of one statement never reaches another;
   * null when none is configured.
   */
  public static ProviderFunctionFilter copyOf(ProviderFunctionFilter configured) {
    if (configured == null) {
      return null;
    }
    try {
      return (ProviderFunctionFilter) configured.clone();
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  public void setConnection(AbstractCsvConnection connection) {
    this.connection = connection;
  }

  /**
   * Filters the function calls of the parsed statement of the query.
   *
   * @return Whether the statement has changed.
   */
  public boolean apply(SqlText query) throws Exception {
    modified = false;
    Statement2 statement = query.getStatement();
    if (statement == null) {
      return false;
    }
    filterList(statement.getColumns());
    if (statement.getWhere() != null) {
      AbstractItem where = filterValue(statement.getWhere());
      if (where != statement.getWhere()) {
        statement.setFilter((BaseExpression) where);
      }
    }
    if (statement instanceof SelectQuery) {
      SelectQuery select = (SelectQuery) statement;
      filterList(select.getSortKeys());
      if (select.getKeyInfo() != null) {
        AbstractItem having = filterValue(select.getKeyInfo());
        if (having != select.getKeyInfo()) {
          select.setKeyInfo((BaseExpression) having);
        }
      }
    }
    return modified;
  }

  /**
   * The value to put in place of a function call of the statement, its arguments filtered
   * already; this base keeps the call.
   */
  protected AbstractItem filter(FunctionSymbol call) throws Exception {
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
      if (item instanceof AbstractItem) {
        AbstractItem filtered = filterValue((AbstractItem) item);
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
  private AbstractItem filterValue(AbstractItem value) throws Exception {
    if (value instanceof FunctionSymbol) {
      FunctionSymbol call = (FunctionSymbol) value;
      filterList(call.getArguments());
      AbstractItem filtered = filter(call);
      if (filtered != call) {
        modified = true;
      }
      return filtered;
    }
    if (value instanceof LogicalExpression) {
      LogicalExpression logical = (LogicalExpression) value;
      AbstractItem left = filterValue(logical.getLeft());
      AbstractItem right = filterValue(logical.getRight());
      if (left != logical.getLeft() || right != logical.getRight()) {
        return new LogicalExpression(left, logical.getOperator(), right);
      }
      return value;
    }
    if (value instanceof ComparisonExpression) {
      ComparisonExpression comparison = (ComparisonExpression) value;
      AbstractItem left = filterValue(comparison.getLeft());
      AbstractItem right = filterValue(comparison.getRight());
      if (left != comparison.getLeft() || right != comparison.getRight()) {
        return new ComparisonExpression(left, comparison.getOperator(), comparison.getEscape(), right);
      }
      return value;
    }
    if (value instanceof ArrayExpression) {
      AbstractItem[] items = ((ArrayExpression) value).getItems();
      for (int i = 0; i < items.length; i++) {
        items[i] = filterValue(items[i]);
      }
      return value;
    }
    return value;
  }
}

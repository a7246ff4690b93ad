package LanneTro;

/**
 * Tells whether the rows of a select are not rows of its table, so the auto cache must not write
 * them into the table's cache: the select aggregates, groups or reads joined tables.
 */
final class NameSpecifier {

  private NameSpecifier() {
  }

  public static boolean isAggregateQuery(GroupedQuery select) {
    return select.isAggregated()
        || select.getGroupBy().size() > 0
        || select.getHaving() != null
        || select.isMultiTable();
  }
}

package LanneTro;

/**
 * Checks on the table references of a parsed query.
 */
class QueryAnalyzer {

  /**
   * True when the reference does not hold a subquery, so its rows come from a table named in the
   * query and its columns are matched by alias.
   */
  public static boolean isVirtualTable(SqlIdentifier table) {
    return !table.hasSubquery();
  }
}

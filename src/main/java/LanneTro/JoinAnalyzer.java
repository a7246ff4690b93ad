package LanneTro;

/**
 * Matching of a column against the select list of a nested query.
 */
class JoinAnalyzer
{
  /**
   * A wildcard column matches the first column in the list; otherwise the first column whose alias
   * matches the column's name wins. Returns null when nothing matches or the list is empty.
   */
  protected static QualifiedObject findColumn(QualifiedObject column, ExpressionList<QualifiedObject> columns)
  {
    QualifiedObject match = null;
    for (QualifiedObject col : columns) {
      if (column instanceof WildcardName)
      {
        match = col;
        break;
      }
      if (StringUtil.sameName(column.getName(), col.getAlias()))
      {
        match = col;
        break;
      }
    }
    return match;
  }
}

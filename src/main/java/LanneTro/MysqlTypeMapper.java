package LanneTro;

/**
 * Writes MySQL column definitions, with names in back quotes.
 */
class MysqlTypeMapper extends ParentContext {
  private static final DbConnection quoter = new DbConnection("`%s`", "?", true, true, true, false, false);

  @Override
  public String formatColumn(ColumnSpec column) throws Exception {
    return DialectUtilities.buildColumnDefinition(column, quoter);
  }
}

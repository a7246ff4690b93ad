package LanneTro;

/**
 * Writes Oracle column definitions, with names in double quotes.
 */
class OracleSyntax extends ParentContext {
  private static final DbConnection quoter = new DbConnection("\"%s\"", "?", false, true, false, true, false);

  @Override
  public String formatColumn(ColumnSpec column) throws Exception {
    return DialectUtilities.buildColumnDefinition(column, quoter);
  }
}

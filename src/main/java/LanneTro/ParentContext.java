package LanneTro;

/**
 * Base of the SQL dialects' customizations, handed to the statements as their parent while they
 * are parsed and written back; every hook returns null unless a subclass overrides it, and the
 * caller then uses its own form. Where dialects override a hook under different names, the
 * first name hands on to the next, so each dialect is reached through the first.
 */
public abstract class ParentContext {

  /**
   * The original name of a column, table alias or variable, or null to keep the token's text.
   */
  public String lookupName(SqlToken name) throws Exception {
    return null;
  }

  /**
   * The original name of a token: the context's name for it, else its text.
   */
  protected String readName(SqlToken name) throws Exception {
    return DialectUtilities.resolveName(name, this);
  }

  /**
   * Parse a statement; null lets the built-in parser read it.
   */
  public AbstractStatement createCommand(KeyedHasher parser) throws Exception {
    return null;
  }

  /**
   * Parse the action of an ALTER TABLE statement; null lets the built-in parser read it.
   */
  public BaseOperation parseAlterAction(Request parser) throws Exception {
    return null;
  }

  /**
   * Format a FROM item (its alias).
   */
  public String formatFromItem(SqlIdentifier fromItem) throws Exception {
    return null;
  }

  /**
   * Format an identifier token.
   */
  public String formatToken(SqlToken token) throws Exception {
    return null;
  }

  /**
   * Format one action of an ALTER TABLE statement.
   */
  public String formatAction(BaseOperation action) throws Exception {
    return toSql(action);
  }

  public String toSql(BaseOperation action) throws Exception {
    return null;
  }

  /**
   * Parse one action of an ALTER TABLE statement.
   */
  public BaseOperation parseAction(KeyedHasher parser) throws Exception {
    return parseAlterAction(parser);
  }

  public BaseOperation parseAlterAction(KeyedHasher parser) throws Exception {
    return parseColumnAction(parser);
  }

  public BaseOperation parseColumnAction(KeyedHasher parser) throws Exception {
    return null;
  }

  /**
   * Format a column definition.
   */
  public String formatColumn(ColumnSpec column) throws Exception {
    return null;
  }

  /**
   * Parse a column definition.
   */
  public ColumnSpec parseColumnDefinition(KeyedHasher parser) throws Exception {
    return parseColumn(parser);
  }

  public ColumnSpec parseColumn(KeyedHasher parser) throws Exception {
    return null;
  }

  public ColumnSpec parseColumn(Request parser) throws Exception {
    return null;
  }

  /**
   * Format the PRIMARY KEY clause of the columns.
   */
  public String formatPrimaryKey(ExpressionList<ColumnSpec> columns) throws Exception {
    return null;
  }

  /**
   * The custom compare operator that the next token of the request is, if any.
   */
  public String findCustomCompareOp(Request request) throws Exception {
    return null;
  }
}

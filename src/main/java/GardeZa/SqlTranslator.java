package GardeZa;

/**
 * Base for SQL format customization; every hook returns null unless a subclass overrides it.
 */
public abstract class SqlTranslator {
  /**
   * Creates the context for this translator.
   */
  public IdentifierQuoting createContext() {
    return null;
  }

  public IdentifierQuoting getDatabaseType() { return createContext(); }

  /**
   * Visit a statement token and return the new statement.
   */
  public AbstractFieldNode visitStatement(StatefulParser statement) throws Exception {
    return null;
  }

  /**
   * Format a statement.
   */
  public String formatStatement(AbstractFieldNode statement) throws Exception {
    return null;
  }

  /**
   * Visit a value expression token and return the new value.
   */
  public AbstractItem visitValue(StatefulParser value) throws Exception {
    return null;
  }

  /**
   * Format the value.
   */
  public String formatValue(AbstractItem value) throws Exception {
    return null;
  }

  /**
   * Format an identifier token.
   */
  public String formatIdentifier(StatefulParser token) throws Exception {
    return null;
  }

  /**
   * Format a table name.
   */
  public String formatName(TableRef tableName) throws Exception {
    return null;
  }

  /**
   * Format a specific value type.
   */
  public String formatType(Token type) throws Exception {
    return null;
  }

  /**
   * Format a general binary expression.
   */
  public String formatBinary(AbstractItem value, AbstractItem token) throws Exception {
    return null;
  }

  /**
   * Visit a source token.
   */
  public AbstractHandler visitSource(StatefulParser source) throws Exception {
    return null;
  }

  /**
   * Format a source expression.
   */
  public String formatSource(AbstractHandler source) throws Exception {
    return null;
  }

  /**
   * Visit a column definition.
   */
  public QueryNode visitColumnDef(StatefulParser colDef) throws Exception {
    return null;
  }

  /**
   * Format a column definition.
   */
  public String formatColumnDef(QueryNode colDef) throws Exception {
    return null;
  }

  public String formatColumnDefs(CloneableList<QueryNode> colDefs) throws Exception {
    return null;
  }

  public String formatQualifiedName(String name, String openQuote, String closeQuote) throws Exception {
    return null;
  }

  public AbstractItem visitOperand(StatefulParser operand) throws Exception {
    return null;
  }

  public String formatOperand(AbstractItem item) throws Exception {
    return null;
  }

  /**
   * Builds a row source from a parsed command.
   *
   * @param command the parsed command
   * @param context the translator used while building
   */
  public static AbstractRowSource createCommand(StatefulParser command, SqlTranslator context) throws Exception {
    // The translator passes through so parsing can call its hooks.
    return SourceUtil.parseCommand(command, context);
  }

  /**
   * Parses a value expression in the context of the given statement.
   */
  public static AbstractItem buildValue(StatefulParser expression, AbstractFieldNode statement) throws Exception {
    return SourceUtil.parseValue(expression, statement);
  }

}

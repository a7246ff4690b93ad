/*
 * Builds an ALTER TABLE statement node, either from a token stream or from a flag and an operation
 * given directly. The parsing constructor reads TABLE, an IF EXISTS result and a qualified table
 * name. It then asks the command factory for the alter action, and falls back to
 * parseAlterOperation when there is no factory or the factory returns null. clone and copyFrom
 * carry the flag and the operation into a new instance.
 */
package LanneTro;

import java.util.Iterator;

public class AlterTableSpec extends AbstractStatement {

  /**
   * Holds the parseIfExists result read right after TABLE; false when the instance is not built by
   * parsing.
   */
  private boolean temporary = false;

  private BaseOperation tableDef;

  /**
   * Creates an instance of AlterTableSpec with the given command factory.
   */

  public AlterTableSpec(CommandFactoryBase c) {

    super(c);
  }

  /**
   * Creates an instance of AlterTableSpec.
   * @param temporary Flag stored with the statement.
   * @param tableDef The alter operation.
   */

  public AlterTableSpec(boolean temporary, BaseOperation tableDef) {

    super(null);
    this.temporary = temporary;
    this.tableDef = tableDef;
  }

  public AlterTableSpec(Request query,
                           CommandFactoryBase factory) throws Exception {

    super(factory);

    query.update("TABLE");
    temporary = ExpressionParser.parseIfExists(query);

    // parseQualifiedName yields three parts; the third is the table name, passed as both the third
    // and fourth SqlIdentifier arguments.
    String[] names = ExpressionParser.parseQualifiedName(query, context);
    tableName = names[2];
    table = new SqlIdentifier(names[0], names[1], tableName, tableName);
    
    // A factory may supply its own alter action; without one, or when it returns null, the
    // built-in parser below reads the action.
    if (factory != null) {
      tableDef = factory.parseAlterAction(query);
    }
    if (null == tableDef)
      tableDef = parseAlterOperation(query);
  }

  @Override
  public void accept(ElementVisitor vis) throws Exception {
  }

  /**
   * Returns the flag read after the TABLE keyword.
   * @return The flag read after the TABLE keyword.
   */

  public boolean isTemporary() {

    return (temporary);
  }

  /**
   * Returns the alter operation.
   * @return The alter operation.
   */

  public BaseOperation getTableDef() {

    return (tableDef);
  }

  /**
   * Sets the alter operation.
   * @param tableDef The alter operation.
   */

  public void setTableDef(BaseOperation tableDef) {

    this.tableDef = tableDef;
  }

  /**
   * Returns a clone of this expression.
   * @return A clone of this expression.
   */

  public Object clone() {

    AlterTableSpec expr = new AlterTableSpec(null);
    expr.copyFrom(this);
    return (expr);
  }

  /**
   * Copies the contents of another expression into this expression.
   * @param expr Expression from which contents are to be copied.
   */

  @Override
  protected void copyFrom(AbstractStatement expr) {

    super.copyFrom(expr);
    AlterTableSpec source = (AlterTableSpec)expr;

    temporary = source.temporary;
    // The operation reference is assigned, so the clone and its source share one BaseOperation
    // object.
    tableDef = source.tableDef;
  }

  /**
   * Chooses a branch by the next token: ADD [COLUMN] [IF NOT EXISTS] definitions, DROP COLUMN [IF
   * EXISTS] columns, ALTER COLUMN definition, or RENAME [COLUMN old] TO new. Any other token
   * raises the parse error at the end. Each branch inspects a token with getFirstResult and moves
   * past it with getSecondResult.
   */
  private BaseOperation parseAlterOperation(Request query)
    throws Exception {

    boolean useBrackets = false;
    boolean separate = false;
    int finish = 0;
    ExpressionList alterList = new ExpressionList();

    SqlToken word = query.getFirstResult();
    if (word.equals("ADD")) {
      query.getSecondResult();
      word = query.getFirstResult();
      if (word.equals("COLUMN")) {
        query.getSecondResult();
        word = query.getFirstResult();
        // COLUMN after ADD only sets the separate flag; the definitions that follow are read the
        // same way.
        separate = true;
      }
      // With IF NOT EXISTS exactly one column definition is read, never a parenthesised list.
      if (word.equals("IF")) {
        query.getSecondResult();
        query.update("NOT");
        query.update("EXISTS");
        finish = 1;
        alterList.add(ExpressionParser.parseColumnDefinition(query, context));
      }
      else if (word.equals(SqlToken.OPEN_PAREN)) {
        ExpressionParser.parseColumnDefinitions(query, alterList, context);
      }
      else {
        alterList.add(ExpressionParser.parseColumnDefinition(query, context));
      }
      return (new StatementHelper(alterList, separate, (finish != 0)));
    }
    else if (word.equals("DROP")) {
      query.getSecondResult();
      query.update("COLUMN");

      // This IF EXISTS result is what DropColumnOperation receives as its second argument.
      useBrackets = ExpressionParser.parseIfExists(query);

      ExpressionList columns = null;
      if (query.getFirstResult().equals(SqlToken.OPEN_PAREN)) {
        query.getSecondResult();
        columns = ExpressionParser.parseColumnList(query, this);
        query.update(SqlToken.CLOSE_PAREN.text);
      }
      else {
        columns = ExpressionParser.parseColumnList(query, this);
      }

      // Only names are kept: for DROP COLUMN a, b the list ends up holding two ColumnSpec entries,
      // each carrying just one name.
      for (Iterator i = columns.iterator(); i.hasNext(); ) {
        QualifiedObject expression = (QualifiedObject)i.next();
        ColumnSpec column = new ColumnSpec();
        column.name = expression.getName();
        alterList.add(column);
      }
      return (new DropColumnOperation(alterList, useBrackets));
    }
    else if (word.equals("ALTER")) {
      query.getSecondResult();
      query.update("COLUMN");
      alterList.add(ExpressionParser.parseColumnDefinition(query, context));
      return (new AlterColumnAction(alterList));
    }
    else if (word.equals("RENAME")) {
      query.getSecondResult();
      // RENAME COLUMN old TO new builds a column rename; RENAME TO new, without COLUMN, builds a
      // table rename.
      if (query.getFirstResult().equals("COLUMN")) {
        query.update("COLUMN");
        String oldName = query.getSecondResult().text;
        query.update("TO");
        String newName = query.getSecondResult().text;
        return (new RenameColumnOperation(new ColumnRef2(oldName),
            new ColumnRef2(newName)));
      }
      else {
        query.update("TO");
        String newName = query.getSecondResult().text;
        return (new RenameTableOperation(new SqlIdentifier(newName)));
      }
    }
    else {
      throw query.computeError(ErrorFactory.format("Unrecognized keyword: {0}",
          new Object[] {word.text}));
    }
  }
}

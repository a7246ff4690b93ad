/*
 * Holds a parsed CREATE TABLE statement. The parsing constructor reads the table name, an optional
 * IF NOT EXISTS and the column definitions from a KeyedHasher token source into this object's
 * fields.
 */
package LanneTro;

/**
 * A parsed CREATE TABLE statement.
 */
public class CreateTableStatement2
    extends AbstractStatement {

  private ExpressionList<ColumnSpec>  columns = new ExpressionList<ColumnSpec>();
  private boolean ifNotExists = false;

  public boolean hasIfNotExists() {
    return ifNotExists;
  }

  public ExpressionList<ColumnSpec> getColumnDefinitions() {
    return columns;
  }

  public CreateTableStatement2(ParentContext f) {
    super(f);
  }

  @Override
  public void accept(ElementVisitor el) throws Exception {
  }

  public void setColumnDefinitions(ExpressionList<ColumnSpec> columns) {
    this.columns = columns;
  }

  @Override
  public Object clone() {
    // The copy is built with a null context and then filled by copyFrom, which gives it its own
    // cloned column list.
    CreateTableStatement2 cloned = new CreateTableStatement2(null);
    cloned.copyFrom(this);
    return cloned;
  }

  @Override
  protected void copyFrom(AbstractStatement c) {
    super.copyFrom(c);
    CreateTableStatement2 obj = (CreateTableStatement2)c;
    columns = (ExpressionList)
        (obj.columns == null ? null :
        obj.columns.clone());
    ifNotExists = obj.ifNotExists;
  }

  public CreateTableStatement2(KeyedHasher lt, ParentContext f) throws Exception {
    super(f);

    // Consumes the current token, then requires TABLE before the name is parsed.
    lt.getSecondResult();
    lt.update("TABLE");

    parseTableName(lt);
    MetadataBinder.parseColumns(lt, columns, context);
  }

  private void parseTableName(KeyedHasher lt) throws Exception {
    SqlToken t = lt.getFirstResult();
    // IF must be followed by NOT and EXISTS, and the token after them is taken as the table name.
    if (t.equals("IF")) {
      lt.getSecondResult();
      lt.updateText("NOT");
      lt.updateText("EXISTS");
      ifNotExists = true;
      t = lt.getFirstResult();
    }

    if (t.isEmpty()) {
      throw lt.computeError(Messages3.translate("Expected table name but statement ended prematurely."));
    }

    String[] parts = MetadataBinder.splitQualifiedName(lt, getContext());
    // The third part becomes the table name, and the first two parts fill the identifier's other
    // qualifiers.
    tableName = parts[2];

    table = new SqlIdentifier(parts[0], parts[1], tableName, tableName);
  }

}

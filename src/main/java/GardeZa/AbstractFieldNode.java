package GardeZa;

/**
 * Base for the statement nodes built by the SQL parser: a Statement2 that keeps the SQL text it
 * was parsed from and the column resolver that fills in the metadata of its columns.
 */
public abstract class AbstractFieldNode extends Statement2
{
  protected String sqlText;
  private ExpressionVisitor columnResolver;

  protected AbstractFieldNode(SqlTranslator owner)
  {
    super(owner);
  }

  public String getAlias()
  {
    return alias;
  }

  public String getTableName() { return getDisplayName(); }

  public TableRef getTableRef() { return getFieldSpec(); }

  public TableRef resolveTable(String name) { return findFieldSpec(name); }

  public String resolveAlias(String name) { return resolveName(name); }

  public NamedEntity findColumn(String specName, String name) { return findField(specName, name); }

  /**
   * The tables of the FROM list, or null when the statement has only its main table.
   */
  public CloneableList<TableRef> getTableRefs() { return getFieldSpecs(); }

  /**
   * The parameters of the statement, in the order they appear.
   */
  public CloneableList<CellReference> getParameters() { return getTypes(); }

  /**
   * Sets the column resolver and hands the statement to it at once, as the result sets built
   * next read the metadata it binds to the columns.
   */
  public void setColumnResolver(ExpressionVisitor resolver) throws Exception
  {
    this.columnResolver = resolver;
    resolveTables();
  }

  public void setResolver(ExpressionVisitor resolver) throws Exception { setColumnResolver(resolver); }

  public void setSchema(ExpressionVisitor resolver) throws Exception { setColumnResolver(resolver); }

  /**
   * The column resolver, which maps the statement's column names to their metadata.
   */
  public ExpressionVisitor getNameMapping() { return this.columnResolver; }

  /**
   * Hands the statement to its column resolver, so that its tables and columns get their
   * metadata; without a resolver nothing is resolved.
   */
  public void resolveTables() throws Exception
  {
    if (this.columnResolver != null)
    {
      visit(this.columnResolver);
    }
  }

  /**
   * Whether the statement writes rows: an UPDATE, INSERT or DELETE.
   */
  public boolean isUpdatable()
  {
    return this instanceof UpdateQuery || this instanceof InsertQuery || this instanceof DeleteStatement;
  }

  protected void copyFrom(AbstractFieldNode other)
  {
    super.copyFrom(other);
    this.sqlText = other.sqlText;
    this.columnResolver = other.columnResolver;
  }
}

package GardeZa;

/**
 * Base for the statements that yield rows (a select and the set operations over selects): an
 * ObjectStatement that remembers its main table's name.
 */
public abstract class AbstractRowSource extends ObjectStatement
{
  protected String fieldSpecName;
  protected int mode;
  /**
   * Set when the select is to be answered from the rows its connection's last result left
   * (ModifiedSelectStatement); cleared when it is rewritten to run against the source.
   */
  private boolean modified;

  protected AbstractRowSource(SqlTranslator owner)
  {
    super(owner);
  }

  public CloneableList<CellReference> getTypeList() { return getTypes(); }

  public BaseExpression getWhereClause() { return getFilter(); }

  public CloneableList<JoinRef> getJoins() { return getJoinClauses(); }

  public CloneableList<NamedEntity> getAliases() { return getFieldList(); }

  public String getPrimaryName() { return getTableName(); }

  public TableRef getTableReference() { return getFieldSpec(); }

  public boolean hasModifier() { return modified; }

  public void setModified(boolean value) { modified = value; }

  /**
   * True when the select list holds a *, alone or qualified with a table: its columns are then
   * worked out from the columns the tables actually return.
   */
  public boolean needsRewrite()
  {
    for (NamedEntity column : getFieldList())
    {
      if (column instanceof StarColumn)
        return true;
    }
    return false;
  }

  @Override
  protected void copyFrom(AbstractFieldNode other)
  {
    super.copyFrom(other);
    AbstractRowSource source = (AbstractRowSource) other;
    this.fieldSpecName = source.fieldSpecName;
    this.mode = source.mode;
    this.modified = source.modified;
  }
}

package GardeZa;

/**
 * A column of a clause whose value is a literal (or another item evaluated once, such as a
 * sub-query). Until it is bound to a table its table is the constant marker TAG_PREFIX, which
 * counts as no table alias.
 */
public class ConstantExpr extends AbstractColumn {

  public ConstantExpr(AbstractItem value, JoinKey parent, String alias) {
    this(value, parent, alias, alias);
  }

  public ConstantExpr(AbstractItem value, JoinKey parent, String name, String alias) {
    super(value, value, name, new TableRef((String) null, TAG_PREFIX), alias, null, parent);
  }

  /**
   * Copy constructor; the table and the indexes are carried over.
   */
  protected ConstantExpr(ConstantExpr other) {
    this(other.getFooter(), other.getParent(), other.getTitle(), other.getLabel());
    setKind(other.getKind());
    setSecondIndex(other.getSecondIndex());
    setDisplayIndex(other.getDisplayIndex());
  }

  /**
   * Gives the constant the table of the query it is evaluated in.
   */
  public void bindTable(TableRef table) {
    setKind(table);
  }

  /**
   * A constant stands for no table column, so a star column's columns add nothing to it.
   */
  @Override
  public void append(TreeNode other) throws Exception {
  }

  @Override
  protected AbstractColumn copyInstance() throws Exception {
    return new ConstantExpr(this);
  }

  /**
   * Writes the literal as the default dialect renders it.
   */
  @Override
  public StringBuilder appendTo(StringBuilder buffer) throws Exception {
    return buffer.append(DialectFactory.getDefault().formatOperand(getBody()));
  }
}

package LanneTro;

/**
 * A column of a clause whose value is a literal (or another item evaluated once, such as a
 * sub-query). Until it is bound to a table its table is the constant marker constMarker, which
 * counts as no table alias.
 */
public class BaseOperator extends AbstractValueNode {

  public BaseOperator(AbstractValue value, TreeNode3 parent, String alias) {
    this(value, parent, alias, alias);
  }

  public BaseOperator(AbstractValue value, TreeNode3 parent, String name, String alias) {
    super(value, value, name, new SqlIdentifier((String) null, constMarker), alias, null, parent);
  }

  /**
   * Copy constructor; the table and the indexes are carried over.
   */
  protected BaseOperator(BaseOperator other) {
    this(other.getSettings(), other.getTree(), other.getName2(), other.getText());
    setRequest(other.getRequest());
    setDepth(other.getDepth());
    setIndex(other.getIndex());
  }

  /**
   * Gives the constant the table of the query it is evaluated in.
   */
  public void bindTable(SqlIdentifier table) {
    setRequest(table);
  }

  /**
   * A constant stands for no table column, so a star column's columns add nothing to it.
   */
  @Override
  public void copyFrom(ConnectionHandle2 other) throws Exception {
  }

  @Override
  protected AbstractValueNode duplicate2() throws Exception {
    return new BaseOperator(this);
  }

  /**
   * Writes the literal as the default dialect renders it.
   */
  @Override
  public StringBuilder appendTo(StringBuilder buffer) throws Exception {
    return buffer.append(SqlBuilder.getDefault().formatExpression(getSettings()));
  }
}

package LanneTro;

import java.util.ArrayList;
import java.util.List;

/**
 * Forwards every step of the plan to its one argument and lets subclasses change the values it
 * resolves to: filterRow the value of the current row, mapRow the value of the whole group.
 */
public abstract class FunctionOperator extends BaseFunction {
  private StatusSource source;
  private List<StatusSource> cachedChildren;

  protected FunctionOperator(String name, TreeNode3 parent) {
    super(name, parent);
  }

  public void setFunctionCall(FunctionCall2 function) { setExpression(function); }

  @Override
  public void replaceChild(StatusSource child, StatusSource replacement) throws Exception {
    this.source = replacement;
    cachedChildren = null;
  }

  @Override
  public List<StatusSource> getChildren() {
    // The one-element child list is built once per argument; it stays null until a non-null
    // argument is set.
    if (cachedChildren != null) {
      return cachedChildren;
    }

    if (source != null) {
      cachedChildren = new ArrayList<StatusSource>();
      cachedChildren.add(source);
    }
    return cachedChildren;
  }

  public List<StatusSource> getArguments() { return getChildren(); }

  /**
   * The node this one feeds, such as the aggregate over a DISTINCT; null at the top of the tree.
   */
  public TreeNode3 getSource() {
    return duplicate();
  }

  @Override
  public boolean isConstant() {
    return source.isConstant();
  }

  @Override
  public String getText() {
    return source.getText();
  }

  @Override
  public void accept(DataSourceSession session) throws Exception {
    source.accept(session);
  }

  @Override
  public Value resolve(Context2 row) throws Exception {
    return filterRow(source.resolve(row));
  }

  @Override
  public Value resolveAlt(Context2 row) throws Exception {
    return mapRow(source.resolveAlt(row));
  }

  /**
   * The column of the node is the one its subclass gives.
   */
  @Override
  protected ColumnInfo2 getFieldInfo() {
    return getOutputColumn();
  }

  protected abstract ColumnInfo2 getOutputColumn();

  protected abstract Value filterRow(Value value);

  protected abstract Value mapRow(Value value);
}

package LanneTro;

import java.util.ArrayList;
import java.util.List;

/**
 * A function call expression whose arguments are child expressions; CAST uses
 * its own delegate.
 */
public class FunctionExpression extends BaseFunction {
  /** The children. */
  private List<StatusSource> children;

  /** The func. */
  private FunctionDelegate delegate;

  /** The value. */
  private Value value;
  private ColumnInfo2 column;
  
  /**
   * Instantiates a new function expression.
   * 
   * @param call the call
   * @param name the name
   * @param rowDesc the row desc
   * @param referenceToRow the reference to row
   */
  FunctionExpression(FunctionCall2 call, String name, TreeNode3 rowDesc,
      Database referenceToRow) {
    super(name, rowDesc);
    // The name is compared ignoring case, so "cast" also selects the cast delegate.
    if (name.equalsIgnoreCase("CAST")) {
      delegate = new CastFunctionDelegate(referenceToRow);
    } else {
      delegate = new FunctionDelegate(referenceToRow);
    }

    setCall(call);
  }

  /**
   * Compute value.
   * 
   * @return the column info2
   * @throws Exception the exception
   */
  protected ColumnInfo2 computeValue() throws Exception {
    // The column shape comes from the delegate's count over the children, and the size is derived
    // from that count.
    int dimensions = delegate.getCount(getChildren());

    return new ColumnInfo2(getName(), getDataType(), dimensions, ColumnSizer.sizeOf(dimensions));
  }

  /**
   * Current value.
   * 
   * @return the column info2
   */
  @Override
  protected ColumnInfo2 currentValue() {
    // Before accept has run, a plain column from name and type is returned instead of the computed
    // one.
    return column!=null?column:new ColumnInfo2(getName(), getDataType());
  }

  /**
   * Replace child.
   * 
   * @param oldChild the old child
   * @param newChild the new child
   */
  @Override
  public void replaceChild(StatusSource oldChild, StatusSource newChild) {
    List l = getChildren();
    // A null oldChild appends newChild; otherwise only the first child that is the same object is
    // replaced, and no match changes nothing.
    if (oldChild == null) {
      l.add(newChild);
    }
    else {
      for (int i = 0; i < l.size(); i++)
        if (l.get(i) == oldChild) {
          l.set(i, newChild);
          break;
        }
    }
  }

  /**
   * Gets the children.
   * 
   * @return the children
   */
  @Override
  public List<StatusSource> getChildren() {
    if (children == null) children = new ArrayList<StatusSource>();
    return children;
  }

  /**
   * Checks if is root.
   * 
   * @return true, if is root
   */
  @Override
  public boolean isRoot() {
    // True only when every child is a root; no children also gives true.
    for (final StatusSource cc : getChildren())
      if (!cc.isRoot()) return false;
      return true;
  }

  /**
   * Accept.
   * 
   * @param context the context
   * @throws Exception the exception
   */
  @Override
  public void accept(DataSourceSession context) throws Exception {
    // Children are visited before this node's column is computed, so the computation can see their
    // state.
    for (final StatusSource ds : getChildren())
      ds.accept(context);
    column = computeValue();

  }

  /**
   * Resolve.
   * 
   * @param context the context
   * @return the value
   * @throws Exception the exception
   */
  @Override
  @SuppressWarnings("unchecked")
  public Value resolve(Context2 context) throws Exception {
    @SuppressWarnings("rawtypes")
    final List v = new ArrayList();

    for (final StatusSource cc : getChildren()) {
      final Object res = cc.resolve(context).getObject();
      // Date values are wrapped as Context3 before the delegate call, so functions always receive
      // that type.
      if (res != null && res instanceof java.util.Date) {
        v.add(new Context3((java.util.Date) res));
      }
      else
        v.add(res);
    }
    // Type code -99 is used when accept has not yet computed the column.
    value = new CodedValue(delegate.invoke(v.toArray()),
        column==null?-99:column.getTypeCode());
    return value;
  }

  /**
   * Resolve alt.
   * 
   * @param context the context
   * @return the value
   * @throws Exception the exception
   */
  @Override
  @SuppressWarnings("unchecked")
  public Value resolveAlt(Context2 context) throws Exception {
    @SuppressWarnings("rawtypes")
    final List v = new ArrayList();

    for (final StatusSource cc : getChildren()) {
      Value cv = cc.resolveAlt(context);
      // A child that returns no value adds a null argument, so argument positions still match the
      // children.
      if (cv!=null) {
        final Object res = cv.getObject();
        if (res != null && res instanceof java.util.Date) {
          v.add(new Context3((java.util.Date) res));
        }
        else
          v.add(res);
      }else
        v.add(null);
    }
    value = new CodedValue(delegate.invoke(v.toArray()),
        column==null?-99:column.getTypeCode());
    return value;
  }
  
}

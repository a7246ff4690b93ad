package LanneTro;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstraction of a named tree node.
 */
public abstract class BaseTreeNode extends CodedValue implements StatusSource {

  private TreeNode3 parent;
  private String name;
  private int index = -1;
  private int depth = -1;
  private ArrayList<Object> items = new ArrayList<Object>();

  /**
   * Ctor.
   */
  protected BaseTreeNode(String name, TreeNode3 parent) {
    super(null);
    this.parent = parent;
    this.name = name;
  }

  /**
   * Create the column info of the named node: by default a column named after the node, labelled
   * with its text.
   */
  protected ColumnInfo2 getFieldInfo() {
    return new ColumnInfo2(getName(), getText());
  }

  /**
   * The column info of the node as it stands now.
   */
  protected ColumnInfo2 currentValue() {
    return getFieldInfo();
  }

  /**
   * Tests if the named nodes have the same children.
   */
  public static boolean sameChildren(TreeNode3 first, TreeNode3 second) throws Exception {
    List<StatusSource> thisa = first.getChildren();
    List<StatusSource> thisb = second.getChildren();
    if ((thisa == null) ^ thisb == null) {
      return false;
    }
    if (thisa == null && thisb == null) {
      return true;
    }
    if (thisa.size() != thisb.size()) {
      return false;
    }
    for (int i = 0; i < thisa.size(); i++) {
      if (!thisa.get(i).isAncestorOf(thisb.get(i))) {
        return false;
      }
    }

    return true;
  }

  @Override
  public ColumnInfo2 getChild(int index) {
    // built anew each time: a subclass may describe itself differently once accepted
    return new ColumnInfo2(index, currentValue());
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public TreeNode3 duplicate() {
    return parent;
  }

  /**
   * Marks the expression as one this node stands for.
   */
  public void setExpression(AbstractValue expression) {
    this.items.add(expression);
  }

  /**
   * Drops an item given to the node with setExpression.
   */
  public void detach(Object item) {
    this.items.remove(item);
  }

  public void setFunction(FunctionCall2 function) { setExpression(function); }

  public void setCall(FunctionCall2 function) { setExpression(function); }

  @Override
  public boolean isAncestorOf(TreeNode3 node) throws Exception {
    if (!StringUtil2.equalsIgnoreCase(getName(), node.getName())) {
      return false;
    }
    return sameChildren(this, node);
  }

  @Override
  public String getText() {
    return getName();
  }

  /**
   * The label of the node's column.
   */
  protected String getDataType() {
    return getText();
  }

  @Override
  public int getIndex() {
    return index;
  }

  @Override
  public void setIndex(int index) {
    this.index = index;
  }

  @Override
  public int getDepth() {
    return depth;
  }

  @Override
  public void setDepth(int depth) {
    this.depth = depth;
  }

  /**
   * A named node's value depends on the row; subclasses whose value comes from their children
   * alone say otherwise.
   */
  @Override
  public boolean isRoot() {
    return false;
  }

  /**
   * Deterministic when every child is.
   */
  @Override
  public boolean isDeterministic() {
    List<StatusSource> children = getChildren();
    if (children != null) {
      for (StatusSource child : children) {
        if (!child.isDeterministic()) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * A root whose value is the same on every run is a constant.
   */
  @Override
  public boolean isConstant() {
    return isRoot() && isDeterministic();
  }

  /**
   * Only conditions are predicates.
   */
  public boolean isPredicate() {
    return false;
  }

  @Override
  public boolean isNullable() {
    return duplicate() instanceof StatusSource && ((StatusSource) duplicate()).isNullable();
  }

  @Override
  public boolean hasColumnName() {
    return duplicate() instanceof StatusSource && ((StatusSource) duplicate()).hasColumnName();
  }

  /**
   * The column name the node is read under, taken from its parent; null when there is none.
   */
  public String getColumnName() {
    return duplicate() instanceof BaseTreeNode ? ((BaseTreeNode) duplicate()).getColumnName() : null;
  }

  @Override
  public boolean isLocked() {
    return duplicate() != null && duplicate().isLocked();
  }

  @Override
  public boolean isExpanded() {
    return duplicate() != null && duplicate().isExpanded();
  }

  @Override
  public boolean isEnabled() {
    return duplicate() != null && duplicate().isEnabled();
  }

  @Override
  public boolean isOpen() {
    return duplicate() != null && duplicate().isOpen();
  }

  @Override
  public boolean isVisible() {
    return duplicate() != null && duplicate().isVisible();
  }

  @Override
  public boolean isSelected() {
    return duplicate() != null && duplicate().isSelected();
  }
}

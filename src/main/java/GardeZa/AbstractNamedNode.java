/*
 * Abstract base for named nodes in a parent-linked expression tree. Subclasses supply the
 * children, SQL text, evaluation and a column type, which `createEntry` builds once and then
 * reuses. Each node also keeps a list of attached objects: `assign` adds to it and `typeOf` looks
 * them up by identity. Two nodes match when their names are equal and their arguments match
 * position by position. Questions about which clause a node sits in are passed up the parent
 * chain, so only an ancestor that overrides them can answer true.
 */
package GardeZa;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstraction of a named tree node.
 */
public abstract class AbstractNamedNode extends ObjectValue implements JoinKey {

  private JoinKey parent;
  private String name;
  private Column cachedType;
  /**
   * Objects attached through `assign`; duplicates are kept and lookups in `typeOf` use identity,
   * not `equals`.
   */
  private ArrayList<Object> items = new ArrayList<Object>();

  /**
   * Ctor.
   */
  protected AbstractNamedNode(String name, JoinKey parent) {
    super(null);
    this.parent = parent;
    this.name = name;
  }

  /**
   * Create a column type for the named node.
   */
  protected abstract Column buildType();

  /**
   * Tests if the named nodes have the same children.
   */
  public static boolean sameChildren(JoinKey first, JoinKey second) throws Exception {
    List thisa = first.getArguments();
    List thisb = second.getArguments();
    // Returns false when exactly one of the two argument lists is null.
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
      // Arguments are compared in order, so the same children in a different order do not match.
      if (!((StepCursor) thisa.get(i)).isSameAs(((StepCursor) thisb.get(i)))) {
        return false;
      }
    }

    return true;
  }

  @Override
  public ColumnInfo createEntry(int ordinal) {
    // the type is built once and reused
    if (cachedType == null) {
      // `buildType` runs only on the first call; later entries share this same `Column` instance
      // and differ only in ordinal.
      cachedType = buildType();
    }

    return new ColumnInfo(ordinal, cachedType);
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public JoinKey getParent() {
    return parent;
  }

  @Override
  public void assign(Object object) {
    this.items.add(object);
  }

  public void removeItem(Object object) {
    // Removes only the first element that is `equals` to the object, while `typeOf` matches by
    // identity.
    this.items.remove(object);
  }

  @Override
  public boolean typeOf(Object object) {
    if (object == null) {
      return false;
    }

    for (Object o : this.items) {
      if (object == o) {
        return true;
      }
    }

    return false;
  }

  @Override
  public boolean containsAnyItem(List<Object> objects) {
    if (objects == null) {
      return false;
    }

    for (Object o : objects) {
      // Returns true on the first attached object found; a null or empty list gives false.
      if (typeOf(o)) {
        return true;
      }
    }

    return false;
  }

  @Override
  public boolean isSameAs(JoinKey entry) throws Exception {
    // Names are compared first, so children are only walked when the names already agree.
    if (!StringUtil.areEqual(getName(), entry.getName())) {
      return false;
    }
    return sameChildren(this, entry);
  }

  @Override
  public abstract void replaceArgument(StepCursor target, StepCursor replacement) throws Exception;

  @Override
  public abstract List<StepCursor> getArguments();

  /**
   * A node stands for an aggregate when its parent does; aggregate nodes say so themselves.
   */
  @Override
  public boolean isAggregate() {
    return getParent() != null && getParent().isAggregate();
  }

  @Override
  public abstract String toSql();

  @Override
  public abstract void prepare(DataSource3 ctx) throws Exception;

  @Override
  public abstract ValueResult evaluate(NodeList2 values) throws Exception;

  @Override
  public abstract ValueResult evaluateAll(NodeList2 values) throws Exception;

  @Override
  public abstract JoinKey[] getChildren();

  @Override
  public abstract int getDataType();

  @Override
  public void setDataType(int value) {

  }

  @Override
  public abstract int getOrdinal();

  @Override
  public void setOrdinal(int ordi) {

  }

  @Override
  public String getLabel() {
    return getName();
  }

  @Override
  public boolean isInSelect() {
    // A node with no parent, i.e. the root, answers false here and in each of the clause checks
    // below.
    return getParent() != null && getParent().isInSelect();
  }

  @Override
  public boolean isInWhere() {
    return getParent() != null && getParent().isInWhere();
  }

  @Override
  public boolean isInGroupBy() {
    return getParent() != null && getParent().isInGroupBy();
  }

  @Override
  public boolean isInHaving() {
    return getParent() != null && getParent().isInHaving();
  }

  @Override
  public boolean isInOrderBy() {
    return getParent() != null && getParent().isInOrderBy();
  }

  @Override
  public boolean isInJoin() {
    return getParent() != null && getParent().isInJoin();
  }

}

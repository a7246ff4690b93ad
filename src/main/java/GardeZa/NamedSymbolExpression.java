/*
 * Wraps a CellReference as a named entity, passing the alias as both constructor names; the super
 * type, emptiness and type all come from the wrapped reference.
 */
package GardeZa;

/**
 * Named wrapper around a cell reference expression.
 */
public final class NamedSymbolExpression extends NamedEntity implements SourceVisitor {
  private final CellReference value;

  /**
   * Without an alias, hasDistinctNames reports false.
   */
  public NamedSymbolExpression(CellReference value) {
    super(null, null);
    this.value = value;
  }

  public NamedSymbolExpression(String alias, CellReference value) {
    super(alias, alias);
    this.value = value;
  }

  @Override
  public AbstractItem getSuperType() {
    return value;
  }

  public AbstractItem getExpression() { return getSuperType(); }

  @Override
  public Object clone() {
    // The clone is built with the same alias and reference, then copyFrom(this) is applied to it.
    NamedSymbolExpression res = new NamedSymbolExpression(this.getAlternateName(), value);
    res.copyFrom(this);
    return res;
  }

  @Override
  public boolean matchesName(String s) {
    // Never matches by name, whatever string is given.
    return false;
  }

  @Override
  public boolean isEmpty() {
    // A null reference counts as not empty.
    return (value != null && value.isEmpty());
  }

  @Override
  public TypedValue getType() {
    if (value != null) {
      return value.getType();
    }
    // A null reference yields TypedValue.empty().
    return TypedValue.empty();
  }

  @Override
  public boolean hasDistinctNames() {
    if (this.getAlternateName() != null) return true;
    else return false;
  }
}

/*
 * Wraps a BinaryExpr as a result column whose name and alias both come from one alias, or are both
 * null. Most queries go straight to the wrapped expression.
 */
package LanneTro;

public final class ValueHolder extends QualifiedObject implements ResultProcessor {
  private final BinaryExpr source;
  
  public ValueHolder(BinaryExpr expr) {
    super((String)null, (String)null);
    this.source = expr;
  }
  
  public ValueHolder(String alias, BinaryExpr expr) {
    super(alias, alias);
    this.source = expr;
  }
  
  @Override
  public AbstractValue getSourceObject() { return this.source; }

  public BinaryExpr getExpression() { return this.source; }

  public BinaryExpr getSource() { return getExpression(); }

  public boolean hasQualifier() { return getQualifier() != null; }
  
  @Override
  public boolean matchesName(String fullName) { return false; }
  
  @Override
  public boolean isEmpty() { return (this.source != null && this.source.isEmpty()); }
  
  @Override
  public ColumnValue getType() { return isEmpty() ? this.source.getType() : ColumnValue.getNull(); }
  
  @Override
  public Object clone() {
    // The copy shares the same expression reference, and copyFrom brings over the rest of this
    // holder's state.
    ValueHolder valueHolder = new ValueHolder(getName(), this.source);
    valueHolder.copyFrom(this);
    return valueHolder;
  }
  
  @Override
  public boolean hasDistinctAlias() {
    // True whenever any alias is set, even one equal to the name.
    if (getAlias() != null)
      return true; 
    return false;
  }
}

/*
 * Represents the "*" column of a SELECT list, optionally qualified by a table. It never carries a
 * value, and its matches method accepts only the literal name "*".
 */
package LanneTro;

public final class WildcardName extends ColumnRef2 implements ResultProcessor
{
  public WildcardName()
  {
    super("*");
  }

  public WildcardName(SqlIdentifier identifier)
  {
    super(identifier, "*");
  }

  @Override
  public boolean matches(String name)
  {
    // Null or empty names never match; any other name matches only if it is exactly "*".
    if(!StringUtil.isNullOrEmpty(name))
      return name.equals("*");

    return false;
  }

  public SqlIdentifier getTableRef() { return getTable(); }

  @Override
  public boolean hasValue()
  {
    return false;
  }

  @Override
  public ColumnValue getValue()
  {
    return ColumnValue.getNull();
  }

  @Override
  public Object clone()
  {
    // The copy is built with the same table identifier, and then copyFrom brings over the rest of
    // this column's state.
    WildcardName copy = new WildcardName(this.identifier);
    copy.copyFrom(this);
    return copy;
  }
}

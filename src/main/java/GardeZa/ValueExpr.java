package GardeZa;

/**
 * A column of a clause that stands for a named item: a table column, or the function of an
 * ExpressionNode.
 */
public class ValueExpr extends AbstractColumn {

  public ValueExpr(NamedEntity clause, JoinKey parent, TableRef table) {
    this(clause, clause.getOuter(), clause.getPrimaryName(), table, clause.getAlias(), null, parent);

    // A column whose metadata has the property ISPSEUDOCOLUMN "true" (ignoring case) is a pseudo
    // column; without metadata the flag keeps its default.
    CipherEngine4 binding = clause.getMetadata();
    if (binding != null) {
      Column column = binding.getColumn();

      if (column != null) {
        setPseudoColumn("true".equalsIgnoreCase(column.getProperty("ISPSEUDOCOLUMN")));
      }
    }
  }

  /**
   * Copy constructor. The indexes and the pseudo-column flag are carried over separately because
   * the delegated constructor does not take them.
   */
  protected ValueExpr(TreeNode other) throws Exception {
    this(other.getFooter(), other.getBody(), other.getTitle(), other.getKind(), other.getLabel(),
        other.getDescription(), other.getParent());

    setSecondIndex(other.getSecondIndex());
    setDisplayIndex(other.getDisplayIndex());
    setPseudoColumn(other.isNullable());
  }

  protected ValueExpr(AbstractItem source, AbstractItem expression, String name, TableRef table,
      String label, String description, JoinKey parent) {
    super(source, expression, name, table, label, description, parent);
  }

  /**
   * Takes the ordinal, name and table of the table column this column is matched to.
   */
  @Override
  public void append(TreeNode other) throws Exception {
    setOrdinal(other.getIndex());

    setLabel(other.getTitle());
    setKind(other.getKind());
  }

  protected AbstractColumn createCopy() throws Exception {
    return new ValueExpr(this);
  }

  @Override
  protected AbstractColumn copyInstance() throws Exception { return createCopy(); }

  @Override
  public String toString() {
    return "<" + getTitle() + ":" + getKind() + ":" + getDescription() + ">";
  }

  /**
   * Writes the name, qualified by the table alias when there is one, as in "[t].[c]".
   */
  @Override
  public StringBuilder appendTo(StringBuilder buffer) throws Exception {
    if (getDescription() != null && getDescription().length() > 0) {
      buffer = appendIdentifier(buffer, getDescription()).append(".");
    }
    buffer = appendIdentifier(buffer, getTitle());

    return buffer;
  }

  /**
   * Appends the name in square brackets, a "]" in it doubled.
   */
  public static StringBuilder appendIdentifier(StringBuilder buffer, String name) {
    buffer.append("[");
    buffer.append(name.replace("]", "]]"));
    buffer.append("]");

    return buffer;
  }
}

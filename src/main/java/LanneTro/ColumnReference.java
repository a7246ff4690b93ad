/*
 * Models a column reference as a value node: it is built from a qualified object or copied from
 * another handle, can take over another handle's order, name and request, and renders itself as
 * bracketed SQL text. The pseudo-column flag is read from session properties on creation and
 * carried through copies.
 */
package LanneTro;

public class ColumnReference extends AbstractValueNode {
  public ColumnReference(
      QualifiedObject qualified, TreeNode3 table, SqlIdentifier tableLabel) {
    this(
        qualified,
        qualified.getParent(),
        qualified.getName(),
        tableLabel,
        qualified.getAlias(),
        null,
        table);

    // The pseudo-column flag is set only when both the info and its session exist; otherwise it
    // keeps whatever the delegated constructor left.
    SessionConfig cti = qualified.getInfo();
    if (cti != null) {
      ColumnInfo2 type = cti.getSession();

      if (type != null) {
        String isPseudo = type.getProperty("ISPSEUDOCOLUMN");

        // Case is ignored, so "TRUE" and "true" both mark a pseudo column.
        setPseudoColumn(StringUtil2.equalsIgnoreCase(isPseudo, "true"));
      }
    }
  }

  protected ColumnReference(ConnectionHandle2 other) throws Exception {
    this(
        other.getSettings(),
        other.getConnection(),
        other.getName2(),
        other.getRequest(),
        other.getTableLabel(),
        other.getTooltip(),
        other.getTree());

    // Depth, index and pseudo flag are not constructor arguments, so they are copied here to make
    // duplicate2 a full copy.
    setDepth(other.getDepth());
    setIndex(other.getIndex());
    setPseudoColumn(other.isPseudoColumn());
  }

  protected ColumnReference(
      AbstractValue name,
      AbstractValue label,
      String key,
      SqlIdentifier table,
      String tableLabel,
      String schema,
      TreeNode3 sCritTree) {
    super(name, label, key, table, tableLabel, schema, sCritTree);
  }

  @Override
  public void copyFrom(ConnectionHandle2 other) throws Exception {

    if (other.isEmpty()) {
      return;
    }

    final int tis = getFlags();

    // Equal flags on both sides mean the column was given twice, which throws. Otherwise the
    // order, name and request are taken from other.
    if (tis == other.getFlags()) {

      final String tthis = getName2();

      SelectBuilder.throwDuplicateColumn(tthis, getRequest());
    }
    setOrder(other.getFlags());

    setName(other.getName2());
    setRequest(other.getRequest());
  }

  @Override
  protected AbstractValueNode duplicate2() throws Exception {
		return new ColumnReference(this);
	}

  @Override
  public String toString() {
    return "<" + getName2() + ":" + getRequest() + ":" + getTooltip() + ">";
  }

  @Override
  public StringBuilder appendTo(StringBuilder buf) throws Exception {

    // With tooltip "t" and name "c", the output is "[t].[c]" when escaping leaves them unchanged;
    // an empty tooltip gives just "[c]".
    if (!StringUtil2.isEmpty(getTooltip())) {
      buf = appendBracketed(buf, getTooltip()).append(".");
    }
    buf = appendBracketed(buf, getName2());

    return buf;
  }

  public static StringBuilder appendBracketed(StringBuilder buffer, final String s) {

    final String bracketed = StringWrapper.escape(s, "[", "]");

    buffer.append("[");
    buffer.append(bracketed);
    buffer.append("]");

    return buffer;
  }
}

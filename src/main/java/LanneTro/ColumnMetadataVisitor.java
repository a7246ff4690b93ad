/*
 * Attaches result-column metadata to statement elements as a visitor walks them: each
 * QualifiedObject visited is paired with the next entry of the columns array, in visit order, and
 * gets a SessionConfig built from that entry's type code, size and type name. The index field is
 * the only state kept across visits. The other visit overloads neither read nor advance it, so the
 * QualifiedObjects must arrive in the same order as their descriptors.
 */
package LanneTro;

public class ColumnMetadataVisitor implements ElementVisitor {

  private RedisConnection2 context;
  private TypeDescriptor2[] columns;
  private int index;

  public ColumnMetadataVisitor(RedisConnection2 context, TypeDescriptor2[] columns) {
    this.context = context;
    this.columns = columns;
    this.index = 0;
  }

  @Override
  public void visit(SqlIdentifier source) throws FunctionException {
  }

  @Override
  public void visit(AbstractStatement e) throws FunctionException {
  }

  @Override
  public void visit(QualifiedObject e) throws FunctionException {

    String label = e.getName();
    // The descriptor's name overrides the element's name for the column label; e.g. element "a"
    // against descriptor "b" gives the column label "b".
    if (!e.getName().equals(this.columns[this.index].name)) {
      label = this.columns[this.index].name;
    }

    int sqlType = this.columns[this.index].typeCode;
    int length = this.columns[this.index].size;
    int displaySize = ColumnSizer.computeSize(sqlType, length);

    SessionConfig cc = new SessionConfig(new Column(-1, "", "", "", "", label, sqlType, length, displaySize, 0, this.columns[this.index].getSqlTypeName(),
        false, false, false, true, true, false, false, null, null, null));

    e.setInfo(cc);
    cc.enabled = false;
    cc.flag = false;
    cc.label = e.getName();
    // Only reference nodes carry a value, and one whose type is DataType2.NULL is stored as null
    // rather than as a typed null value.
    if (e instanceof ReferenceNode) {
      try {
        cc.value = e.getType();
        if (cc.value != null && cc.value.getType() == DataType2.NULL) {
          cc.value = null;
        }
      } catch (Exception ex) {
        throw new FunctionException("", ExceptionUtil.messageOf(ex));
      }
      cc.enabled = true;
    }

    if (e instanceof FunctionCall2) {
      try {
        cc.options = FunctionEvaluator.create(context, null, (FunctionCall2) e, null, null, "Disable");
      } catch (Exception ex) {
        throw new FunctionException("", ExceptionUtil.messageOf(ex));
      }
      cc.flag = true;
    }

    // Column metadata supplied with the descriptor replaces the label and options
    ProtocolHandler metadata = this.columns[this.index].metadata;
    if (metadata != null) {
      cc.label = null;
      cc.options = metadata;
      cc.flag = true;
    }

    // Advanced only after every step succeeds, so a thrown FunctionException leaves the visitor on
    // the same descriptor; visiting more QualifiedObjects than there are descriptors throws
    // ArrayIndexOutOfBoundsException at the first array read.
    this.index = this.index + 1;
  }

  @Override
  public void visit(Expression e) throws FunctionException {
  }

}

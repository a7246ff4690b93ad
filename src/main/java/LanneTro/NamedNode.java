/*
 * Statement element that holds only a name, which getSql returns as its SQL text. It is built
 * either from a name directly or from the text of a KeyedHasher's second result, which
 * MetadataBinder then binds. clone copies the base state and the name through copyFrom.
 */
package LanneTro;

public class NamedNode extends AbstractStatement {

  private String name;

  public NamedNode(String name, ParentContext parent) {
    super(parent);
    this.name = name;
  }

  public NamedNode(KeyedHasher request, ParentContext parent) throws Exception {
    super(parent);

    request.getSecondResult();

    this.name = request.getSecondResult().text;

    MetadataBinder.bind(this, request);
  }

  private NamedNode(ParentContext parent) {
    super(parent);
  }

  public String getName() {
    return name;
  }

  public String getSql() {
    return getName();
  }

  @Override
  public void accept(ElementVisitor visitor) throws Exception {

  }

  @Override
  public Object clone() {
    NamedNode copy = new NamedNode(null);
    copy.copyFrom(this);
    return copy;
  }

  @Override
  protected void copyFrom(AbstractStatement clause) {
    super.copyFrom(clause);

    // Assumes the source is a NamedNode; any other AbstractStatement fails the cast.
    NamedNode copy = (NamedNode)clause;
    this.name = copy.name;
  }

}

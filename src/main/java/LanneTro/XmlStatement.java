package LanneTro;

/**
 * A statement whose rows are read or written as XML.
 */
public class XmlStatement extends AbstractStatement {

  public XmlStatement(ParentContext context) {
    super(context);
  }

  @Override
  public Object clone() {
    XmlStatement copy = new XmlStatement(null);
    copy.copyFrom(this);
    return copy;
  }
}

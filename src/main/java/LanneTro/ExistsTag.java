package LanneTro;

/**
 * The rsb:exists (rsb:notnull) keyword: runs its body when the item or attribute exists, that is
 * rsb:if with the operator notnull.
 */
public class ExistsTag extends IfTag {
  public ExistsTag(XmlNode2 e) throws SourceError {
    super(e);
    this.operator = "notnull";
  }
}

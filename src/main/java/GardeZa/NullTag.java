package GardeZa;

/**
 * The rsb:null (rsb:notexists) keyword: runs its body when the item or attribute does not exist,
 * that is rsb:if with the operator null.
 */
public class NullTag extends IfDirective {
  public NullTag(Element e) throws LocatedException {
    super(e);
    this.operator = "null";
  }
}

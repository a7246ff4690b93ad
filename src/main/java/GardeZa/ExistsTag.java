package GardeZa;

/**
 * The rsb:exists (rsb:notnull) keyword: runs its body when the item or attribute exists, that is
 * rsb:if with the operator notnull.
 */
public class ExistsTag extends IfDirective {
  public ExistsTag(Element e) throws LocatedException {
    super(e);
    this.operator = "notnull";
  }
}

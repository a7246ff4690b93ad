package GardeZa;

/**
 * The rsb:if keyword, under the name the keyword factory uses; IfDirective does the work.
 */
public class IfTag extends IfDirective {
  public IfTag(Element e) throws LocatedException {
    super(e);
  }
}

package LanneTro;

/**
 * Wraps an <code>rsb:includec</code> XML tag: the include keyword's variant, read with the same
 * attributes (file or document, resolvelocal, language) and run as an <code>rsb:include</code>.
 */
public class IncludeDirective extends IncludeTag {

  public IncludeDirective(XmlNode2 e) throws SourceError {
    super(e);
  }
}

/*
 * Represents a break tag in two ways. At run time it flushes pending output, records the tag's
 * depth on the request and throws BreakOutsideScopeException carrying the tag. When generating
 * code it emits a throw statement, and only a CodeBuilder writer is accepted.
 */
package LanneTro;

/**
 * Wraps an <code>rsb:break</code> XML tag.
 */
public class BreakTag implements ProfileVisitor {
  
  private XmlNode2 element;
  
  public BreakTag(XmlNode2 e) throws SourceError {
    element= e;
    // Any attribute at all is an error; a null extras list counts as none.
    if (element.extras != null && element.extras.size() != 0 ) {
        throw new SourceError("rsb:break", "rsb:break should not have any attributes.", element);
    }
  }

  @Override
  public void visit(RequestContext req) throws BreakOutsideScopeException {
    req.flushPending();
    req.setDepth(element.depth);
    throw new BreakOutsideScopeException(element);
  }
  
  @Override
  public void visit(CodeWriter codeWriter) throws FunctionException {
    if (codeWriter instanceof CodeBuilder) {
      this.generateCode((CodeBuilder)codeWriter);
    } else {
      codeWriter.unsupported("rsb:break");
    }
  }
  
  private void generateCode(CodeBuilder b) throws FunctionException {
    if (element != null) {
      b.sourceLocation(element).newLine();
    }
    b.append2("throw new RSBBreakException(null)").endStatement();
  }
}

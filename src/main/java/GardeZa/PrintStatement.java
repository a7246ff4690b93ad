package GardeZa;

import java.io.OutputStream;
import java.util.Enumeration;

/**
 * Handler of the rsb:print keyword.<p>
 * Evaluates its text, or takes it as is when the literal attribute is set,
 * and writes the result to the output stream and, when printtofeed is set,
 * to the response stream as well. The keyword can also be translated to Java code.
 **/
public class PrintStatement implements CipherCallback {
  /**
   * Chunk limit for generated Java; text up to 32768 chars goes into one literal, longer text is
   * split into pieces of this size.
   */
  private static final int MAX_CHUNK_SIZE = 32 * 1024;

  private StringBuffer buffer = new StringBuffer();
  private Expression evaluator;
  boolean literal = false;
  private Element element;
  boolean printToFeed = false;

  public PrintStatement(Element element) throws LocatedException {
    this.element = element;
    buffer.append(this.element.text);

    // Every attribute must be printtofeed or literal; any other name throws.
    for (Enumeration e = this.element.attributes.elements(); e.hasMoreElements();) {
      XmlAttribute attribute = (XmlAttribute) e.nextElement();
      String name = attribute.getName();
      String value = attribute.getValue();
      if (name.equalsIgnoreCase("printtofeed")) {
        printToFeed = value.toLowerCase().equals("true");
      } else if (name.equalsIgnoreCase("literal")) {
        literal = value.toLowerCase().equals("true");
      } else {
        throw new LocatedException("rsb:print", "Unknown attribute \"" + name + "\".", this.element);
      }
    }
  }

  /**
   * A statement that prints the given text of its element, as the parser makes for an element
   * that is no keyword.
   */
  public PrintStatement(Element element, String text) {
    this.element = element;
    buffer.append(text);
  }

  @Override
  public void execute(RequestContext ctx) throws ApiException2 {
    ctx.reset();
    ctx.setPosition(element.lineNumber);
    try {
      String s = renderText(this, ctx);
      if (s == null) {
        return;
      }
      // Renders once and writes the same bytes to both streams.
      byte[] b = ByteUtil2.toBytes(s);
      OutputStream stream = ctx.getOutputStream();
      if (stream != null) {
        stream.write(b);
      }
      if (printToFeed && ctx.output != null) {
        ctx.output.write(b);
      }
    } catch (Exception e) {
      throw new LocatedException("rsb:print", ErrorUtil.getMessage(e), element);
    }
  }

  /**
   * The text of the statement: as written when literal, else evaluated in the context. The
   * evaluator is built from the text at first use and then reused.
   */
  static String renderText(PrintStatement statement, RequestContext ctx) throws ApiException2 {
    if (statement.literal) {
      return statement.buffer.toString();
    }
    if (statement.evaluator == null) {
      statement.evaluator = new Expression(statement.buffer.toString(), statement.element);
    }
    return statement.evaluator.evaluate(ctx);
  }

  @Override
  public void generate(Visitor2 visitor) throws ApiException2 {
    if (visitor instanceof CodeWriter) {
      generateJava((CodeWriter) visitor);
    } else {
      visitor.visitKeyword("rsb:print");
    }
  }

  private void generateJava(CodeWriter w) throws ApiException2 {
    w.appendComment(buffer.toString()).newLine();
    Object text = buffer.toString();
    // Text too long for one literal is built up in a variable, a chunk at a time.
    if (buffer.length() > MAX_CHUNK_SIZE) {
      String var = w.newVariable("buffer");
      w.write("String " + var + " = \"\"").endStatement();
      for (int i = 0; i < buffer.length(); i += MAX_CHUNK_SIZE) {
        w.write(var + " += ").appendLiteral(buffer.substring(i, Math.min(buffer.length(), i + MAX_CHUNK_SIZE))).endStatement();
      }
      text = new TextHolder(var);
    }
    w.write("RSBPrintKeyWord.Exec(");
    w.writeInstance("RSBPrintKeyWord", text, printToFeed, literal).write(", ");
    w.writeContextName().write(")").endStatement();
  }
}

package LanneTro;

import java.io.OutputStream;
import java.util.Enumeration;

/**
 * Handler of the rsb:print keyword.<p>
 * Evaluates its text, or takes it as is when the literal attribute is set,
 * and writes the result to the output stream and, when printtofeed is set,
 * to the feed stream as well. The keyword can also be translated to Java code.
 **/
public class PrintStatement implements ProfileVisitor {
  /**
   * Chunk limit for generated Java; text up to 32768 chars goes into one literal, longer text is
   * split into pieces of this size.
   */
  private static final int MAX_CHUNK_SIZE = 32 * 1024;

  private StringBuffer buffer = new StringBuffer();
  private Expression2 evaluator;
  boolean literal = false;
  private XmlNode2 element;
  boolean printToFeed = false;

  public PrintStatement(XmlNode2 element) throws SourceError {
    this.element = element;
    buffer.append(this.element.text);

    // Read the printtofeed and literal attributes
    int result = 0;
    // Every attribute must be printtofeed or literal; any other name throws.
    for (Enumeration enumeration = this.element.extras.elements(); enumeration.hasMoreElements(); result++) {
      NamedAttribute attribute = (NamedAttribute) enumeration.nextElement();
      String name = attribute.getName();
      String value = attribute.getValue();
      // Values are matched case-insensitively, so "TRUE" and "True" also set the flag; any other
      // value leaves it false.
      if (name.equalsIgnoreCase("printtofeed")) {
        printToFeed = value.toLowerCase().equals("true");
      } else {
        if (name.equalsIgnoreCase("literal")) {
          literal = value.toLowerCase().equals("true");
        } else {
          throw new SourceError("rsb:print",
              "Unknown attribute \"" + name + "\".", this.element);
        }
      }
    }
  }

  void appendText(String text) throws FunctionException {
    buffer.append(text);
  }

  @Override
  public void visit(RequestContext ctx) throws FunctionException {
    ctx.flushPending();
    ctx.setLevel(element.depth);
    emitTo(this, ctx);
  }

  /**
   * Renders once and writes the same bytes to both streams, so the feed never sees a second
   * evaluation.
   */
  public static void emitTo(PrintStatement statement, RequestContext ctx) throws FunctionException {
    try {
      byte[] b = renderBytes(statement, ctx, RedisDataProvider.encodeOutput);
      // A null render means nothing to write; an empty string still writes an empty array.
      if (b == null) {
        return;
      }

      // Send to primary
      OutputStream stream = ctx.getOutputStream();
      // A missing primary stream is skipped, yet the feed may still receive the bytes.
      if (stream != null) {
        stream.write(b);
      }

      // Optionally send to feed
      if (statement.printToFeed && ctx.responseStream != null) {
        ctx.responseStream.write(b);
      }
    } catch (Exception e) {
      throw new SourceError("rsb:print",
          ServiceException.messageOf(e), statement.element);
    }
  }

  /**
   * encodeValue picks toBytes over toRawBytes for the conversion.
   */
  static byte[] renderBytes(PrintStatement statement, RequestContext ctx, boolean encodeValue) throws FunctionException {
    byte[] result = null;
    String string = renderString(statement, ctx);
    if (string != null) {
      if (encodeValue) {
        result = ArrayUtils2.toBytes(string);
      } else {
        result = ArrayUtils2.toRawBytes(string);
      }
    }
    return result;
  }

  public String getText() {
    return buffer.toString();
  }

  static String renderString(PrintStatement statement, RequestContext ctx) throws FunctionException {
    String result = "";
    if (statement.literal) {
      result = statement.buffer.toString();  // don't evaluate, just send what we've got
    } else {
      // The evaluator is built lazily from the buffer at first use and then reused, so text
      // appended afterwards is not seen by later evaluations.
      if (statement.evaluator == null) { // need to create evaluator instance first
        statement.evaluator = new Expression2(statement.buffer.toString(), statement.element, false);
      }
      result = statement.evaluator.evaluate(ctx);
    }
    return result;
  }

  /**
   * Used when the text is not from a parsed element; element stays null here.
   */
  public PrintStatement(String text, boolean printToFeed, boolean literal) throws SourceError {
    buffer.append(text);
    this.printToFeed = printToFeed;
    this.literal = literal;
  }

  @Override
  public void visit(CodeWriter keyword) throws FunctionException {
    // Check for Java translation support
    if (keyword instanceof CodeBuilder) {
      generateJava((CodeBuilder) keyword);
    } else {
      keyword.unsupported("rsb:print");
    }
  }

  private void generateJava(CodeBuilder builder) throws FunctionException {
    // Header
    builder.appendComment(buffer.toString()).newLine();

    // If the buffer size is reasonable, emit as a constant in line of code
    if (buffer.length() <= MAX_CHUNK_SIZE) {
      // Short text is passed inline as one argument to the runtime print call.
      builder.append("RSBPrintKeyWord.Exec(");
      builder.appendArguments("RSBPrintKeyWord", buffer.toString(), printToFeed, literal)
          .append(", ");
      builder.appendContextArgument().append(")").endStatement();
    } else {
      // If too long, create a set of concatenation calls to build the string
      TextHolder holder = new TextHolder();
      holder.text = builder.newVariableName("buffer");

      // First, initialize buffer
      builder.append("String ").append(holder.text).append(" = \"\"").endStatement();

      // Next, append the chunks to it
      for (int i = 0; i < buffer.length(); i += MAX_CHUNK_SIZE) {
        String substring = buffer.substring(i, Math.min(buffer.length(), i
            + MAX_CHUNK_SIZE));
        builder.append(holder.text).append(" += ").appendLiteral(substring).endStatement();
      }

      // Finally, pass resulting value to caller
      builder.append("RSBPrintKeyWord.Exec(");
      // The holder carries the variable name, so the call reads the assembled string instead of a
      // literal.
      builder.appendArguments("RSBPrintKeyWord", holder, printToFeed, literal).append(", ");
      builder.appendContextArgument().append(")").endStatement();
    }
  }
}

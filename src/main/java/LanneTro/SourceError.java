/*
 * Exception that records the file name and line of the XML node where an error arose, also
 * appending them to the message text. The line is the node's depth minus the handler's lineOffset.
 * formatHtml renders the code, file, line and message as an HTML fragment.
 */
package LanneTro;

/**
  * Extended exception type which can contain source file, line number, or
  * other information.
  */
class SourceError extends FunctionException {
  String fileName= "";
  int lineNumber= 0;
  XmlNode2 source;


  public static String describeSource(XmlNode2 source) {
    String describe= "";

    if ((source != null) && (source.handler != null) && (source.handler.sourceFile != null)) {
      // Returns an empty string when the node, its handler or the source file is null.
      describe= "\n File: " + NameUtils.getFileName(source.handler.sourceFile) +
        "\n Line: " + (source.depth - source.handler.lineOffset);
    }

    return (describe);
  }


  public SourceError(String code, String msg, XmlNode2 doc) {
    super(code, msg, describeSource(doc));

    if ((doc != null) && (doc.handler != null)) {
      fileName= NameUtils.getFileName(doc.handler.sourceFile);
      lineNumber= doc.depth - doc.handler.lineOffset;
    }

    source= doc;
  }


  public String formatHtml(String code, String msg, XmlNode2 source) {
    String errinf= "";

    errinf+= "\n<br><b>Code:</b>" + code + "<br>";
    errinf+= "\n<br><b>File: </b>" + fileName + "<br>";
    errinf+= "\n<br><b>Line: </b>" + lineNumber + "<br>";
    errinf+= "\n<br><b>Message: </b>" + msg + "<br>";
    return (errinf);
  }
}

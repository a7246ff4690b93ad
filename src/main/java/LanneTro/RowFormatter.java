package LanneTro;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Writes the XML of a TextWriter: to the output file when one is named, else to the output
 * stream when one is set, else to a buffer read back with getOutput. Start tags stay open until
 * the next write, so attributes can follow them; namespace declarations are written when the
 * start tag closes.
 */
class RowFormatter extends SecurityProviderBase {

  private static final int LOCATION_LEADING = 0;
  private static final int LOCATION_ELEMENT_START = 1;
  private static final int LOCATION_ELEMENT_END = 2;
  private static final int LOCATION_ATTRIBUTE = 3;
  private static final int LOCATION_ELEMENT_CONTENT = 4;
  private static final int LOCATION_RAW = 5;
  private static final int LOCATION_COMMENT = 6;
  private static final int LOCATION_CDATA = 7;
  private static final int LOCATION_XML_DECLARATION = 8;

  private String outputFile = "";
  private String indent = "\t";
  private String eol = "\r\n";
  private OutputStream outputStream = null;
  private OutputStream bufferedStream = null;
  private boolean closeStream = true;
  private boolean ownsStream = true;
  private ByteArrayBuilder byteBuffer = new ByteArrayBuilder();
  /**
   * The open elements; the innermost is last.
   */
  private Vector elementStack = new Vector();
  private int lastWriteType = LOCATION_LEADING;
  private int indentLevel = 0;
  private char quoteChar = '\"';
  private boolean hasContent = false;

  public RowFormatter(TextWriter owner, Object provider) {
    super(provider);
    setEncoding("utf-8");
  }

  public String getOutputFile() {
    return outputFile;
  }

  public void setOutputFile(String outputFile) {
    this.outputFile = outputFile;
  }

  public String getIndent() {
    return indent;
  }

  public void setIndent(String indent) {
    this.indent = indent;
  }

  public String getEol() {
    return eol;
  }

  public void setEol(String eol) {
    this.eol = eol;
  }

  public void setCloseStream(boolean closeStream) {
    this.closeStream = closeStream;
  }

  public char getQuoteChar() {
    return quoteChar;
  }

  public void setQuoteChar(char quoteChar) {
    this.quoteChar = quoteChar;
  }

  /**
   * The bytes written to the buffer, when neither an output file nor a stream was used.
   */
  public byte[] getOutput() {
    return byteBuffer.toByteArray();
  }

  /**
   * Closes any current output and clears the buffer and the open elements.
   */
  public void reset() {
    try {
      closeOutput();
    }
    catch (DriverException ex) {
      // Do not act on this exception.
    }

    byteBuffer.clear();
    elementStack.clear();
    lastWriteType = LOCATION_LEADING;
    indentLevel = 0;
    hasContent = false;
  }

  /**
   * Ends every open element, then closes the output.
   */
  public void flush() throws DriverException {
    DriverException e = null;

    // An error while closing elements is held until the output is closed, so the stream is never
    // left open.
    try {
      while (elementStack.size() > 0) {
        writeEndRow();
      }
    }
    catch (DriverException ex) {
      e = ex;
    }

    elementStack.clear();
    lastWriteType = LOCATION_LEADING;
    indentLevel = 0;

    closeOutput();

    if (e != null) {
      throw e;
    }
  }

  public void setOutputStream(OutputStream outputStream) {
    this.outputStream = outputStream;
    if (this.outputStream != null) {
      this.outputFile = "";
    }
  }

  /**
   * Starts an element; its start tag stays open for attributes.
   */
  public void writeRow(String qualifiedName, String namespaceUri) throws DriverException {
    String[] prefix = new String[1];
    String[] localName = new String[1];
    splitQName(qualifiedName, prefix, localName);

    prepareWrite(LOCATION_ELEMENT_START);
    Element element = new Element(qualifiedName);

    // The outermost element declares the empty default namespace as already written.
    if (elementStack.isEmpty()) {
      element.addNamespace("", "").written = true;
    }

    elementStack.add(element);

    if (findNamespaceMapping(prefix[0], namespaceUri, true) == null) {
      element.addNamespace(prefix[0], namespaceUri);
    }

    write("<" + qualifiedName);
  }

  /**
   * Ends the innermost open element; an element with no content ends as an empty tag.
   */
  public void writeEndRow() throws DriverException {
    prepareWrite(LOCATION_ELEMENT_END);
    elementStack.remove(elementStack.size() - 1);
  }

  /**
   * Writes a whole element holding the text value.
   */
  public void writeElement(String qualifiedName, String namespaceUri, String value)
      throws DriverException {
    writeRow(qualifiedName, namespaceUri);
    writeHeader(value);
    writeEndRow();
  }

  /**
   * Writes an attribute on the open start tag. An xmlns attribute only declares the namespace,
   * which is written when the tag closes, unless an enclosing element maps it already.
   */
  public void writeSchema(String qualifiedName, String namespaceUri, String value)
      throws DriverException {
    String[] prefix = new String[1];
    String[] localName = new String[1];
    splitQName(qualifiedName, prefix, localName);

    prepareWrite(LOCATION_ATTRIBUTE);

    if (prefix[0].equals("xml")) {
      write(" " + qualifiedName + "=");
      writeQuotedValue(value);
    }
    else if (isNamespaceDecl(prefix, localName)) {
      if (findNamespaceMapping(localName[0], value, true) == null) {
        currentElement().addNamespace(localName[0], value);
      }
    }
    else {
      write(" " + qualifiedName + "=");
      writeQuotedValue(value);

      // The namespace is mapped when a prefix or a namespace is given.
      if (!(isEmpty(prefix[0]) && isEmpty(namespaceUri))) {
        if (isEmpty(prefix[0])) {
          prefix[0] = currentElement().prefix;
        }

        if (findNamespaceMapping(prefix[0], namespaceUri, false) == null) {
          currentElement().addNamespace(prefix[0], namespaceUri);
        }
      }
    }
  }

  /**
   * Writes text content, with the XML special characters escaped.
   */
  public void writeHeader(String value) throws DriverException {
    if (value != null && value.length() > 0) {
      prepareWrite(LOCATION_ELEMENT_CONTENT);
      writeString(value, true);
    }
  }

  /**
   * Writes the text as it is.
   */
  public void writeFooter(String value) throws DriverException {
    if (value != null && value.length() > 0) {
      prepareWrite(LOCATION_RAW);
      writeString(value, false);
    }
  }

  public void writeComment(String value) throws DriverException {
    if (value != null && value.length() > 0) {
      prepareWrite(LOCATION_COMMENT);
      write("<!-- ");
      writeString(value, true);
      write(" -->");
    }
  }

  /**
   * Writes the text as a CDATA section.
   */
  public void writeText(String value) throws DriverException {
    if (value != null && value.length() > 0) {
      prepareWrite(LOCATION_CDATA);
      writeString("<![CDATA[" + value + "]]>", false);
    }
  }

  public void writeDeclaration(String version, boolean includeEncoding, boolean standalone)
      throws DriverException {
    prepareWrite(LOCATION_XML_DECLARATION);
    write("<?xml version=");
    writeQuotedValue(version);

    if (includeEncoding) {
      write(" encoding=");
      writeQuotedValue(getEncoding());
    }

    if (standalone) {
      write(" standalone=");
      writeQuotedValue("yes");
    }

    write("?>");
  }

  private Element currentElement() {
    return (Element) elementStack.get(elementStack.size() - 1);
  }

  private boolean isEmpty(String s) {
    return (s == null || s.length() == 0);
  }

  private void splitQName(String qualifiedName, String[] prefix, String[] localName) {
    boolean valid = false;
    prefix[0] = "";
    localName[0] = qualifiedName;

    int qnameIdx = qualifiedName.indexOf(':');
    // A colon at the start, as in ":a", leaves the name invalid.
    if (qnameIdx > 0) {
      prefix[0] = qualifiedName.substring(0, qnameIdx);
      localName[0] = qualifiedName.substring(qnameIdx + 1);

      valid = isValidName(prefix[0]) && isValidName(localName[0]);
    }
    else if (qnameIdx < 0) {
      valid = isValidName(localName[0]);
    }

    if (!valid) {
      throw new DriverException(402, "Invalid XML name: \"" + qualifiedName + "\".");
    }
  }

  private boolean isValidName(String name) {
    if (name.length() == 0) {
      return false;
    }

    if (!isNameStartChar(name.charAt(0))) {
      return false;
    }

    for (int i = 1; i < name.length(); i++) {
      char ch = name.charAt(i);

      if (!isNameStartChar(ch) && ch != '-' && ch != '.' && !(ch >= '0' && ch <= '9')
          && ch != 0x00b7 && !Character.isLetter(ch)) {
        return false;
      }
    }

    return true;
  }

  private boolean isNameStartChar(char ch) {
    return (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') || ch == '_';
  }

  /**
   * "xmlns:p" declares prefix p, and a plain "xmlns" the default namespace (local name "").
   */
  private boolean isNamespaceDecl(String[] prefix, String[] localName) {
    if (prefix[0].equals("xmlns")) {
      return true;
    }
    else if (prefix[0].length() == 0 && localName[0].equals("xmlns")) {
      localName[0] = "";
      return true;
    }

    return false;
  }

  private void prepareWrite(int location) throws DriverException {
    // Opens the output on the first write: the named file, else the given stream.
    if (bufferedStream == null) {
      if (outputFile.length() > 0) {
        try {
          bufferedStream = new BufferedOutputStream(new FileOutputStream(outputFile));
          ownsStream = true;
          hasContent = false;
        }
        catch (IOException ex) {
          throw new DriverException(306, "Cannot open file \"" + outputFile + "\".");
        }
      }
      else if (outputStream != null) {
        bufferedStream = outputStream;
        // A caller's stream is closed later only when CloseStream was set when it was first used.
        ownsStream = closeStream;
        hasContent = false;
      }
    }

    Element element = elementStack.isEmpty() ? null : currentElement();
    boolean tagOpen = lastWriteType == LOCATION_ELEMENT_START || lastWriteType == LOCATION_ATTRIBUTE;

    switch (location) {
      case LOCATION_ELEMENT_START:
        if (tagOpen) {
          closeStartTag(false);
        }
        writeIndent();
        indentLevel++;
        break;

      case LOCATION_ELEMENT_END:
        if (elementStack.isEmpty()) {
          throw new DriverException(401, "No elements are currently open.");
        }

        if (tagOpen) {
          // an element without content ends as an empty tag
          closeStartTag(true);
          indentLevel--;
        }
        else {
          indentLevel--;
          writeIndent();
          write("</" + element.name + ">");
        }
        break;

      case LOCATION_ATTRIBUTE:
        if (!tagOpen) {
          throw new DriverException(401, "Attributes cannot be written at this time.");
        }
        break;

      case LOCATION_RAW:
        if (tagOpen) {
          closeStartTag(false);
        }
        if (element != null) {
          element.hasTextContent = true;
        }
        break;

      case LOCATION_ELEMENT_CONTENT:
        if (elementStack.isEmpty()) {
          throw new DriverException(401, "Can't write content text here.");
        }
        if (tagOpen) {
          closeStartTag(false);
        }
        element.hasTextContent = true;
        break;

      case LOCATION_COMMENT:
        if (tagOpen) {
          closeStartTag(false);
        }
        writeIndent();
        break;

      case LOCATION_CDATA:
        if (tagOpen) {
          closeStartTag(false);
        }
        element.hasTextContent = true;
        break;

      case LOCATION_XML_DECLARATION:
        if (lastWriteType != LOCATION_LEADING && lastWriteType != LOCATION_ELEMENT_END) {
          throw new DriverException(401, "Cannot write an XML declaration at this time.");
        }
        break;
    }

    lastWriteType = location;
  }

  /**
   * Writes the namespace declarations not written yet, then ends the start tag.
   */
  private void closeStartTag(boolean includeSlash) throws DriverException {
    Element element = currentElement();

    for (int i = 0; i < element.namespaces.size(); i++) {
      Mapping mapping = (Mapping) element.namespaces.get(i);
      if (!mapping.written) {
        mapping.written = true;

        write(" xmlns");
        if (mapping.prefix.length() > 0) {
          write(":" + mapping.prefix);
        }
        write("=");
        writeQuotedValue(mapping.namespace);
      }
    }

    write(includeSlash ? " />" : ">");
  }

  /**
   * Searches the open elements from the innermost outward; the first mapping of the prefix
   * decides. A clash on the innermost element fails unless defaultOk is set.
   */
  private Mapping findNamespaceMapping(String prefix, String ns, boolean defaultOk)
      throws DriverException {
    for (int i = elementStack.size() - 1; i >= 0; i--) {
      Mapping mapping = ((Element) elementStack.get(i)).findNamespace(prefix);
      if (mapping != null) {
        if (mapping.namespace != null && mapping.namespace.equals(ns)) {
          return mapping;
        }
        else if (i == elementStack.size() - 1 && !defaultOk) {
          throw new DriverException(401, "The prefix \"" + prefix
              + "\" cannot be mapped to namespace \"" + ns
              + "\" because it has already been mapped to \"" + mapping.namespace + "\".");
        }
        else {
          return null;
        }
      }
    }

    return null;
  }

  /**
   * Starts a new line at the current depth, except before the first output and inside an element
   * with text content.
   */
  private void writeIndent() throws DriverException {
    if (!hasContent) {
      return;
    }
    if (!elementStack.isEmpty() && currentElement().hasTextContent) {
      return;
    }

    if (eol.length() > 0) {
      write(eol);
    }
    if (indent.length() > 0) {
      for (int i = 0; i < indentLevel; i++) {
        write(indent);
      }
    }
  }

  private void writeQuotedValue(String value) throws DriverException {
    write(quoteChar + escape(value) + quoteChar);
  }

  private void write(String s) throws DriverException {
    writeString(s, false);
  }

  private void writeString(String s, boolean escapeChars) throws DriverException {
    if (s != null && s.length() > 0) {
      writeBytes(charsetMode.encode(escapeChars ? escape(s) : s));
    }
  }

  private void writeBytes(byte[] b) throws DriverException {
    hasContent = true;

    if (bufferedStream != null) {
      try {
        bufferedStream.write(b, 0, b.length);
      }
      catch (IOException ex) {
        throw new DriverException(ex);
      }
    }
    else {
      byteBuffer.append(b);
    }
  }

  private void closeOutput() throws DriverException {
    IOException closeError = null;
    if (ownsStream && bufferedStream != null) {
      try {
        bufferedStream.close();
      }
      catch (IOException ex) {
        // Reported once the output state is cleared.
        closeError = ex;
      }
    }

    bufferedStream = null;
    outputStream = null;
    hasContent = false;

    if (closeError != null) {
      throw new DriverException(closeError);
    }
  }

  private String escape(String s) {
    String ret = s.replace("&", "&amp;");
    ret = ret.replace("<", "&lt;");
    ret = ret.replace(">", "&gt;");
    ret = ret.replace("\"", "&quot;");
    ret = ret.replace("'", "&apos;");
    return ret;
  }

  /**
   * An open element: its qualified name, prefix, the namespaces it declares, and whether it has
   * text content (which turns off indenting inside it).
   */
  private static class Element {
    String name;
    String prefix;
    boolean hasTextContent = false;
    Vector namespaces = new Vector();

    Element(String qualifiedName) {
      this.name = qualifiedName;
      int idx = qualifiedName.indexOf(':');
      this.prefix = (idx > 0) ? qualifiedName.substring(0, idx) : "";
    }

    Mapping addNamespace(String prefix, String namespace) {
      Mapping mapping = new Mapping(prefix, namespace);
      namespaces.add(mapping);
      return mapping;
    }

    Mapping findNamespace(String prefix) {
      for (int i = 0; i < namespaces.size(); i++) {
        Mapping mapping = (Mapping) namespaces.get(i);
        if (mapping.prefix.equals(prefix)) {
          return mapping;
        }
      }
      return null;
    }
  }

  /**
   * A namespace declared on an element: prefix, namespace, and whether it is written yet.
   */
  private static class Mapping {
    String prefix;
    String namespace;
    boolean written = false;

    Mapping(String prefix, String namespace) {
      this.prefix = prefix;
      this.namespace = namespace;
    }
  }
}

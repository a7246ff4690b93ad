package GardeZa;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class XmlWriter2 extends ProviderBase {

	///////////////////////////
	// This class is used to write XML documents.
	///////////////////////////

  private MessageListener2 handler = null;
  private String filePath = "";
  private String indent = "\t";
  private String newLine = "\r\n";
  private OutputStream outputStream = null;
  private OutputStream bufferedStream = null;
  private boolean closeStream = true;
  private boolean ownsStream = true;
  private XmlWriter byteBuffer = new XmlWriter();
  private Stack2 elementStack = new Stack2();
  private int lastWriteType = 0;
  private int indentLevel = 0;
  private char quoteChar = '\"';
  private boolean hasContent = false;

  /**
   * mh is kept only when it is a MessageListener2; otherwise errors reported through onMessage
   * are dropped.
   */
  public XmlWriter2(Object mh, Object ph){
    super(ph);
    if (mh instanceof MessageListener2) handler = (MessageListener2)mh;
    setEncoding("utf-8");
  }

  public String getFilePath(){
    return this.filePath;
  }

  public void setFilePath(String filePath){
    this.filePath = (filePath == null) ? "" : filePath;
    // A file path and an output stream exclude each other; setting one clears the other.
    if (this.filePath.length() > 0) this.outputStream = null;
  }

  public String getIndent(){
    return this.indent;
  }

  public void setIndent(String indent){
    this.indent = (indent == null) ? "" : indent;
  }

  public String getNewLine(){
    return this.newLine;
  }

  public void setNewLine(String newLine){
    this.newLine = (newLine == null) ? "" : newLine;
  }

  public boolean getCloseStream(){
    return this.closeStream;
  }

  public void setCloseStream(boolean closeStream){
    this.closeStream = closeStream;
  }

  public char getQuoteChar(){
    return this.quoteChar;
  }

  public void setQuoteChar(char quoteChar){
    this.quoteChar = quoteChar;
  }

  public byte[] toByteArray(){
    return this.byteBuffer.toByteArray();
  }

  @Override
  protected String processConfig(ConfigLine pi1) throws ProtocolException{

    String ret = "";

    //Evaluate properties.
    if (pi1.nameMatches("CloseStream")){
      // A bare property name reads the value; a name with a value sets it and returns "".
      ret = (pi1.isBare()) ? this.getCloseStream() + "" : "";
      if (!pi1.isBare()) this.setCloseStream(pi1.getBooleanValue());
    }
    else if (pi1.nameMatches("QuoteChar")){
      ret = (pi1.isBare()) ? this.getQuoteChar() + "" : "";
      // Only the first character of the value is used. An empty value throws from charAt.
      if (!pi1.isBare()) this.setQuoteChar(pi1.getValue().charAt(0));
    }
    else ret = super.processConfig(pi1);

    return ret;
  }

  public void reset(){

    //Close off any current output.
    try{
      this.closeOutput();
    }
    catch (ProtocolException ex){
        //Do not act on this exception.
    }

    //Reset the output buffer.
    this.byteBuffer.clear();

    //Clear variables.
    this.elementStack.clear();
    this.lastWriteType = 0;
    this.indentLevel = 0;
    this.hasContent = false;
  }

  public void endDocument(){

    //Close any open elements.
    ProtocolException e = null;

    // An exception while closing elements is held until the output has been closed, so the stream
    // is never left open.
    try{
      while (this.elementStack.size() > 0) this.writeEndElement();
    }
    catch (ProtocolException ex){
      e = ex;
    }

    //Clear variables.
    this.elementStack.clear();
    this.lastWriteType = 0;
    this.indentLevel = 0;

    //Close the output stream.
    this.closeOutput();

    if (e != null) throw e;
  }

  public void setOutputStream(OutputStream outputStream){
    this.outputStream = outputStream;
    if (this.outputStream != null) this.filePath = "";
  }

  public void writeStartElement(String qualifiedName, String namespaceUri){

    //Split up the qualified name.
    String[] prefix = new String[1];
    String[] localName = new String[1];
    this.splitQName(qualifiedName, prefix, localName);

    //Final verification and processing.
    this.prepareWrite(LOCATION_ELEMENT_START);
    XmlNamespace2 element = new XmlNamespace2(prefix[0], localName[0],
      namespaceUri);

    //Determine if the default namespace needs to be provided.
    if (this.elementStack.isEmpty()) element.addNamespace("", "").setWritten(true);

    this.elementStack.push(element);

    //Determine what namespace prefix to use. If no namespace is specified,
    //use an empty prefix.
    if (this.findNamespaceMapping(prefix[0], namespaceUri, true) == null)
      element.addNamespace(prefix[0], namespaceUri);

    // The start tag is left open, so attributes can follow. The next write or end element closes
    // it.
    this.write("<" + qualifiedName);
  }

  public void writeEndElement(){
    this.prepareWrite(LOCATION_ELEMENT_END);
    this.elementStack.pop();
  }

  public void writeElement(String qualifiedName, String namespaceUri,
    String contentText){
    this.writeStartElement(qualifiedName, namespaceUri);
    this.writeText(contentText);
    this.writeEndElement();
  }

  public void writeAttribute(String qualifiedName, String namespaceUri,
    String value){

    String[] prefix = new String[1];
    String[] localName = new String[1];
    this.splitQName(qualifiedName, prefix, localName);

    //Perform final validation and processing.
    this.prepareWrite(LOCATION_ATTRIBUTE);

    //If the prefix is xml, do the same as if it were not an xml prefix.
    if (this.isXmlPrefix(prefix[0], localName[0])){

      this.write(" " + qualifiedName + "=");
      this.writeQuotedValue(value);
    }
    else if (this.isNamespaceDecl(prefix, localName)){
      // An xmlns attribute is never written directly. It is recorded and emitted from
      // closeStartTag, and only when no ancestor already maps the same prefix to that URI.
      if (this.findNamespaceMapping(localName[0], value, true) == null)
        ((XmlNamespace2)this.elementStack.peek()).addNamespace(localName[0],
          value);
    }
    else{

      //Write the attribute in a rather normal fashion.
      this.write(" " + qualifiedName + "=");
      this.writeQuotedValue(value);

      //Maps the namespace if either prefix or namespace is specified.
      if (this.isEmpty(prefix[0]) && this.isEmpty(namespaceUri));
      else{
        if (this.isEmpty(prefix[0]))
          prefix[0] = ((XmlNamespace2)this.elementStack.peek()).prefix;

        if (this.findNamespaceMapping(prefix[0], namespaceUri, false) == null)
          ((XmlNamespace2)this.elementStack.peek()).addNamespace(prefix[0],
            namespaceUri);
      }
    }
  }

  public void writeText(String value){

    if (value != null && value.length() > 0){

      //Replace illegal characters.
      this.prepareWrite(LOCATION_ELEMENT_CONTENT);
      this.writeString(value, true);
    }
  }

  public void writeRaw(String value){

    if (value != null && value.length() > 0){
      this.prepareWrite(LOCATION_RAW);
      this.writeString(value, false);
    }
  }

  public void writeComment(String value){

    if (value != null && value.length() > 0){
      this.prepareWrite(LOCATION_COMMENT);
      this.write("<!-- ");
      this.writeString(value, true);
      this.write(" -->");
    }
  }

  public void writeCData(String value){

    if (value != null && value.length() > 0){
      this.prepareWrite(LOCATION_CDATA);
      this.writeString("<![CDATA[" + value + "]]>", false);
    }
  }

  public void writeXmlDeclaration(String version, boolean includeEncoding,
    boolean standalone){
    this.prepareWrite(LOCATION_XML_DECLARATION);
    this.write("<?xml version=");
    this.writeQuotedValue(version);

    if (includeEncoding){
      this.write(" encoding=");
      this.writeQuotedValue(this.getEncoding());
    }

    if (standalone){
      this.write(" standalone=");
      this.writeQuotedValue("yes");
    }

    this.write("?>");
  }
  
  /////////////////////////////// Private Methods /////////////////////////////

  private boolean isEmpty(String s){
    return (s == null || s.length() == 0);
  }

  private void splitQName(String qualifiedName, String[] prefix, String[] localName){

    boolean valid = false;
    prefix[0] = "";
    localName[0] = qualifiedName;

    int qnameIdx = qualifiedName.indexOf(':');
    // A colon at index 0 leaves the name invalid and throws. So does an empty prefix such as ":a".
    if (qnameIdx > 0){
      prefix[0] = qualifiedName.substring(0, qnameIdx);
      localName[0] = qualifiedName.substring(qnameIdx+1);

      valid = this.isValidName(prefix[0]) && this.isValidName(localName[0]);
    }
    else if (qnameIdx < 0){
      valid = this.isValidName(localName[0]);
    }

    //If the name is invalid, throw the error.
    if (!valid) throw new ProtocolException(402,
      "Invalid XML name: \"" + qualifiedName + "\".");
  }

  private boolean isValidName(String name){

    if (name.length() == 0) return false;

    //Check the first character,
    if (!this.isNameStartChar(name.charAt(0))) return false;

    //Characters after the first.
    for (int i = 1;i < name.length();i++){
      char ch = name.charAt(i);

      if (!this.isNameStartChar(ch) && ch != '-' && ch != '.' && !(ch >= '0' && ch <= '9') &&
        ch != 0x00b7 && !Character.isLetter(ch)) return false;
    }

    return true;
  }

  private boolean isNameStartChar(char ch){

    if (ch >= 'A' && ch <= 'Z') return true;
    else if (ch >= 'a' && ch <= 'z') return true;
    else if (ch == '_') return true;

    return false;
  }

  private boolean isNamespaceDecl(String[] prefix, String[] localName){
    if (prefix[0].equals("xmlns")) return true;
    else if (prefix[0].length() == 0 && localName[0].equals("xmlns")){
      localName[0] = "";
      return true;
    }

    return false;
  }

  private boolean isXmlPrefix(String prefix, String localName){
    return prefix.equals("xml");
  }

  private void prepareWrite(int location){

    //Create an output stream if one is not defined already.
    if (this.bufferedStream == null){
      if (this.filePath.length() > 0){
        try{
          this.bufferedStream = new BufferedOutputStream(
            new FileOutputStream(this.filePath));
          this.ownsStream = true;
          this.hasContent = false;
        }
        catch (IOException ex){
          String msg1 = "Cannot open file \"" + this.filePath + "\".";
          throw new ProtocolException(306,
            msg1);
        }
      }
      else if (this.outputStream != null){
        this.bufferedStream = this.outputStream;
        // A caller-supplied stream is closed later only when closeStream was true when it was
        // first used.
        this.ownsStream = this.closeStream;
        this.hasContent = false;
      }
    }

    //Obtain the current element.
    XmlNamespace2 element = (this.elementStack.isEmpty()) ? null :
      (XmlNamespace2)this.elementStack.peek();

    //Take the appropriate action based on location.
    switch (location){

      case LOCATION_ELEMENT_START:

        //Close an open tag if necessary.
        if (this.lastWriteType == LOCATION_ELEMENT_START ||
          this.lastWriteType == LOCATION_ATTRIBUTE){
          this.closeStartTag(false);
        }

        //Write indent text if possible.
        this.writeIndent();

        this.indentLevel++;
        break;

      case LOCATION_ELEMENT_END:

        if (this.elementStack.isEmpty())
          throw new ProtocolException(401,
            "No elements are currently open.");

        //Close the start tag for an empty element.
        if (this.lastWriteType == LOCATION_ELEMENT_START ||
          this.lastWriteType == LOCATION_ATTRIBUTE){
          this.closeStartTag(true);
          this.indentLevel--;
        }
        else{
          this.indentLevel--;
          this.writeIndent();
          this.write("</" + element.getName() + ">");
        }

        break;

      case LOCATION_ATTRIBUTE:

        //Verify that the location is valid.
        if (this.lastWriteType != LOCATION_ELEMENT_START &&
          this.lastWriteType != LOCATION_ATTRIBUTE)
          throw new ProtocolException(401,
            "Attributes cannot be written at this time.");

        break;

      case LOCATION_RAW:

        //Close the start tag of any open element.
        if (this.lastWriteType == LOCATION_ELEMENT_START ||
          this.lastWriteType == LOCATION_ATTRIBUTE)
          this.closeStartTag(false);

        //Specify that this element has element content.
        if (element != null) element.hasTextContent = true;

        break;

      case LOCATION_ELEMENT_CONTENT:

        if (this.elementStack.isEmpty())
          throw new ProtocolException(401,
            "Can't write content text here.");

        //Close the start tag of any open element.
        if (this.lastWriteType == LOCATION_ELEMENT_START ||
          this.lastWriteType == LOCATION_ATTRIBUTE)
          this.closeStartTag(false);

        //Specify that this element has element content.
        element.hasTextContent = true;

        break;

      case LOCATION_COMMENT:

        //Close the start tag of any open element.
        if (this.lastWriteType == LOCATION_ELEMENT_START ||
          this.lastWriteType == LOCATION_ATTRIBUTE)
          this.closeStartTag(false);

        //Write indent text if possible.
        this.writeIndent();

        break;

      case LOCATION_CDATA:

        //Close the start tag of any open element.
        if (this.lastWriteType == LOCATION_ELEMENT_START ||
          this.lastWriteType == LOCATION_ATTRIBUTE)
          this.closeStartTag(false);

        //Specify that this element has element content.
        element.hasTextContent = true;

        break;

      case LOCATION_XML_DECLARATION:

        //Verify that the location is valid.
        if (this.lastWriteType != LOCATION_LEADING &&
          this.lastWriteType != LOCATION_ELEMENT_END)
          throw new ProtocolException(401,
            "Cannot write an XML declaration at this time.");

        break;
    }

    //Now set the last write type.
    this.lastWriteType = location;
  }

  private void closeStartTag(boolean includeSlash){

    XmlNamespace2 element = (XmlNamespace2)this.elementStack.peek();

    //Write attributes for namespaces that haven't been written yet.
    for (int i = 0;i < element.namespaces.size();i++){

      NamespaceDecl mapping = (NamespaceDecl)element.namespaces.get(i);
      if (!mapping.isWritten()){

        //Flag this namespace as written.
        mapping.setWritten(true);

        //Write an attribute for this namespace.
        this.write(" xmlns");
        if (mapping.getPrefix().length() > 0) this.write(":" + mapping.getPrefix());
        this.write("=");
        this.writeQuotedValue(mapping.getNamespace());
      }
    }

    //Write the right end of the tag.
    this.write((includeSlash) ? " />" : ">");
  }

  private NamespaceDecl findNamespaceMapping(String prefix, String ns, boolean defaultOk){

    for (int i = 0;i < this.elementStack.size();i++){

      //Obtain the namespace mapped to the prefix on this element.
      NamespaceDecl mapping = ((XmlNamespace2)this.elementStack.fromTop(i)).findNamespace(
        prefix);
      if (mapping != null){

        // The search goes from the innermost element outward, and the first mapping of the prefix
        // decides. A clash on the current element throws unless defaultOk is set.
        if (mapping.matchesNamespace(ns)) return mapping;
        else if (i == 0 && !defaultOk)
          throw new ProtocolException(401,
            "The prefix \"" + prefix + "\" cannot be mapped to namespace \"" + ns +
            "\" because it has already been mapped to \"" + mapping.getNamespace() + "\".");
        else return null;
      }
    }

    return null;
  }

  private void writeIndent(){

    //Indents should not be written before default-format element content,
    //but should be written before raw text and comments not in element
    //content.
    if (!this.hasContent) return;
    if (!this.elementStack.isEmpty() &&
      ((XmlNamespace2)this.elementStack.peek()).hasTextContent) return;

    //Write the indent.
    if (this.newLine.length() > 0) this.write(this.newLine);
    if (this.indent.length() > 0){
      for (int i = 0;i < this.indentLevel;i++) this.write(this.indent);
    }
  }

  private void writeQuotedValue(String value){
    this.write(this.quoteChar + this.escape(value) + this.quoteChar);
  }

  private void write(String s){
    this.writeString(s, false);
  }

  private void writeString(String s, boolean charRep){

    if (s != null && s.length() > 0){

      //Convert the string to bytes.
      String s1 = (charRep) ? this.escape(s) : s;
      byte[] b = charsetConfig.encode(s1);

      this.writeBytes(b);
    }
  }

  private void writeBytes(byte[] b){

    this.hasContent = true;

    //If a buffered stream is specified, write it there. Otherwise,
    //use the byte buffer.
    if (this.bufferedStream != null){
      try{
        this.bufferedStream.write(b, 0, b.length);
      }
      catch (IOException ex){
          throw new ProtocolException(ex);
      }
    }
    else this.byteBuffer.append(b);
  }

  private void closeOutput(){

    //Close the ouput stream.
    IOException closeError = null;
    if (this.ownsStream && this.bufferedStream != null){
        try{
            this.bufferedStream.close();
        }
        catch (IOException ex){
            //Reported once the output state is cleared.
            closeError = ex;
      }
    }

    this.bufferedStream = null;
    this.outputStream = null;
    this.hasContent = false;

    if (closeError != null) throw new ProtocolException(closeError);
  }

  private String escape(String s){

    //Replace specialized characters with escape sequences.
    String ret = s.replaceAll("&", "&amp;");
    ret = ret.replaceAll("<", "&lt;");
    ret = ret.replaceAll(">", "&gt;");
    ret = ret.replaceAll("\"", "&quot;");
    ret = ret.replaceAll("'", "&apos;");

    return ret;
  }

  @Override
  public void onMessage(int code, String message){
    if (this.handler != null){
      this.handler.onMessage(code, message);
    }
  }

  ////////////////////////////////// Constants ////////////////////////////////

  //XML writer locations.
  private static final int LOCATION_LEADING = 0;
  private static final int LOCATION_ELEMENT_START = 1;
  private static final int LOCATION_ELEMENT_END = 2;
  private static final int LOCATION_ATTRIBUTE = 3;
  private static final int LOCATION_ELEMENT_CONTENT = 4;
  private static final int LOCATION_COMMENT = 5;
  private static final int LOCATION_CDATA = 6;
  private static final int LOCATION_XML_DECLARATION = 7;
  /**
   * prepareWrite compares these values with lastWriteType, so each must be distinct.
   */
  private static final int LOCATION_RAW = 8;

}

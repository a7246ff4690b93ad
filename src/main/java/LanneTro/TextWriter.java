/*
 * Wraps a PropertyList parser (buffer) and a RowFormatter (formatter) behind one configurable
 * object. readContent feeds text into the parser from a file, a stream or the stored content, and
 * the write methods send output through the formatter. Most accessors forward to buffer, and
 * handleConfig maps named text options onto buffer, formatter or this object's own flags. Before
 * the first write, ensureInitialized gives the formatter its output file, stream and close flag
 * and writes the declaration held in options; flush and reset clear that state, so the next write
 * sets it up again. The log callbacks are forwarded to the host when it is an XmlWriter2.
 */
package LanneTro;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class TextWriter extends SecurityProviderBase implements EventSink5, ErrorCallback2 {
  /**
   * Receives all input text and answers most of the queries and settings below.
   */
  private PropertyList buffer;
  private RowFormatter formatter;

  /**
   * Read by ensureInitialized on each output setup; it must not be null, because both reset and
   * ensureInitialized dereference it.
   */
  private XmlDeclaration options = new XmlDeclaration();
  private String name = "";
  /**
   * Text that readContent parses when neither an input stream nor a file name is set.
   */
  private StringBuilder content = new StringBuilder();
  private String fileName = "";
  private String outputFileName = "";
  /**
   * When false, ensureInitialized refuses an output file that already exists; reset sets it back
   * to false.
   */
  private boolean overwrite;
  /**
   * Set by readContent to say that its finally block must close the input stream and drop it.
   */
  private boolean fileOpened = false;
  private boolean fileChanged = false;
  /**
   * True once ensureInitialized has configured the formatter; flush and reset clear it.
   */
  private boolean initialized = false;

  /**
   * Stream supplied by the caller, replaced by a FileInputStream when a file name is set;
   * readContent sets it to null after closing it.
   */
  private java.io.InputStream inputStream = null;
  private java.io.OutputStream outputStream = null;

  /**
   * Decides whether readContent closes a stream supplied by the caller; a stream opened from
   * fileName is closed in either case.
   */
  private boolean closeInputAfterProcess = true;
  /**
   * Handed to the formatter in ensureInitialized; both CloseStream and
   * CloseOutputStreamAfterProcess set it.
   */
  private boolean closeOutputAfterProcess = true;

  /**
   * Non-null only when the host is an XmlWriter2; without it every log callback does nothing.
   */
  private XmlWriter2 listener = null;

  /**
   * Set by the wrapper while it applies its defaults.
   */
  public boolean initializing = false;

  /**
   * The host also serves as the provider, as the connection's own writer is made.
   */
  public TextWriter(final Object host) { this(host, host); }

  public TextWriter(final Object host, final Object provider) {
    super(provider);

    if (host instanceof XmlWriter2) {
      listener = (XmlWriter2) host;
    }

    // Both helpers must exist before reset runs, because reset calls endInput and reset on them.
    buffer = new PropertyList(this, provider);
    formatter = new RowFormatter(this, provider);

    // A DriverException from this first reset is discarded, so construction does not fail on it.
    try {
      reset();
    }
    catch (DriverException dexc) {
    }
  }

  @Override
  public void cleanup(boolean fromFinalizer) {
    // Releases the parser, then the formatter, then the base class, passing on whether the call
    // comes from a finalizer.
    buffer.dispose(fromFinalizer);
    formatter.cleanup(fromFinalizer);
    super.cleanup(fromFinalizer);
  }

  public void setAutoFlush(boolean value) {
    // Forwards to the inherited setForcedManaged; this class stores no flag of its own for it.
    setForcedManaged(value);
  }

  /**
   * Gets or sets a configuration setting given as text, through handleConfig.
   */
  public String encryptValue(String setting) throws DriverException {
    return config(setting);
  }

  /**
   * This accessor and the similar ones below only read or write parser properties; their values
   * are not kept in this class.
   */
  public boolean isBuffering() {
    return buffer.getBuildDom();
  }

  public void setTrimmed(boolean value) {
    buffer.setBuildDom(value);
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getFormattedOutput() {
    // Converts the formatter's collected output bytes into a String through StringUtil5 on every
    // call.
    return StringUtil5.bytesToString(formatter.getOutput());
  }

  public void setContent(String content) {
    // Replaces the stored text instead of appending to it.
    this.content = new StringBuilder();
    this.content.append(content);
  }

  public String getFileName() {
    return fileName;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public String getOutputFileName() {
    return outputFileName;
  }

  public void setOutputFileName(String outputFileName) {
    this.outputFileName = outputFileName;
  }

  public boolean isOverwrite() {
    return overwrite;
  }

  public void setOverwrite(boolean overwrite) {
    this.overwrite = overwrite;
  }

  public boolean isOpen() {
    return buffer.getTrackElements();
  }

  public void setIgnoreEmpty(boolean value) {
    buffer.setTrackElements(value);
  }

  public Vector getColumns() {
    return buffer.getChildNodes();
  }

  public Vector getRows() {
    return new Vector();
  }

  public String getRawText() {
    return buffer.getNodeName();
  }

  public void setHeader(String value) {
    if (!StringUtil5.isEmpty(value)) {
      throw new DriverException(702, "Not yet implemented.");
    }
  }

  public String getHeader() {
    return buffer.getParentName();
  }

  public String getFooter() {
    return buffer.getXPathValue();
  }

  public void setFooter(String value) throws DriverException {
    // Hands the value to the parser's requirePath, which may throw DriverException.
    buffer.requirePath(value);
  }

  public String getSeparator() {
    return buffer.getStartTagText();
  }

  public void setSeparator(String value) {
    if (!StringUtil5.isEmpty(value)) {
      throw new DriverException(702, "Not yet implemented.");
    }
  }

  public String getTerminator() {
    return buffer.getNodeBuffer();
  }

  public void setQuote(String value) {
    if (!StringUtil5.isEmpty(value)) {
      throw new DriverException(702, "Not yet implemented.");
    }
  }

  public String getQuote() {
    return buffer.getNodeTag();
  }

  public String getEscape() {
    return buffer.getNodeLabel();
  }

  public void setEscape(String value) {
    if (!StringUtil5.isEmpty(value)) {
      throw new DriverException(702, "Not yet implemented.");
    }
  }

  public Vector getColumnNames() {
    return buffer.getNamespaces();
  }

  public Vector getRowNames() {
    return buffer.getCurrentAttributes();
  }

  /**
   * @return the options
   */
  public XmlDeclaration getOptions() {
    return options;
  }

  /**
   * @param options the options to set
   */
  public void setOptions(XmlDeclaration options) {
    // After a replacement, reset and ensureInitialized act on the new object; passing null makes
    // both of them throw NullPointerException.
    this.options = options;
  }

  /**
   * Clears the names, content, options and flags and ends the parser's input, but leaves
   * inputStream, outputStream, both close flags and the listener as they were.
   */
  public void reset() throws DriverException {
    name = "";
    content = new StringBuilder();
    fileName = "";
    outputFileName = "";
    options.reset();
    overwrite = false;
    fileOpened = false;
    fileChanged = false;
    initialized = false;

    buffer.endInput();
    formatter.reset();
  }

  /**
   * Picks its source in this order: fileName when it has length, which overrides any stream that
   * was set; then inputStream; then the stored content.
   */
  public void readContent() throws DriverException {
    String data;

    // With no stream and no file name, the content set through setContent is parsed as the input text.
    if (inputStream == null && getStringLength(fileName) <= 0) {
      // read from XML string
      buffer.parseText(content.toString());
    }
    else {
      // read from file or stream
      try {
        // Ends any earlier input before new text arrives from a file or stream; the content-string
        // path skips this step.
        buffer.endInput();

        // The file branch overwrites inputStream, so a stream set by the caller is neither read
        // nor closed on this path.
        if (getStringLength(fileName) > 0) {
          // read from file, and close the file after processing
          inputStream = new java.io.FileInputStream(fileName);
          fileOpened = true;
        }
        else {
          // read via input stream, close stream if instructed to do so
          fileOpened = closeInputAfterProcess;
        }

        // Decodes the stream with getEncoding() through NetworkUtils, then reads at most 0x20000
        // (131072) chars at a time.
        BufferedReader reader = NetworkUtils.newReader(inputStream, getEncoding());
        char[] buf = new char[0x20000];
        int count;
        // read returns -1 at end of input, so each positive count is one chunk that is parsed at
        // once; a 300000-char file can arrive as 131072, 131072 and 37856 chars.
        while ((count = reader.read(buf, 0, buf.length)) > 0) {
          data = new String(buf, 0, count);
          // The check runs on every chunk, so a U+FEFF at the start of any chunk, not only the
          // first, is dropped before parsing.
          if (data.startsWith("\uFEFF")) {
            // omit UTF-8 byte order mark
            data = data.substring(1);
          }
          buffer.parseText(data);
        }
      }
      catch (java.io.IOException ioexc) {
        // Wraps the I/O failure as DriverException code 305; the message names fileName even when
        // the input came from a stream.
        throw new DriverException(305, "Can't read file \"" + fileName + "\": "
            + DriverException.messageOf(ioexc));
      }
      finally {
        // Runs on success and on failure; an error while closing is ignored, and inputStream
        // becomes null, so a stream must be set again before the next stream read.
        if (fileOpened && inputStream != null) {
          try {
            inputStream.close();
          }
          catch (java.io.IOException ioexc) {}

          inputStream = null;
        }
      }
    }
  }

  /**
   * Clearing initialized makes the next write check the output file again and write a new
   * declaration.
   */
  public void flush() throws DriverException {
    formatter.flush();
    initialized = false;
  }

  public void writeRow(String tagName, String attributes) throws DriverException {
    // Each write method calls ensureInitialized first, so the formatter has its target and
    // declaration before any row, element or text.
    ensureInitialized();
    formatter.writeRow(tagName, attributes);
  }

  public void writeEndRow() throws DriverException {
    ensureInitialized();
    formatter.writeEndRow();
  }

  public void writeElement(String element, String value, String attributes)
      throws DriverException {
    ensureInitialized();
    formatter.writeElement(element, value, attributes);
  }

  public void writeCell(String element, String value, String attributes) throws DriverException {
    // Same as writeElement, including its initialization step.
    writeElement(element, value, attributes);
  }

  public void writeHeader(String line) throws DriverException {
    ensureInitialized();
    formatter.writeHeader(line);
  }

  public void writeFooter(String line) throws DriverException {
    ensureInitialized();
    formatter.writeFooter(line);
  }

  public void writeSchema(String schemaName, String version, String style)
      throws DriverException {
    ensureInitialized();
    formatter.writeSchema(schemaName, version, style);
  }

  public void writeValues(String schemaName, String version, String style) throws DriverException {
    writeSchema(schemaName, version, style);
  }

  public void writeComment(String comment) throws DriverException {
    ensureInitialized();
    formatter.writeComment(comment);
  }

  public void writeText(String text) throws DriverException {
    ensureInitialized();
    formatter.writeText(text);
  }

  public void write(String text) throws DriverException { writeText(text); }

  public void writeUnsupported(String text) throws DriverException {
    throw new DriverException(702, "Not yet implemented.");
  }

  public void clearUnsupported() throws DriverException {
    throw new DriverException(702, "Not yet implemented.");
  }

  public void writeUnsupportedText(String text) throws DriverException {
    throw new DriverException(702, "Not yet implemented.");
  }

  public void setEscapeChars(String tagName) throws DriverException {
    // The string goes straight to the parser's parseUrl; this class handles no escapes itself.
    buffer.parseUrl(tagName);
  }

  public void setQuoteChars(String attributes) throws DriverException {
    // The string goes straight to the parser's parseDom.
    buffer.parseDom(attributes);
  }

  public void setInputStream(InputStream stream) {
    // readContent uses this only when fileName is empty, and closes it afterwards when
    // CloseInputStreamAfterProcess is true.
    inputStream = stream;
  }

  public void setOutputStream(OutputStream stream) {
    // The formatter takes this in ensureInitialized, so a new stream takes effect only before the
    // first write or after flush or reset.
    outputStream = stream;
  }

  public boolean hasColumn(String name) {
    return buffer.pathExists(name);
  }

  public boolean hasRow(String name) {
    return buffer.selectPath(name);
  }

  public String getValueOf(String name) {
    return buffer.getAttribute(name);
  }

  public void clearBuffer() {
    // Calls the parser's finish, whereas reset calls endInput.
    buffer.finish();
  }

  /**
   * Each branch answers a query with the current value as text, or applies a set; names that no
   * branch matches go to the base class.
   */
  @Override
  protected String handleConfig(ParseFeature option) throws DriverException {
    if (option.hasName("IgnoreBadAttributePrefixes")) {
      if (option.isQuery()) {
        return "" + buffer.getIgnoreBadAttrPrefixes();
      }
      else {
        buffer.setIgnoreBadAttrPrefixes(option.getBoolean());
      }
    }
    else if (option.hasName("IgnoreBadElementPrefixes")) {
      if (option.isQuery()) {
        return "" + buffer.getIgnoreBadElemPrefixes();
      }
      else {
        buffer.setIgnoreBadElemPrefixes(option.getBoolean());
      }
    }
    else if (option.hasName("CacheContent")) {
      if (option.isQuery()) {
        return "" + buffer.getCacheContent();
      }
      else {
        buffer.setCacheContent(option.getBoolean());
      }
    }
    else if (option.hasName("HTMLComments")) {
      // HTMLComments, ErrorOnEmptyAttr and CheckPendingException pass the whole option, query or
      // set, to the parser's config and return its answer.
      return buffer.config(option);
    }
    else if (option.hasName("ResolveXPathOnSet")) {
      if (option.isQuery()) {
        return "" + buffer.getResolveXPath();
      }
      else {
        buffer.setResolveXPath(option.getBoolean());
      }
    }
    else if (option.hasName("CustomNamespace")) {
      if (option.isQuery()) {
        // CustomNamespace has no readable value: a query returns an empty string, and each set
        // adds one namespace.
        return "";
      }
      else {
        buffer.addCustomNamespace(option.getValue());
      }
    }
    else if (option.hasName("PreserveWhitespace")) {
      if (option.isQuery()) {
        return "" + buffer.getPreserveWhitespace();
      }
      else {
        buffer.setPreserveWhitespace(option.getBoolean());
      }
    }
    else if (option.hasName("ErrorOnEmptyAttr")) {
      return buffer.config(option);
    }
    else if (option.hasName("HasXPath") && !option.isQuery()) {
      // HasXPath matches only a set, whose value is a path, and the answer is whether it exists,
      // such as "true"; a query under this name reaches the base class.
      return "" + buffer.pathExists(option.getValue());
    }
    else if (option.hasName("CheckPendingException")) {
      return buffer.config(option);
    }
    else if (option.hasName("AllowLeadingDigit")) {
      if (option.isQuery()) {
        return "" + buffer.getAllowLeadingDigit();
      }
      else {
        buffer.setAllowLeadingDigit(option.getBoolean());
      }
    }
    else if (option.hasName("FlushOnEOL")) {
      if (option.isQuery()) {
        return "" + buffer.getHandleNewlines();
      }
      else {
        buffer.setHandleNewlines(option.getBoolean());
      }
    }
    else if (option.hasName("XContents") && option.isQuery()) {
      // XContents matches only a query; a set under this name falls through to the base class, and
      // so does a set of RawText.
      return buffer.getEndTagText();
    }
    else if (option.hasName("CloseInputStreamAfterProcess")) {
      if (option.isQuery()) {
        return "" + closeInputAfterProcess;
      }
      else {
        closeInputAfterProcess = option.getBoolean();
      }
    }
    else if (option.hasName("CloseStream") || option.hasName("CloseOutputStreamAfterProcess")) {
      if (option.isQuery()) {
        return "" + closeOutputAfterProcess;
      }
      else {
        closeOutputAfterProcess = option.getBoolean();
      }
    }
    else if (option.hasName("QuoteChar")) {
      if (option.isQuery()) {
        return "" + formatter.getQuoteChar();
      }
      else {
        // Only the first character of the value is kept; an empty value throws
        // StringIndexOutOfBoundsException from charAt.
        formatter.setQuoteChar(option.getValue().charAt(0));
      }
    }
    else if (option.hasName("EOL")) {
      if (option.isQuery()) {
        return "" + formatter.getEol();
      }
      else {
        formatter.setEol(option.getValue());
      }
    }
    else if (option.hasName("Indent")) {
      if (option.isQuery()) {
        return "" + formatter.getIndent();
      }
      else {
        formatter.setIndent(option.getValue());
      }
    }
    else if (option.hasName("ExtraSpaceChars")) {
      if (option.isQuery()) {
        return "" + buffer.getExtraWhitespaceChars();
      }
      else {
        buffer.setExtraWhitespaceChars(option.getValue());
      }
    }
    else if (option.hasName("ExtraNameChars")) {
      if (option.isQuery()) {
        return "" + buffer.getExtraNameStartChars();
      }
      else {
        buffer.setExtraNameStartChars(option.getValue());
      }
    }
    else if (option.hasName("Offset")) {
      // Offset is read-only: a set matches this branch, changes nothing and returns an empty
      // string.
      if (option.isQuery()) {
        return "" + buffer.getPosition();
      }
    }
    else if (option.hasName("IncludeElementPrefix")) {
      if (option.isQuery()) {
        return "" + buffer.getKeepPrefix();
      }
      else {
        buffer.setKeepPrefix(option.getBoolean());
      }
    }
    else if (option.hasName("DisableEvalEntityEvent")) {
      if (option.isQuery()) {
        return "" + buffer.getKeepEntities();
      }
      else {
        buffer.setKeepEntities(option.getBoolean());
      }
    }
    else if (option.hasName("FireAttributeEvent")) {
      if (option.isQuery()) {
        return "" + buffer.getStoreAttributes();
      }
      else {
        buffer.setStoreAttributes(option.getBoolean());
      }
    }
    else if (option.hasName("StringProcessingOptions")) {
      if (option.isQuery()) {
        return "" + buffer.getEntityMode();
      }
      else {
        // This value is read with getInt, unlike the boolean and text options around it.
        buffer.setEntityMode(option.getInt());
      }
    }
    else if (option.hasName("RawText") && option.isQuery()) {
      return buffer.getRawText();
    }
    else {
      return super.handleConfig(option);
    }

    // Reached after each set that this method handles itself, so those sets answer with an empty
    // string.
    return "";
  }

  /**
   * Prepares the formatter and emits the XML declaration once before output.
   * 
   * @throws DriverException
   */
  private void ensureInitialized() {
    // initialized is set only at the end, so an exception here leaves it false and the next write
    // tries the setup again.
    if (!initialized) {
      if (getStringLength(outputFileName) > 0) {
        File file = new File(outputFileName);
        // With Overwrite false, an existing output file stops setup with code 304 before the
        // formatter is touched; when there is no output file name, the check is skipped.
        if (!overwrite && file.exists()) {
          throw new DriverException(304, "OutputFile already exists and Overwrite is False.");
        }
      }

      // The file name, stream and close flag are handed over again on each setup, so changes made
      // after the first write wait for flush or reset.
      formatter.setOutputFile(outputFileName);
      formatter.setOutputStream(outputStream);
      formatter.setCloseStream(closeOutputAfterProcess);

      // The declaration is written unless options reports no version; the middle argument says
      // only whether an encoding is set, not which one.
      if (!options.hasNoVersion()) {
        formatter.writeDeclaration(options.getVersion(), !StringUtil5.isEmpty(options.getEncoding()), options.isStandalone());
      }

      initialized = true;
    }
  }

  // /////////////////////////////////////////////////////////////////////////////////////////////////////
  // Event callbacks forwarded to the listener
  // /////////////////////////////////////////////////////////////////////////////////////////////////////

  public void logTrace(String value) {
    // Each callback below forwards to one listener method: logTrace starts an element, logDebug
    // ends one, logWarn writes a comment and logFatal writes a processing instruction.
    if (listener != null) {
      listener.startElement(value);
    }
  }

  public void writeAttributeValue(String name, String value) {
    if (listener != null) {
      listener.writeAttributeValue(name, value);
    }
  }

  public void logInfo(String value) {
    if (listener != null) {
      listener.writeText(value);
    }
  }

  public void logWarn(String value) {
    if (listener != null) {
      listener.writeComment(value);
    }
  }

  public void logList(String name, String[] names) {
    if (listener != null) {
      listener.writeList(name, names);
    }
  }

  public void logRecordTo(String name, String name2, String value, boolean empty) {
    if (listener != null) {
      // logRecordTo becomes writeElementOption with its arguments in the same order.
      listener.writeElementOption(name, name2, value, empty);
    }
  }

  public void logRecord(String name, String value, String name2, boolean empty) {
    if (listener != null) {
      // logRecord becomes writeAttribute, passing name, value and then name2.
      listener.writeAttribute(name, value, name2, empty);
    }
  }

  public void logFatal(String value) {
    if (listener != null) {
      listener.writeProcessingInstruction(value);
    }
  }

  public void logDebug(String value) {
    if (listener != null) {
      listener.endElement(value);
    }
  }

  public void logPair(String key, String value) {
    if (listener != null) {
      listener.writeNamespace(key, value);
    }
  }

  public void logError(String value) {
    if (listener != null) {
      // logError becomes writeCdata.
      listener.writeCdata(value);
    }
  }

  @Override
  public void logCoded(int count, String title) {
    if (listener != null) {
      // logCoded passes its count and title on to writeError.
      listener.writeError(count, title);
    }
  }
}

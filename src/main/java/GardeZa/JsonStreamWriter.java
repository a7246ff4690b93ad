/*
 * Combines a JSON reader and a streaming JSON writer in one component. Reading goes through the
 * JsonParser engine: readInputFile feeds it a file, a caller-supplied stream or the text in
 * propertyName, and the path methods then query and move through the parsed document. Writing goes
 * through writeInternal, which checks each action against the JsonWriter3 state, inserts commas,
 * escapes or formats tokens, and sends them to a file, a stream or the in-memory output. Reaching
 * state 4 marks a complete document and closes the output. Parser log callbacks and each written
 * fragment go to the ParameterListener given at construction.
 */
package GardeZa;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class JsonStreamWriter extends ComponentBase implements LogListener {
  
  private JsonParser engine;
  private String propertyName = "";
  private StringBuilder output = new StringBuilder();
  
  private String inputPath = "";
  private String outputPath = "";
  private boolean started, inputOpened = false, outputOpened = false;
  private InputStream inputStream = null;
  private OutputStream outputStream = null;
  private boolean closeInputAfterProcess = true, closeOutputAfterProcess = true;
  private String validationRule = "";
  private boolean atStart = true;
  
  private JsonWriter3 stateMachine = new JsonWriter3();
  
  private ParameterListener eventListener;
  
  /**
   * Only a ParameterListener argument is kept as the listener; any other value leaves events
   * unsent. Errors from the initial reset are ignored.
   */
  public JsonStreamWriter(Object InitParams, Object parent) {
    super(parent);
    if (InitParams instanceof ParameterListener)
      this.eventListener = (ParameterListener)InitParams;

    engine = new JsonParser(this, settings);
    settings.setCharset("UTF-8");
    try {
      reset();
    }
    catch (CodedException2 ce) {
    }
  }
  
  public void setCacheContent(boolean cache) {
    this.engine.setCacheContent(cache);
  }

  public void setPropertyName(String name) {
    propertyName = name;
  }
  
  public String getOutput() {
    return output.toString();
  }

  public String getCurrentPath() {
    return this.engine.getCurrentXPath();
  }

  public int getStackDepth() {
    return this.engine.getDepth();
  }

  public String getPathName() {
    return this.engine.getElementName();
  }
  
  /**
   * The string goes to the parser's setPath, the same call setXPath uses, and is not parsed as a
   * document.
   */
  public void processString(String json) throws CodedException2 {
    this.engine.setPath(json);
  };
  
  public String getErrorMessage() {
    return this.engine.getKeyName();
  }
  
  /**
   * Reads the StringProcessingOptions value back from the parser and parses it as an int, so a
   * non-numeric value throws NumberFormatException.
   */
  public int getIndex() {
    return Integer.parseInt(this.engine.setOption("StringProcessingOptions"));
  }

  /**
   * Sets the parser mode, which is what writing the StringProcessingOptions setting does.
   */
  public void setDepth(int depth) {
    this.engine.setMode(depth);
  }

  public void setFireEvents(boolean fireEvents) {
    this.engine.setShowXTextForComplexElement(fireEvents);
  }

  /**
   * Clears the reading and writing state and the output text, but leaves the stream fields, the
   * close-after-process flags and the listener as they are.
   */
  public void reset() throws CodedException2 {
    validationRule = "";
    propertyName = "";
    output = new StringBuilder();
    inputPath = "";
    outputPath = "";
    started = false;
    atStart = true;
    inputOpened = false;
    outputOpened = false;
    
    engine.reset();
    stateMachine.reset();
  }
  
  public void readInputFile() throws CodedException2 {
    // Input is chosen in order: a non-empty inputPath is opened as a file, else an existing
    // inputStream is read, else propertyName itself is parsed as the JSON text.
    if (inputStream != null || lengthOf(inputPath) > 0) {
      try {
        engine.reset();
        if (lengthOf(inputPath) > 0) {
          inputStream = new FileInputStream(inputPath);
          inputOpened = true;
        }
        else {
          // For a caller's stream, inputOpened serves as the close-when-done flag and follows
          // closeInputAfterProcess.
          inputOpened = closeInputAfterProcess;
        }
        BufferedReader br = ArrayUtil.newReader(inputStream, settings.getCharset());
        // Text is read and parsed in chunks of up to 131072 characters.
        final int MAX_CHARS_TO_READ = 1024 * 128;
        int charsRead;
        char[] charbuf = new char[MAX_CHARS_TO_READ];
        while ((charsRead = br.read(charbuf, 0, charbuf.length)) > 0) {
          String strXml = new String(charbuf, 0, charsRead);
          // A leading byte order mark is dropped before the chunk reaches the parser.
          if (strXml.startsWith("\uFEFF")) {
            strXml = strXml.substring(1);
          }

          this.engine.parse(strXml);
        }
      }
      catch (IOException ex) {
        throw new CodedException2(305, "Can't read file \"" + inputPath + "\": " + CodedException2.messageOf(ex));
      }
      finally {
        // Files opened here are always closed, and a caller's stream only when
        // closeInputAfterProcess was set; the field is cleared after closing.
        if (inputOpened && inputStream != null) {
          try {
            inputStream.close();
          }
          catch (IOException ioe) { }
          inputStream = null;
        }
      }
    }
    else {
      engine.parse(propertyName);
    }
    // When validationRule is set and names a path in the parsed document, the parser moves there
    // and the key name it reports is thrown with code 0.
    if (validationRule.length() > 0)
      if (this.engine.containsPath(validationRule)) {
        this.engine.setPath(validationRule);
        throw new CodedException2(0, this.engine.getKeyName());
      }
    
  }

  public void writeObjectStart() throws CodedException2 {
    writeInternal("{", 0);
  }
  
  public void writeObjectEnd() throws CodedException2 {
    writeInternal("}", 1);
  }
  
  public void writeName(String name) throws CodedException2 {
    writeInternal(name, 4);
  }
  
  /**
   * Maps public token types to internal action codes: 2 string, 3 number, 4 boolean, 5 null; every
   * other type is written raw. Booleans are lowercased and trimmed first, so " TRUE " passes
   * validation.
   */
  public void writeToken(String token, int type) throws CodedException2 {
    int index;
    switch (type) {
      case 2:
        index = 5; break;
      case 3:
        index = 6; break;
      case 4:
        index = 7; token = token.toLowerCase().trim(); break;
      case 5:
        index = 8; break;
      // also handle 0, 1 & 6 case
      case 0: 
      case 6: 
      case 1: 
      default:
        index = 9; break;
    }

    writeInternal(token, index);
  }
  
  public void writeProperty(String name, String value, int type) throws CodedException2 {
    writeName(name);
    writeToken(value, type);
  }
  
  public boolean hasOption(String optionName) {
    return this.engine.hasXPath(optionName);
  }

  @Override
  protected String handleConfigProperty(KeyValueOption option) throws CodedException2 {
    // When queried as a flag, each option returns its current value as a string; otherwise the
    // option is set and an empty string is returned. Unknown names go to the base class.
    if (option.matches("CacheContent")) {
      if (option.isFlag())
        return "" + this.engine.isCacheContent();
      else
        this.engine.setCacheContent(option.getBoolean());
    }
    else if (option.matches("ReturnRawString")) {
      // ReturnRawString is the inverse of the parser's unquote setting.
      if (option.isFlag())
        return "" + !(this.engine.isUnquoteStrings());
      else
        this.engine.setUnquoteStrings(! option.getBoolean());
    }
    else if (option.matches("IgnoreExtraChars")) {
      if (option.isFlag())
        return "" + this.engine.isIgnoreExtraChars();
      else
        this.engine.setIgnoreExtraChars(option.getBoolean());
    }
    else if (option.matches("FireEventsOnBrackets")) {
      if (option.isFlag())
        return "" + this.engine.isFireEventsOnBrackets();
      else
        this.engine.setFireEventsOnBrackets(option.getBoolean());
    }
    else if (option.matches("XPathZeroBased")) {
      if (option.isFlag())
        return "" + this.engine.isXPathZeroBased();
      else
        this.engine.setXPathZeroBased(option.getBoolean());
    }
    else if (option.matches("TrackNameStackIndexes")) {
      if (option.isFlag())
        return "" + this.engine.isTrackNameStackIndexes();
      else
        this.engine.setTrackNameStackIndexes(option.getBoolean());
    }
    else if (option.matches("FireEndElementBeforeStackUpdate")) {
      if (option.isFlag())
        return "" + this.engine.isFireEndElementBeforeStackUpdate();
      else
        this.engine.setFireEndElementBeforeStackUpdate(option.getBoolean());
    }
    else if (option.matches("StringProcessingOptions")) {
      if (option.isFlag())
        return "" + this.getIndex();
      else
        this.setDepth(option.getInt());
    }
    else if (option.matches("XpathNotation")) {
      if (option.isFlag())
        return "" + this.engine.getXpathNotation();
      else
        this.engine.setXpathNotation(option.getInt());
    }
    else if (option.matches("CloseInputStreamAfterProcess")) {
      // Specifies whether to close the InputStream after the data has been processed.
      if (option.isFlag())
        return "" + this.closeInputAfterProcess;
      else
        this.closeInputAfterProcess = option.getBoolean();
    }
    else if (option.matches("CloseOutputStreamAfterProcess")) {
      // Specifies whether to close the OutputStream after the data has been processed.
      if (option.isFlag())
        return "" + this.closeOutputAfterProcess;
      else
        this.closeOutputAfterProcess = option.getBoolean();
    }
    else if (option.matches("ShowXTextForComplexElement")) {
      if (option.isFlag())
        return "" + this.engine.isShowXTextForComplexElement();
      else
        this.engine.setShowXTextForComplexElement(option.getBoolean());
    }
    else {
      return super.handleConfigProperty(option);
    }
    return "";
  }
  
  @Override
  public void close(boolean closeParent) {
    // The parser is released before the base close runs.
    if (this.engine != null)
      this.engine.release();
    super.close(closeParent);
  }
  
  @Override
  public void onError(int errorCode, String errorMessage) {
    // Log callbacks reach the listener only when one was given at construction; otherwise they are
    // dropped.
    if (this.eventListener != null)
      this.eventListener.onIndexedValue(errorCode, errorMessage);
  }

  public void onInfo(String infoText) {
    if (this.eventListener != null)
      this.eventListener.onValueA(infoText);
  }

  public void onWarning(String warnText) {
    if (this.eventListener != null)
      this.eventListener.onValueB(warnText);
  }

  public void onNotice(String noticeText) {
    if (this.eventListener != null)
      this.eventListener.onValueC(noticeText);
  }

  public void onDebug(String debugText) {
    if (this.eventListener != null)
      this.eventListener.onValueD(debugText);
  }

  public void fireEnd(String text) {
    if (this.eventListener != null)
      this.eventListener.onValueE(text);
  }
  
  
  
  // Helpers
  private void writeInternal(String token, int type) {
    // Action codes are 0 start object, 1 end object, 2 start array, 3 end array, 4 property name,
    // and 5 to 9 values. States are 0 empty, 1 in object, 2 after a property name, 3 in array and
    // 4 complete.
    boolean isData = (type >= 5 && type <= 9);
    
    int currentType = stateMachine.getType();
    validateAction(currentType, type);
    
    // The first action of a document opens the output.
    if (currentType == 0)
      openOutputFile();

    // A comma goes before a property in an object, or before a value or nested container in an
    // array, once the container already holds an item. For example, after {"a":1 the count is 1,
    // so writing name b emits a comma first.
    boolean emitComma = (currentType == 1 && type == 4 && stateMachine.getCount() > 0) ||
        (currentType == 3 && (isData || type == 0 || type == 2) && stateMachine.getCount() > 0);
    if (emitComma) {
      emit(",");
    }
    
    switch (type) {
      case 0: // Start of object
        // A nested container counts as one item of its parent, so the parent's count is
        // incremented before the push.
        if (stateMachine.hasCurrent())
          stateMachine.increment();
        stateMachine.push(0);
        stateMachine.setType(1);
        break;
      case 1: // end of object
        stateMachine.pop();
        break;
      case 2: // Start of array
        if (stateMachine.hasCurrent())
          stateMachine.increment();
        stateMachine.push(1);
        break;
      case 3: // end of array
        stateMachine.pop();
        break;
      case 4: // Property
        token = "\"" + stateMachine.escapeString(token) + "\":";
        break;
      case 5: // string
        token = "\"" + stateMachine.escapeString(token) + "\"";
        break;
      case 6: // Numeric
        token = stateMachine.formatNumber(token);
        break;
      case 7: // bool. Validate
        if (! token.equals("true") && ! token.equals("false"))
          throw new CodedException2(10232, "Bool values must be either 'true' or 'false'.");
        break;
      case 8: // null
        token = "null";
      default:
        break;
    }
    
    emit(token);
    
    // After a value or a container end, no enclosing container means the document is complete. A
    // value that follows a property name returns the object to its in-object state.
    if (isData || type == 1 || type == 3) {
      if (! stateMachine.hasCurrent())
        stateMachine.setType(4);
      else if (stateMachine.getType() == 2)
        stateMachine.setType(1);
    }
    
    // A property name moves the object to the after-name state, so the next action must be a
    // value.
    if (type == 4) // Property
      stateMachine.setType(2);
    
    // Values count toward the current container, and that count drives the comma check for the
    // next item.
    if (stateMachine.hasCurrent() && isData)
      stateMachine.increment();
    
    // Reaching the complete state flushes the output and, when this component owns it, closes it;
    // validateAction refuses any later write.
    if (stateMachine.getType() == 4) {
      closeOutputFile();
    }
  }
  
  private void validateAction(int currentType, int type) {
    switch (currentType) {
      case 0: // Nothing written yet.
        if (type == 1 || type == 3 || type == 4) // endObject || endArray || Property
          throw new CodedException2(10232, "Invalid Action: EndObject, EndArray and Property operations are not permitted in the current state.");
        break;
      case 1: // inside an object
        if (type != 4 && type != 1)
          throw new CodedException2(10232, "Invalid Action: Only properties may be written in the current state.");
        break;
      case 2: // after property name inside an object. Action must be a value.
        if (type == 1 || type == 3 || type == 4) // endObject || endArray || Property
          throw new CodedException2(10232, "Invalid Action: EndObject, EndArray and Property operations are not allowed in the current state.");
        break;
      case 3: // Inside an array
        if (type == 1 || type == 4) // endObject || Property
          throw new CodedException2(10232, "Invalid Action: EndObject and Property operations are not allowed in the current state.");
        break;
      case 4: // Document complete.
        throw new CodedException2(10232, "Invalid Action: Data cannot be written in the current state.");
      default:
        break;
    }
  }
  
  private void openOutputFile() {
    // A non-empty outputPath is opened as a new file and closed when the document ends. A caller's
    // stream is closed only if closeOutputAfterProcess is set. With neither, the in-memory output
    // is cleared so it holds only the new document.
    if (outputStream != null || lengthOf(outputPath) > 0) {
      try {
        if (lengthOf(outputPath) > 0) {
          outputStream = new FileOutputStream(outputPath);
          outputOpened = true;
        }
        else {
          outputOpened = closeOutputAfterProcess;
        }
      }
      catch (IOException ioe) {
        throw new CodedException2(305, "Cannot write file \"" + outputPath + "\": " + CodedException2.messageOf(ioe));
      }
    }
    else {
      output.setLength(0);
    }
  }
  
  private void emit(String data) {
    // Every fragment goes to the listener first, then to the stream in the fallback charset or to
    // the in-memory output.
    fireEnd(data);
    if (outputStream != null) {
      try {
        outputStream.write(ByteUtil2.getBytes(data, settings.getFallbackCharset()));
      }
      catch (IOException ioe) {
        throw new CodedException2(305, "Cannot write file \"" + outputPath + "\": " + CodedException2.messageOf(ioe));
      }
    }
    else {
      output.append(data);
    }
  }
  
  private void closeOutputFile() {
    // The stream is always flushed, but it is closed and dropped only when this component owns it.
    if (outputStream != null) {
      try {
        outputStream.flush();
      }
      catch (IOException e) { }
    }
    if (outputOpened && outputStream != null) {
      try {
        outputStream.close();
      }
      catch (IOException ioe) { }
      outputStream = null;
    }
  }
  
  

  // Reading the parsed document

  public void setXPath(String path) throws CodedException2 { processString(path); }

  public String getXPath() { return getCurrentPath(); }

  /** Makes the node at the path, absolute or relative to the current one, current if it exists. */
  public boolean moveTo(String path) { return hasOption(path); }

  public String getElementName() { return getPathName(); }

  /** The text of the current node, as the parser gives it. */
  public String getNodeText() {
    return this.engine.getValue();
  }

  public String getElementValue() { return getNodeText(); }
}

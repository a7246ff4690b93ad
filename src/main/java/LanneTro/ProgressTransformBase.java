/*
 * Keeps transform, logging and progress settings for a processor, exposes them as config
 * properties, and relays progress and listener calls through a few shared counters. reset restores
 * the defaults and registers the object as its own listener, so the listener methods at the end
 * feed back into the setters and progress methods above. The Transform property relies on
 * TransformOptions being set first: its comma-separated text supplies the transform type, sub type
 * and inclusive namespaces used to build the transform from the property value. The two hooks
 * logMessage and reportProgress do nothing here.
 */
package LanneTro;

class ProgressTransformBase extends ProcessorBase implements ProgressListener {
  // Members
  protected boolean preserveWhitespace;
  protected boolean normalizeLineEndings;
  protected boolean readFromProgressEvent;
  protected boolean fineProgress;
  protected boolean writeToProgressEvent;
  protected boolean validateOutput;
  protected int logLevel;
  /**
   * The four underscore counters are shared by the progress and listener methods and set to zero
   * by reset.
   */
  protected long _bytesProcessed;
  protected int _currentProgress;
  protected int _startProgress;
  protected int _endProgress;
  /**
   * Comma-separated type, sub type and inclusive namespaces read by parseTransformSpec; reset does
   * not clear it.
   */
  protected TextBuilder transformOptions = new TextBuilder();
  /**
   * Receives the built transform; getConfigProperty returns its text for a Transform value.
   */
  protected TextBuilder transform = new TextBuilder();
  private TextBuilder outputText = new TextBuilder();

  /**
   * Every message that passes logIfWithinLevel ends here.
   */
  public void logMessage(String message) {
    // do nothing;
  }

  /**
   * updateProgress, reportCurrent and reportPosition all finish here; canCancel is an array, so an
   * override can write into it for the caller to read.
   */
  public void reportProgress(long bytesProcessed, int currentProgress, int maxProgress, boolean[] canCancel) {
    // do nothing;
  }

  public boolean getPreserveWhitespace() {
    return preserveWhitespace;
  }

  public void setPreserveWhitespace(boolean value) {
    preserveWhitespace = value;
  }

  public boolean getNormalizeLineEndings() {
    return normalizeLineEndings;
  }

  public void setNormalizeLineEndings(boolean value) {
    normalizeLineEndings = value;
  }

  public boolean getReadFromProgressEvent() {
    return readFromProgressEvent;
  }

  public void setReadFromProgressEvent(boolean value) {
    readFromProgressEvent = value;
  }

  public boolean getWriteToProgressEvent() {
    return writeToProgressEvent;
  }

  public void setWriteToProgressEvent(boolean value) {
    writeToProgressEvent = value;
  }

  public boolean isFineProgress() {
    return fineProgress;
  }

  public void setFineProgress(boolean fineProgress) {
    this.fineProgress = fineProgress;
  }

  public boolean isValidateOutput() {
    return this.validateOutput;
  }

  public void setValidateOutput(boolean validateOutput) {
    this.validateOutput = validateOutput;
  }

  public int getLogLevel() {
    return logLevel;
  }

  public void setLogLevel(int value) {
    logLevel = value;
  }

  /**
   * Returns the count last stored by setBytesProcessed, updateProgress or setPosition; no parser
   * state is read.
   */
  public long drainParser() {
    return _bytesProcessed;
  }

  public void setBytesProcessed(long value) {
    _bytesProcessed = value;
  }

  public int getStartProgress() {
    return _startProgress;
  }

  public void setStartProgress(int value) {
    _startProgress = value;
  }

  public int getEndProgress() {
    return _endProgress;
  }

  public void setEndProgress(int value) {
    _endProgress = value;
  }

  /**
   * With the default level 1, severity 0 or 1 reaches logMessage and severity 2 does not.
   */
  public void logIfWithinLevel(String message, int severity) {
    // Only log if within the log level.
    if (severity <= logLevel) {
      logMessage(message);
    }
  }

  public void updateProgress(long totalSize, int startProgress, int endProgress, int chunkProgress, int maxProgress, boolean[] abort) {
    _bytesProcessed = totalSize;
    _startProgress = startProgress;
    _endProgress = endProgress;
    // chunkProgress is scaled into the start..end window, multiplying before dividing: start 20,
    // end 60, chunk 50 gives 20 + 40*50/100 = 40; chunk 33 gives 20 + 1320/100 = 33 after
    // truncation.
    _currentProgress = _startProgress + ((_endProgress - _startProgress) * chunkProgress / 100);
    reportProgress(_bytesProcessed, _currentProgress, maxProgress, abort);
  }

  public void reportCurrent(int currentProgress, int maxProgress, boolean[] abort) {
    _currentProgress = currentProgress;
    reportProgress(_bytesProcessed, _currentProgress, maxProgress, abort);
  }

  /**
   * The position is only reported, not stored, so _bytesProcessed keeps its earlier value.
   */
  public void reportPosition(long value, int maxProgress, boolean[] abort) {
    reportProgress(value, _currentProgress, maxProgress, abort);
  }

  public void parseFile(String file) {
    addXmlFile(file);
  }

  public String getInput() {
    return getOutputStrings();
  }

  public void setDestination(String destination) {
    setOutputFile(destination);
  }

  /**
   * Logs the first source found, in this order: a stream with bytes available, then XML files,
   * then XML text; an exception while querying the stream is swallowed so the file and text checks
   * still run.
   */
  protected void logInputDetails() {
    // Input from a stream.
    try {
      if ((inputStream != null) && (inputStream.available() > 0)) {
        logInfo("Input source is a stream. There are " + inputStream.available() + " available bytes.");
        return;
      }
    } catch (Exception ignore) {
      // Ignore
    }

    // Input from a file.
    if (lengthOf(getXmlFiles()) > 0) {
      logInfo(concatText("Input file is: ", getXmlFiles()));
      return;
    }

    // Input as XML text.
    if (lengthOf(getOutputStrings()) > 0) {
      logInfo("Input XML is:");
      logInfo(getOutputStrings());
      logInfo("End of Input XML.");
    }
  }

  public void buildTransformValue(String value, String uri, String prefix, String inclusiveNamespace, TextBuilder output) {
    // A value whose lengthOf is under 256 and that contains no '<' is passed as plain text;
    // anything longer or with a '<' goes through setInput.
    boolean isShortValue = lengthOf(value) < 256 && (indexOfFrom(value, "<", 0) < 0);

    TransformPipe si = new TransformPipe();
    si.addTransform(uri, prefix, preserveWhitespace, normalizeLineEndings, inclusiveNamespace);
    if (isShortValue) {
      si.setInputText(value);
    } else {
      si.setInput(value, true);
    }

    // The result replaces output's text; for the Transform key output is the transform field.
    output.setText(si.getOutput());
  }

  /**
   * The parent's reset runs first, then these defaults; setListener comes last and registers this
   * object, so later listener calls come back to the methods below.
   */
  public void reset() {
    super.reset();
    preserveWhitespace = false;
    normalizeLineEndings = true;
    readFromProgressEvent = false;
    writeToProgressEvent = false;
    validateOutput = false;
    fineProgress = false;
    logLevel = 1;

    // Internal
    _bytesProcessed = 0;
    _currentProgress = 0;
    _startProgress = 0;
    _endProgress = 0;

    // Setup
    setListener(this);
  }

  /**
   * Splits transformOptions on commas: "a,b,c" gives type a, sub type b and namespaces c; fewer
   * items leave subType empty and ns untouched, and an empty list throws ConfigException 602.
   */
  private void parseTransformSpec(TextBuilder type, TextBuilder subType, TextBuilder ns) {
    ArgumentList atoms = new ArgumentList();

    // Clear out the pesky defaults
    type.clear();
    subType.clear();

    // Grab the parameters
    tokenizeInto(transformOptions.getText(), ",", atoms);

    if (atoms.size() == 0) {
      throw new ConfigException(602, "Transform type must not be empty");
    }

    // Fill in the transform type from the first param
    type.setText(atoms.getItem(0));

    // The second param is the sub type
    if (atoms.size() > 1) {
      subType.setText(atoms.getItem(1));
    }
    
    // The third param holds the inclusive namespaces
    if (atoms.size() > 2) {
      ns.setText(atoms.getItem(2));
    }
  }

  // Construction.
  public ProgressTransformBase(Object container, Object parent) {
    super(container, parent);
    // A ConfigException from reset is ignored, so construction completes even then.
    try { reset(); } catch (ConfigException ignore) {}
  }

  @Override
  protected String getConfigProperty(ConfigEntry4 ps) throws ConfigException {
    // A key-only Transform query does not match here and goes on to the later branches.
    if (ps.matchesKey("Transform") && !ps.isKeyOnly()) {
      TextBuilder type = new TextBuilder();
      TextBuilder subType = new TextBuilder();
      TextBuilder ns = new TextBuilder();

      parseTransformSpec(type, subType, ns);

      // Catches a spec whose first item is empty text, which the empty-list check in
      // parseTransformSpec does not.
      if (type.length() == 0) {
        throw new ConfigException(602, "Transform type must not be empty");
      }

      // Check for short hand notation.
      shortenTransformUri(type.getText(), type);

      // Build the transform.
      buildTransformValue(ps.getValue(), type.getText(), subType.getText(), ns.getText(), transform);
      return transform.getText();
    } else if (ps.matchesKey("TransformOptions")) {
      if (ps.isKeyOnly()) {
        return transformOptions.getText();
      }

      // Only stored; it is parsed when a Transform value is next set.
      transformOptions.setText(ps.getValue());
      return "";

    } else if (ps.matchesKey("LogLevel")) {
      if (ps.isKeyOnly()) {
        return "" + getLogLevel();
      }

      setLogLevel(ps.getInt());

    } else if (ps.matchesKey("PreserveWhitespace")) {
      if (ps.isKeyOnly()) {
        return "" + getPreserveWhitespace();
      }

      setPreserveWhitespace(ps.getBoolean());

    } else if (ps.matchesKey("NormalizeLineEndings")) {
      if (ps.isKeyOnly()) {
        return "" + getNormalizeLineEndings();
      }

      setNormalizeLineEndings(ps.getBoolean());

    } else if (ps.matchesKey("ReadFromProgressEvent")) {
      if (ps.isKeyOnly()) {
        return "" + getReadFromProgressEvent();
      }

      setReadFromProgressEvent(ps.getBoolean());

    } else if (ps.matchesKey("WriteToProgressEvent")) {
      if (ps.isKeyOnly()) {
        return "" + getWriteToProgressEvent();
      }

      setWriteToProgressEvent(ps.getBoolean());

    } else {
      return super.getConfigProperty(ps);
    }

    return "";
  }

  // The progress listener's calls, handed on to the members above.

  public void onMessage(String message, int code) { logIfWithinLevel(message, code); }

  public void onStart(int progress) { setStartProgress(progress); }

  public void onEnd(int progress) { setEndProgress(progress); }

  /**
   * getCurrent and getMaximum return the start and end bounds, not _currentProgress.
   */
  public int getCurrent() { return getStartProgress(); }

  public int getMaximum() { return getEndProgress(); }

  public long getPosition() { return drainParser(); }

  public void setPosition(long position) { setBytesProcessed(position); }

  /**
   * Arguments pass in order, so current becomes startProgress, maximum endProgress, start
   * chunkProgress and end maxProgress.
   */
  public void reportRange(long position, int current, int maximum, int start, int end, boolean[] flags) {
    updateProgress(position, current, maximum, start, end, flags);
  }

  /**
   * type is passed on as maxProgress.
   */
  public void reportStep(long position, int type, boolean[] flags) { reportPosition(position, type, flags); }

  /**
   * id becomes the current progress and kind the maximum.
   */
  public void fireEvent(int id, int kind, boolean[] flags) { reportCurrent(id, kind, flags); }

  public boolean hasInput() { return getReadFromProgressEvent(); }

  /**
   * The input-done state lives in fineProgress, so setFineProgress and setInputDone change the
   * same flag.
   */
  public boolean isInputDone() { return isFineProgress(); }

  public void setInputDone(boolean done) { setFineProgress(done); }

  public String getInputText() { return getOutputStrings(); }

  /**
   * Adds to the parent's output strings, which getInputText and getInput then return.
   */
  public void setInputText(String text) { addOutputString(text); }

  public boolean hasOutput() { return getWriteToProgressEvent(); }

  /**
   * The output-active state lives in validateOutput.
   */
  public boolean isOutputActive() { return isValidateOutput(); }

  public void setOutputActive(boolean active) { setValidateOutput(active); }

  /**
   * Holds the latest piece of output for the progress event that follows.
   */
  public void setOutputText(String text) { outputText.setText(text); }

  public int getLevel() { return getLogLevel(); }
}

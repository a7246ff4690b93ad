/*
 * Wraps a namespace-aware XML parser with settings and progress state, and exposes them by key
 * through getConfigProperty. A "Transform" key with a value runs transformText on that value and
 * returns the output. Progress calls store byte position and percentage bounds, work out the
 * current percentage, and pass it to the reportProgress hook. The StreamCursor methods at the end
 * forward to the accessors above. The constructor calls reset2, which restores the defaults and
 * registers this object as its own handler.
 */
package LanneTro;

class XmlTransformer extends NamespaceXmlParser implements StreamCursor {
   protected boolean preserveWhitespace2;
   protected boolean normalizeLineEndings;
   protected boolean readFromProgressEvent;
   protected boolean trimEnabled;
   protected boolean writeToProgressEvent;
   protected boolean progressEventsEnabled;
   protected int logLevel;
   protected long progressPosition;
   protected int currentProgress;
   protected int minProgress;
   protected int maxProgress;

   /**
    * Does nothing here; reportMessage calls it for each message that passes the level check.
    */
   public void onMessage(String message) {
   }

   /**
    * Does nothing here; updateProgress, setProgressValue and advanceProgress all end by calling
    * it.
    */
   public void reportProgress(long position, int progressPercent, int threads, boolean[] reply) {
   }

   public boolean getPreserveWhitespace() {
      return this.preserveWhitespace2;
   }

   public void setPreserveWhitespace2(boolean value) {
      this.preserveWhitespace2 = value;
   }

   public boolean getNormalizeLineEndings() {
      return this.normalizeLineEndings;
   }

   public void setNormalizeLineEndings(boolean value) {
      this.normalizeLineEndings = value;
   }

   /**
    * Returns the ReadFromProgressEvent setting, which getConfigProperty reports for that key.
    */
   public boolean readStartTag() {
      return this.readFromProgressEvent;
   }

   public void setReadFromProgressEvent(boolean value) {
      this.readFromProgressEvent = value;
   }

   /**
    * Returns the WriteToProgressEvent setting, which getConfigProperty reports for that key.
    */
   public boolean readAttrName() {
      return this.writeToProgressEvent;
   }

   public void setWriteToProgressEvent(boolean value) {
      this.writeToProgressEvent = value;
   }

   public boolean finishAttribute() {
      return this.progressEventsEnabled;
   }

   public void startElement(boolean aStartElement) {
      this.progressEventsEnabled = aStartElement;
   }

   public boolean finishEmptyTag() {
      return this.trimEnabled;
   }

   public void endElement(boolean value) {
      this.trimEnabled = value;
   }

   public int getLogLevel() {
      return this.logLevel;
   }

   public void setLogLevel(int aLogLevel) {
      this.logLevel = aLogLevel;
   }

   public long init() {
      return this.progressPosition;
   }

   public void setProgressPosition(long value) {
      this.progressPosition = value;
   }

   public int reset() {
      return this.minProgress;
   }

   public void flushText(int value) {
      this.minProgress = value;
   }

   public int getMaxProgress() {
      return this.maxProgress;
   }

   public void parse(int value) {
      this.maxProgress = value;
   }

   public void reportMessage(String message, int msgLogLevel) {
      // Lower levels pass: with the default level 1, a level-1 message reaches onMessage and a
      // level-2 message is dropped.
      if (msgLogLevel <= this.logLevel) {
         this.onMessage(message);
      }

   }

   public void updateProgress(long currentBytes, int lowPct, int highPct, int subPct, int threads, boolean[] reply) {
      this.progressPosition = currentBytes;
      this.minProgress = lowPct;
      this.maxProgress = highPct;
      // The sub-percentage is scaled into the low to high range, with integer division. For
      // example, low 20, high 60 and sub 50 give 20 + 40 * 50 / 100 = 40.
      this.currentProgress = this.minProgress + (this.maxProgress - this.minProgress) * subPct / 100;
      this.reportProgress(this.progressPosition, this.currentProgress, threads, reply);
   }

   public void setProgressValue(int newValue, int threads, boolean[] reply) {
      // The value is taken as given, without checking it against the minimum and maximum.
      this.currentProgress = newValue;
      this.reportProgress(this.progressPosition, this.currentProgress, threads, reply);
   }

   public void advanceProgress(long currentBytes, int threads, boolean[] reply) {
      // The byte position is reported but not stored, so progressPosition keeps its earlier value.
      this.reportProgress(currentBytes, this.currentProgress, threads, reply);
   }

   public void appendText(String newText) {
      this.setInputPath(newText);
   }

   public String handleComment() {
      return this.getPendingText();
   }

   public void makeElementInfo(String newText) {
      this.makeAttrInfo(newText);
   }

   protected void logInputSource() {
      try {
         // A stream with readable bytes is logged first, then an input path, then pending text. An
         // error while checking the stream is ignored, and the later checks still run.
         if (this.inputStream != null && this.inputStream.available() > 0) {
            this.logInfo("Input source is a stream. There are " + this.inputStream.available() + " available bytes.");
            return;
         }
      } catch (Exception ignored) {
      }

      if (this.lengthOf(this.getInputPath()) > 0) {
         this.logInfo(concat("Input file is: ", this.getInputPath()));
      } else if (this.lengthOf(this.getPendingText()) > 0) {
         this.logInfo("Input XML is:");
         this.logInfo(this.getPendingText());
         this.logInfo("End of Input XML.");
      }

   }

   public void transformText(String input, String type, String opts, String autoAttr, TextBuffer3 output) {
      // Short input without markup is treated as plain text rather than as XML.
      int simple = this.lengthOf(input) < 256 && this.indexOf(input, "<", 0) < 0 ? 1 : 0;
      TransformPipe pipe = new TransformPipe();
      // The whitespace and line-ending settings are passed with each call, so changes made through
      // getConfigProperty apply to the next transform. For example, "abc" is passed as plain text,
      // while "<a/>" is passed as XML.
      pipe.addTransform(type, opts, this.preserveWhitespace2, this.normalizeLineEndings, autoAttr);
      if (simple != 0) {
         pipe.setInputText(input);
      } else {
         pipe.setInput(input, true);
      }

      output.setText(pipe.getOutput());
   }

   @Override
   public void reset2() {
      super.reset2();
      this.preserveWhitespace2 = false;
      // Line endings are normalized by default and the log level is 1; every other flag and
      // progress value starts at false or 0.
      this.normalizeLineEndings = true;
      this.readFromProgressEvent = false;
      this.writeToProgressEvent = false;
      this.trimEnabled = false;
      this.progressEventsEnabled = false;
      this.logLevel = 1;
      this.progressPosition = 0L;
      this.currentProgress = 0;
      this.minProgress = 0;
      this.maxProgress = 0;
      // Registering itself as handler sends the parser's cursor calls back into the methods at the
      // end of this class.
      this.setHandler((StreamCursor) this);
   }

   public void onComplete() {
   }

   private void parseTransformArgs(TextBuffer3 first, TextBuffer3 opts, TextBuffer3 canonicalName) {
      StringList2 parts = new StringList2();
      first.clear();
      opts.clear();
      // The TransformOptions text is split at commas into type, options and canonical name, so
      // "t,o,c" fills all three. The canonical name is not cleared first and keeps its old text
      // when only one or two parts are given.
      this.splitTokens(transformOptions.getText(), ",", parts);
      if (parts.size() == 0) {
         throw new PgpException(602, "Transform type must not be empty");
      } else {
         first.setText(parts.get(0));
         if (parts.size() > 1) {
            opts.setText(parts.get(1));
         }

         if (parts.size() > 2) {
            canonicalName.setText(parts.get(2));
         }

      }
   }

   public XmlTransformer(Object attr, Object document) {
      super(attr, document);

      try {
         // A PgpException thrown while resetting is ignored, so construction always completes.
         this.reset2();
      } catch (PgpException ignored) {
      }

   }

   @Override
   protected String getConfigProperty(ConfigEntry4 property) throws PgpException {
      // A "Transform" key with a value is a request to transform that value. The other keys below
      // return their current value as text when given no value, and otherwise set it and return
      // "".
      if (property.matchesKey("Transform") && !property.isValueless()) {
         TextBuffer3 transformType = new TextBuffer3();
         TextBuffer3 transformOpts = new TextBuffer3();
         TextBuffer3 canonicalizationMethods = new TextBuffer3();
         this.parseTransformArgs(transformType, transformOpts, canonicalizationMethods);
         // This guards against an empty type even when the split list has parts.
         if (transformType.length() == 0) {
            throw new PgpException(602, "Transform type must not be empty");
         } else {
            // The type may be given as a URI; it is turned into its name before the transform
            // runs.
            this.transformUriToName(transformType.getText(), transformType);
            this.transformText(property.getValue(), transformType.getText(), transformOpts.getText(), canonicalizationMethods.getText(), super.outputText);
            return super.outputText.getText();
         }
      } else if (property.matchesKey("TransformOptions")) {
         if (property.isValueless()) {
            return super.transformOptions.getText();
         } else {
            super.transformOptions.setText(property.getValue());
            return "";
         }
      } else if (property.matchesKey("LogLevel")) {
         if (property.isValueless()) {
            return this.getLogLevel() + "";
         } else {
            this.setLogLevel(property.asInt());
            return "";
         }
      } else if (property.matchesKey("PreserveWhitespace")) {
         if (property.isValueless()) {
            return this.getPreserveWhitespace() + "";
         } else {
            this.setPreserveWhitespace2(property.asBoolean());
            return "";
         }
      } else if (property.matchesKey("NormalizeLineEndings")) {
         if (property.isValueless()) {
            return this.getNormalizeLineEndings() + "";
         } else {
            this.setNormalizeLineEndings(property.asBoolean());
            return "";
         }
      } else if (property.matchesKey("ReadFromProgressEvent")) {
         if (property.isValueless()) {
            return this.readStartTag() + "";
         } else {
            this.setReadFromProgressEvent(property.asBoolean());
            return "";
         }
      } else if (property.matchesKey("WriteToProgressEvent")) {
         if (property.isValueless()) {
            return this.readAttrName() + "";
         } else {
            this.setWriteToProgressEvent(property.asBoolean());
            return "";
         }
      } else {
         // Keys not handled here are passed to the parser's own handling.
         return super.getConfigProperty(property);
      }
   }
   // The stream cursor's calls, handed on to the members above.

   public void onEvent(String text, int level) { reportMessage(text, level); }

   public void onLength(int start) { flushText(start); }

   public void onOffset(int end) { parse(end); }

   public int getPosition() { return reset(); }

   public int getCapacity() { return getMaxProgress(); }

   public long getOffset() { return init(); }

   public void seekTo(long offset) { setProgressPosition(offset); }

   public void applyRegion(long offset, int position, int capacity, int start, int end, boolean[] flags) {
      // The arguments go to updateProgress in order, so position and capacity become the low and
      // high percentages, start becomes the sub-percentage, and end becomes the thread count.
      updateProgress(offset, position, capacity, start, end, flags);
   }

   public void applyPosition(long offset, int step, boolean[] flags) { advanceProgress(offset, step, flags); }

   /**
    * id becomes the new current percentage and kind becomes the thread count.
    */
   public void advance(int id, int kind, boolean[] flags) { setProgressValue(id, kind, flags); }

   public boolean isActive() { return readStartTag(); }

   public void setActive(boolean active) { setReadFromProgressEvent(active); }

   public boolean isDone() { return finishAttribute(); }

   public void setClosed(boolean done) { startElement(done); }

   public String readNext() { return getPendingText(); }

   public void setSource(String text) { makeAttrInfo(text); }

   public boolean isOpen() { return readAttrName(); }

   public boolean isFinal() { return finishEmptyTag(); }

   public void setFlushed(boolean active) { endElement(active); }

   /**
    * Holds the latest piece of output for the progress event that follows.
    */
   public void pushText(String text) { outputText.setText(text); }

   public int getLevel() { return getLogLevel(); }
}

/*
 * Wraps an XML reader and an XML writer behind one configurable front. loadInput feeds the reader
 * from contentText, a file path or a supplied stream, while the write methods send elements, text
 * and comments to the writer. Each write first calls prepareOutput, which binds the writer to the
 * output path or stream and may emit an XML declaration, on its first use after a reset or
 * flushWriter. Reader and writer both get this object as their callback, and the handle methods
 * pass their events on to the listener given at construction, if one was kept. processConfig reads
 * and changes settings by name.
 */
package GardeZa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class ConfigurableProcessor extends ProviderBase implements MessageListener2, DocumentCallback {
   private XmlReader xmlReader;
   private XmlWriter2 xmlWriter;
   /**
    * Version, encoding and standalone values that prepareOutput turns into an XML declaration;
    * resetState clears them.
    */
   private XmlDeclaration columnSettings = new XmlDeclaration();
   /**
    * Parsed in one call by loadInput when neither a stream nor a file path is set.
    */
   private String contentText = "";
   private StringBuilder contentBuffer = new StringBuilder();
   private String filePath = "";
   private String outputPath = "";
   /**
    * When false, prepareOutput refuses to write to an output path that already exists.
    */
   private boolean overwrite;
   /**
    * Set when loadInput must close the input stream itself: either it opened the file, or
    * closeInputAfter was set for a supplied stream.
    */
   private boolean inputLoaded = false;
   private boolean processed = false;
   private InputStream inputStream = null;
   private OutputStream outputStream = null;
   /**
    * Changed through the CloseInputStreamAfterProcess option; resetState leaves it as it is.
    */
   private boolean closeInputAfter = true;
   /**
    * Handed to the writer by prepareOutput; set through either CloseStream or
    * CloseOutputStreamAfterProcess.
    */
   private boolean closeOutputAfter = true;
   /**
    * Makes prepareOutput bind the writer and write the declaration once per output; flushWriter
    * and resetState clear it.
    */
   private boolean outputOpened = false;
   private DocumentEventListener listener = null;

   /**
    * The listener is kept only when it implements DocumentEventListener; otherwise the events are
    * dropped.
    */
   public ConfigurableProcessor(Object listenerConfig, Object config) {
      super(config);
      if (listenerConfig instanceof DocumentEventListener) {
         this.listener = (DocumentEventListener)listenerConfig;
      }

      // Both reader and writer get this object as their callback, so their events reach the handle
      // methods and onMessage.
      this.xmlReader = new XmlReader(this, config);
      this.xmlWriter = new XmlWriter2(this, config);

      // A ProtocolException from the first reset is dropped, so construction does not fail on it.
      try {
         this.resetState();
      } catch (ProtocolException ex) {
      }

   }

   @Override
   public void onSyncChanged(boolean newConfig) {
      // Reader and writer get the setting before the base class does.
      this.xmlReader.onSyncChanged(newConfig);
      this.xmlWriter.onSyncChanged(newConfig);
      super.onSyncChanged(newConfig);
   }

   public boolean isReady() {
      return this.xmlReader.isBuildDom();
   }

   public void setSkipBlankLines(boolean skipBlankLines) {
      this.xmlReader.setBuildDom(skipBlankLines);
   }

   public String getContentText() {
      return this.contentText;
   }

   public void setContentText(String value) {
      this.contentText = value;
   }

   /**
    * Returns the bytes the writer holds, turned into text.
    */
   public String getDelimiter() {
      return StringUtil.bytesToText(this.xmlWriter.toByteArray());
   }

   public void setBuffer(String value) {
      this.contentBuffer = new StringBuilder();
      this.contentBuffer.append(value);
   }

   public String getFilePath() {
      return this.filePath;
   }

   public void setFilePath(String filePath) {
      this.filePath = filePath;
   }

   public String getOutputPath() {
      return this.outputPath;
   }

   public void setOutputPath(String outputPath) {
      this.outputPath = outputPath;
   }

   public boolean isOverwrite() {
      return this.overwrite;
   }

   public void setOverwrite(boolean overwrite) {
      this.overwrite = overwrite;
   }

   public boolean isTrimmed() {
      return this.xmlReader.isNamespaceAware();
   }

   public void setTrimmed(boolean trimmed) {
      this.xmlReader.setNamespaceAware(trimmed);
   }

   public Vector getRows() {
      return this.xmlReader.getChildNodes();
   }

   public Vector getColumnNames() {
      return new Vector();
   }

   public String getRecordSeparator() {
      return this.xmlReader.getNodeName();
   }

   /**
    * A value that StringUtil4.isEmpty accepts is taken and changes nothing; any other value throws
    * ProtocolException 702.
    */
   public void setRecordSeparator(String separator) {
      if (!StringUtil4.isEmpty(separator)) {
         throw new ProtocolException(702, "Not yet implemented.");
      }
   }

   public String getQuoteText() {
      return this.xmlReader.getParentName();
   }

   public String getEscapeText() {
      return this.xmlReader.getCurrentXPath();
   }

   public void setEscapeText(String text) throws ProtocolException {
      this.xmlReader.requireXPath(text);
   }

   public String getSkipText() {
      return this.xmlReader.getNodeValue();
   }

   public void setTrailerText(String trailerText) {
      if (!StringUtil4.isEmpty(trailerText)) {
         throw new ProtocolException(702, "Not yet implemented.");
      }
   }

   public String getTrailerText() {
      return this.xmlReader.getNodeBuffer();
   }

   public String getHeaderText() {
      return this.xmlReader.getNodeType();
   }

   public void setHeaderText(String headerText) {
      if (!StringUtil4.isEmpty(headerText)) {
         throw new ProtocolException(702, "Not yet implemented.");
      }
   }

   public String getFooterText() {
      return this.xmlReader.getNodePath();
   }

   public void setFooterText(String footerText) {
      if (!StringUtil4.isEmpty(footerText)) {
         throw new ProtocolException(702, "Not yet implemented.");
      }
   }

   public Vector getRowCount() {
      return this.xmlReader.getNamespaces();
   }

   public Vector getErrors() {
      return this.xmlReader.getAttributeList();
   }

   public XmlDeclaration getColumnSettings() {
      return this.columnSettings;
   }

   public void setColumnSettings(XmlDeclaration columnSettings) {
      this.columnSettings = columnSettings;
   }

   /**
    * Clears content, paths, declaration settings and flags, then resets reader and writer; the
    * supplied streams, the two close flags and the listener are kept.
    */
   public void resetState() throws ProtocolException {
      this.contentText = "";
      this.contentBuffer = new StringBuilder();
      this.filePath = "";
      this.outputPath = "";
      this.columnSettings.reset();
      this.overwrite = false;
      this.inputLoaded = false;
      this.processed = false;
      this.outputOpened = false;
      this.xmlReader.reset();
      this.xmlWriter.reset();
   }

   public void loadInput() throws ProtocolException {
      // With no stream and an empty file path, all of contentText goes to the reader in a single
      // parse call.
      if (this.inputStream == null && getCharCount(this.filePath) <= 0) {
         this.xmlReader.parse(this.contentText);
      } else {
         try {
            this.xmlReader.reset();
            BufferedReader reader;
            // A non-empty file path wins over a supplied stream, which is replaced by a newly
            // opened file.
            if (getCharCount(this.filePath) > 0) {
               this.inputStream = new FileInputStream(this.filePath);
               this.inputLoaded = true;
            } else {
               // For a supplied stream, closeInputAfter decides whether the finally block closes
               // it.
               this.inputLoaded = this.closeInputAfter;
            }

            reader = ArrayUtil.newReader(this.inputStream, getEncoding());
            // Input is read in chunks of up to 131072 chars, and each chunk is parsed as it
            // arrives, so the reader gets the document in pieces.
            char[] charArray = new char[131072];

            int readLength;
            while((readLength = reader.read(charArray, 0, charArray.length)) > 0) {
               String chunk = new String(charArray, 0, readLength);
               // A chunk that starts with U+FEFF loses that one char before parsing.
               if (chunk.startsWith("\ufeff")) {
                  chunk = chunk.substring(1);
               }

               this.xmlReader.parse(chunk);
            }

            return;
         } catch (IOException ex) {
            // An IOException becomes ProtocolException 305, with the file path in the message.
            throw new ProtocolException(305, "Can't read file \"" + this.filePath + "\": " + ProtocolException.describe(ex));
         } finally {
            // Only streams opened here or flagged for closing are closed.
            if (this.inputLoaded && this.inputStream != null) {
               try {
                  this.inputStream.close();
               } catch (IOException ex) {
               }

               // Clearing the field means a later loadInput without a new stream falls back to the
               // file path or contentText.
               this.inputStream = null;
            }

         }
      }
   }

   /**
    * Ends the document and clears outputOpened, so the next write binds the writer again and may
    * write a new declaration.
    */
   public void flushWriter() throws ProtocolException {
      this.xmlWriter.endDocument();
      this.outputOpened = false;
   }

   /**
    * This and the other write methods below call prepareOutput first, so whichever runs first
    * binds the output.
    */
   public void writeElement(String elementName, String elementText) throws ProtocolException {
      this.prepareOutput();
      this.xmlWriter.writeStartElement(elementName, elementText);
   }

   public void endRecord() throws ProtocolException {
      this.prepareOutput();
      this.xmlWriter.writeEndElement();
   }

   public void startElement(String prefix, String localName, String elementName) throws ProtocolException {
      this.prepareOutput();
      this.xmlWriter.writeElement(prefix, localName, elementName);
   }

   public void writeText(String text) throws ProtocolException {
      this.prepareOutput();
      this.xmlWriter.writeText(text);
   }

   public void writeFragment(String fragment) throws ProtocolException {
      this.prepareOutput();
      this.xmlWriter.writeRaw(fragment);
   }

   public void writeInstruction(String prefix, String name, String instruction) throws ProtocolException {
      this.prepareOutput();
      this.xmlWriter.writeAttribute(prefix, name, instruction);
   }

   public void writeComment(String text) throws ProtocolException {
      this.prepareOutput();
      this.xmlWriter.writeComment(text);
   }

   public void writeDocType(String docType) throws ProtocolException {
      this.prepareOutput();
      this.xmlWriter.writeCData(docType);
   }

   public void removeElement(String name) throws ProtocolException {
      throw new ProtocolException(702, "Not yet implemented.");
   }

   public void flushRecord() throws ProtocolException {
      throw new ProtocolException(702, "Not yet implemented.");
   }

   public void removeAttribute(String name) throws ProtocolException {
      throw new ProtocolException(702, "Not yet implemented.");
   }

   public void loadRawContent(String rawContent) throws ProtocolException {
      this.xmlReader.applyVisitor(rawContent);
   }

   public void appendText(String text) throws ProtocolException {
      this.xmlReader.buildDom(text);
   }

   public void setInputStream(InputStream inputStream) {
      this.inputStream = inputStream;
   }

   public void setOutputStream(OutputStream outputStream) {
      this.outputStream = outputStream;
   }

   public boolean hasXPath(String name) {
      return this.xmlReader.hasXPath(name);
   }

   public boolean hasName(String name) {
      return this.xmlReader.selectPath(name);
   }

   public String getValue(String name) {
      return this.xmlReader.getValue(name);
   }

   public void clearBuffers() {
      this.xmlReader.finish();
   }

   /**
    * Each option is matched by name. A query returns the current value as text, and a set applies
    * the option's value and returns an empty string. For example, querying PreserveWhitespace
    * returns the reader's flag as "true" or "false", while setting it returns "". Names that match
    * nothing fall through to the base class.
    */
   @Override
   protected String processConfig(ConfigLine option) throws ProtocolException {
      if (option.isNamed("IgnoreBadAttributePrefixes")) {
         if (option.isQuery()) {
            return this.xmlReader.isIgnoreBadAttributePrefixes() + "";
         }

         this.xmlReader.setIgnoreBadAttributePrefixes(option.getBoolean());
      } else if (option.isNamed("IgnoreBadElementPrefixes")) {
         if (option.isQuery()) {
            return this.xmlReader.isIgnoreBadElementPrefixes() + "";
         }

         this.xmlReader.setIgnoreBadElementPrefixes(option.getBoolean());
      } else if (option.isNamed("CacheContent")) {
         if (option.isQuery()) {
            return this.xmlReader.isCacheContent() + "";
         }

         this.xmlReader.setCacheContent(option.getBoolean());
      } else if (option.isNamed("HTMLComments")) {
         // HTMLComments, ErrorOnEmptyAttr and CheckPendingException are handled wholly by the
         // reader, for queries and sets alike.
         return this.xmlReader.processConfig(option);
      } else if (option.isNamed("ResolveXPathOnSet")) {
         if (option.isQuery()) {
            return this.xmlReader.isResolveXPathOnSet() + "";
         }

         this.xmlReader.setResolveXPathOnSet(option.getBoolean());
      } else if (option.isNamed("CustomNamespace")) {
         // A query gives an empty string; each set passes the value to addCustomNamespace.
         if (option.isQuery()) {
            return "";
         }

         this.xmlReader.addCustomNamespace(option.getString());
      } else if (option.isNamed("PreserveWhitespace")) {
         if (option.isQuery()) {
            return this.xmlReader.isPreserveWhitespace() + "";
         }

         this.xmlReader.setPreserveWhitespace(option.getBoolean());
      } else if (option.isNamed("ErrorOnEmptyAttr")) {
         return this.xmlReader.processConfig(option);
      } else if (option.isNamed("HasXPath") && !option.isQuery()) {
         return this.xmlReader.hasXPath(option.getString()) + "";
      } else if (option.isNamed("CheckPendingException")) {
         return this.xmlReader.processConfig(option);
      } else if (option.isNamed("AllowLeadingDigit")) {
         if (option.isQuery()) {
            return this.xmlReader.isAllowLeadingDigit() + "";
         }

         this.xmlReader.setAllowLeadingDigit(option.getBoolean());
      } else if (option.isNamed("FlushOnEOL")) {
         if (option.isQuery()) {
            return this.xmlReader.isTrackNewlines() + "";
         }

         this.xmlReader.setTrackNewlines(option.getBoolean());
      } else if (option.isNamed("XContents") && option.isQuery()) {
         return this.xmlReader.getNodeContent();
      } else if (option.isNamed("CloseInputStreamAfterProcess")) {
         if (option.isQuery()) {
            return this.closeInputAfter + "";
         }

         this.closeInputAfter = option.getBoolean();
      } else if (!option.isNamed("CloseStream") && !option.isNamed("CloseOutputStreamAfterProcess")) {
         if (option.isNamed("QuoteChar")) {
            if (option.isQuery()) {
               return this.xmlWriter.getQuoteChar() + "";
            }

            // Only the first char of the value is kept; an empty string makes charAt throw.
            this.xmlWriter.setQuoteChar(option.getString().charAt(0));
         } else if (option.isNamed("EOL")) {
            if (option.isQuery()) {
               return this.xmlWriter.getNewLine() + "";
            }

            this.xmlWriter.setNewLine(option.getString());
         } else if (option.isNamed("Indent")) {
            if (option.isQuery()) {
               return this.xmlWriter.getIndent() + "";
            }

            this.xmlWriter.setIndent(option.getString());
         } else if (option.isNamed("ExtraSpaceChars")) {
            if (option.isQuery()) {
               return this.xmlReader.getNameChars() + "";
            }

            this.xmlReader.setNameChars(option.getString());
         } else if (option.isNamed("ExtraNameChars")) {
            if (option.isQuery()) {
               return this.xmlReader.getNameStartChars() + "";
            }

            this.xmlReader.setNameStartChars(option.getString());
         } else if (option.isNamed("Offset")) {
            // Offset can only be queried; a set is accepted, ignored and answered with an empty
            // string.
            if (option.isQuery()) {
               return this.xmlReader.getPosition() + "";
            }
         } else if (option.isNamed("IncludeElementPrefix")) {
            if (option.isQuery()) {
               return this.xmlReader.isKeepPrefixes() + "";
            }

            this.xmlReader.setKeepPrefixes(option.getBoolean());
         } else if (option.isNamed("DisableEvalEntityEvent")) {
            if (option.isQuery()) {
               return this.xmlReader.isExpandEntities() + "";
            }

            this.xmlReader.setExpandEntities(option.getBoolean());
         } else if (option.isNamed("FireAttributeEvent")) {
            if (option.isQuery()) {
               return this.xmlReader.isRawAttributes() + "";
            }

            this.xmlReader.setRawAttributes(option.getBoolean());
         } else if (option.isNamed("StringProcessingOptions")) {
            if (option.isQuery()) {
               return this.xmlReader.getEntityMode() + "";
            }

            this.xmlReader.setEntityMode(option.getInt());
         } else if (option.isNamed("RawText") && option.isQuery()) {
            return this.xmlReader.getRawText();
         } else {
            return super.processConfig(option);
         }
      } else {
         if (option.isQuery()) {
            return this.closeOutputAfter + "";
         }

         this.closeOutputAfter = option.getBoolean();
      }

      return "";
   }

   private void prepareOutput() {
      if (!this.outputOpened) {
         File file;
         // An existing file at outputPath is refused with code 304 unless overwrite is set; an
         // empty path skips this check and leaves output to the stream.
         if (getCharCount(this.outputPath) > 0) {
            file = new File(this.outputPath);
            if (!this.overwrite && file.exists()) {
               throw new ProtocolException(304, "OutputFile already exists and Overwrite is False.");
            }
         }

         this.xmlWriter.setFilePath(this.outputPath);
         this.xmlWriter.setOutputStream(this.outputStream);
         this.xmlWriter.setCloseStream(this.closeOutputAfter);
         // The declaration is written only when the declaration settings carry a version.
         if (!this.columnSettings.hasNoVersion()) {
            this.xmlWriter.writeXmlDeclaration(this.columnSettings.getVersion(), !StringUtil4.isEmpty(this.columnSettings.getEncoding()), this.columnSettings.isStandalone());
         }

         this.outputOpened = true;
      }

   }

   /**
    * Each handle method, and onMessage, forwards to the listener when the constructor kept one and
    * otherwise does nothing.
    */
   public void handleStart(String documentLocation) {
      if (this.listener != null) {
         this.listener.onStart(documentLocation);
      }

   }

   public void handleProperty(String localName, String data) {
      if (this.listener != null) {
         this.listener.onProperty(localName, data);
      }

   }

   public void handleText(String text) {
      if (this.listener != null) {
         this.listener.onText(text);
      }

   }

   public void handleComment(String comment) {
      if (this.listener != null) {
         this.listener.onComment(comment);
      }

   }

   public void handleAttributes(String target, String[] instructions) {
      if (this.listener != null) {
         this.listener.onAttributes(target, instructions);
      }

   }

   public void handleElement(String localName, String name, String value, boolean specified) {
      if (this.listener != null) {
         this.listener.onElement(localName, name, value, specified);
      }

   }

   public void handleDeclaration(String localName, String name, String value, boolean specified) {
      if (this.listener != null) {
         this.listener.onDeclaration(localName, name, value, specified);
      }

   }

   public void handleCdata(String cdata) {
      if (this.listener != null) {
         this.listener.onCdata(cdata);
      }

   }

   public void handleEnd(String documentLocation) {
      if (this.listener != null) {
         this.listener.onEnd(documentLocation);
      }

   }

   public void handleEntity(String key, String value) {
      if (this.listener != null) {
         this.listener.onEntity(key, value);
      }

   }

   public void handleWarning(String message) {
      if (this.listener != null) {
         this.listener.onWarning(message);
      }

   }

   @Override
   public void onMessage(int code, String text) {
      if (this.listener != null) {
         this.listener.onMessage(code, text);
      }

   }
}

/*
 * Pulls input text from one source, feeds it in chunks to the inherited character parser, and
 * writes the raw text of each parse event back out. processNext picks the source in a fixed order,
 * and every source ends with a call marked last, which makes handleChars call finishDocument.
 * Parser callbacks go through emitEvent, handleEvent and emitText to writeOutput. That method
 * sends text to outputStream when one is set, otherwise to the progress listener and to an output
 * file or the output log, and in every case to the completion pipe if one is set. flushToFile can
 * also copy the input to a file; that file and the output file are opened at the first write and
 * closed at the end of a document or on failure.
 */
package LanneTro;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

class ReferenceListener extends AlgorithmUriMapper {
   /**
    * processNext uses the values in xmlFiles and xmlStrings as file names, and so does
    * flushToFile; outputStrings is parsed as direct input text and also receives copied input when
    * no file name is set.
    */
   private ByteBuf xmlFiles = new ByteBuf();
   private ByteBuf xmlStrings = new ByteBuf();
   private ByteBuf outputFiles = new ByteBuf();
   private ByteBuf outputStrings = new ByteBuf();
   private ByteBuf outputLog = new ByteBuf();
   /**
    * Passed to the completion pipe with each output and on completion; reset sets it to -1.
    */
   private int progressStep;
   private boolean outputEnabled;
   private boolean logWrites;
   private boolean forceWrite;
   private boolean overwriteExisting;
   /**
    * Characters passed to the parser since the last resetFileOutput; zero marks the start of a
    * document for the byte order mark check in handleChars.
    */
   private long byteCount;
   private Pipe completionPipe;
   protected InputStream inputStream = null;
   protected OutputStream outputStream = null;
   /**
    * fileOutput receives the output text and pathOutput the copy of the input; each stays null
    * until its first write.
    */
   private OutputStream fileOutput = null;
   private OutputStream pathOutput = null;

   public ReferenceListener(Object owner, Object context) {
      super(owner, context);

      // Any EncodingException2 from reset is discarded, so construction does not fail on it.
      try {
         this.reset();
      } catch (EncodingException2 ignored) {
      }

   }

   public void setInputStream(InputStream stream) throws EncodingException2 {
      // Only stores the stream; processNext reads it only when available() reports bytes at that
      // moment.
      this.inputStream = stream;
   }

   private void parseStream(InputStream stream) {
      int read = 0;

      try {
         // Decodes with the parser's encoding in chunks of up to 4096 chars, copying each chunk to
         // the mirror file before parsing it, so the copy grows in step with the parse.
         InputStreamReader reader = new InputStreamReader(stream, this.getEncoding());
         char[] chars = new char[4096];

         while((read = reader.read(chars, 0, chars.length)) > 0) {
            this.flushToFile(new String(chars, 0, read), false);
            this.handleChars(chars, read, false);
         }

         // After end of input, an empty last chunk closes the mirror file and lets handleChars
         // finish the document.
         this.flushToFile("", true);
         this.handleChars(chars, 0, true);
      } catch (IOException e) {
         throw new EncodingException2(e, 305, EncodingException2.messageOf(e));
      } finally {
         // Closes the mirror file even when reading or parsing throws.
         if (this.pathOutput != null) {
            try {
               this.pathOutput.close();
            } catch (Exception ignored) {
            }

            this.pathOutput = null;
         }
      }
   }

   public String getXmlStrings() {
      return this.xmlStrings.value();
   }

   public String getOutputStrings() {
      return this.outputStrings.value();
   }

   public String getOutputLog() {
      return this.outputLog.value();
   }

   public String getXmlFiles() {
      return this.xmlFiles.value();
   }

   public boolean isOverwriteExisting() {
      return this.overwriteExisting;
   }

   public void addXmlString(String value) {
      this.xmlStrings.set(value);
   }

   public void addOutputString(String value) {
      this.outputStrings.set(value);
   }

   public void addOutputLog(String value) {
      this.outputLog.set(value);
   }

   public void addXmlFile(String value) {
      this.xmlFiles.set(value);
   }

   public void setProgressStep(int step) {
      this.progressStep = step;
   }

   public void setLogWrites(boolean enabled) {
      this.logWrites = enabled;
   }

   public void setForceWrite(boolean enabled) {
      this.forceWrite = enabled;
   }

   public void setListener(Pipe pipe) {
      this.completionPipe = pipe;
   }

   public void processString(String text, boolean last) {
      // The caller must mark the final piece as last, or finishDocument never runs and the mirror
      // file stays open.
      this.flushToFile(text, last);
      this.parseChars(text, this.lengthOf(text), last);
   }

   public void processNext() {
      // Tries sources in this order: the input stream if it has bytes available, then
      // progress-listener input events, then the file named in xmlFiles, then the file named in
      // xmlStrings, then the text in outputStrings. Only the first usable source is parsed; with
      // none, nothing runs and no completion is reported.
      if (this.inputStream != null) {
         int available = -1;

         try {
            // A failing available() leaves -1, so the stream is skipped, not read.
            available = this.inputStream.available();
         } catch (IOException ignored) {
         }

         if (available > 0) {
            this.parseStream(this.inputStream);
            return;
         }
      }

      ProgressListener listener = this.getListener();
      if (listener != null && listener.hasInput() && !listener.isInputDone()) {
         this.drainParser();
      } else if (this.xmlFiles.length() > 0) {
         this.parseFile(this.xmlFiles.value());
      } else if (this.xmlStrings.length() > 0) {
         this.parseFile(this.xmlStrings.value());
      } else if (this.outputStrings.length() > 0) {
         this.parseChars(this.outputStrings.value(), this.outputStrings.length(), true);
      }

   }

   public void copyFrom(ReferenceListener other) {
      // Copies only the input settings; the output file, flags, listener and pipe of this object
      // stay as they are.
      this.setInputStream(other.inputStream);
      this.addXmlFile(other.getXmlFiles());
      this.addXmlString(other.getXmlStrings());
      this.addOutputString(other.getOutputStrings());
   }

   @Override
   public void reset() {
      // forceWrite, overwriteExisting, the string buffers, the output file name and the mirror
      // file keep their values; only the settings below and the open output file are reset.
      super.reset();
      this.setStreaming(true);
      this.setReportEvents(true);
      this.progressStep = -1;
      this.outputEnabled = true;
      this.logWrites = false;
      this.resetFileOutput();
      this.byteCount = 0L;
      this.completionPipe = null;
      super.listener = null;
   }

   private void parseChars(String text, int length, boolean last) {
      // The caller supplies the length, so fewer chars than the string holds may be parsed.
      this.handleChars(text.toCharArray(), length, last);
   }

   private void parseFile(String fileName) throws EncodingException2 {
      int read = 0;
      char[] chars = null;
      BufferedReader reader = null;

      try {
         // Parses the named file in chunks of up to 10000 chars, and throwPendingErrors runs after
         // each chunk, before the next read. Unlike parseStream, this does not copy the input
         // through flushToFile.
         reader = NetworkUtils.newReader(new BufferedInputStream(new FileInputStream(fileName)), this.getEncoding());

         for(chars = new char[10000]; (read = reader.read(chars, 0, chars.length)) > 0; this.throwPendingErrors()) {
            this.handleChars(chars, read, false);
         }

         this.handleChars(chars, 0, true);
      } catch (IOException e) {
         // Read failures are rethrown as code 303, and the reader is closed in every case.
         throw new EncodingException2(e, 303, "Could not parse XML file: " + EncodingException2.messageOf(e));
      } finally {
         if (reader != null) {
            try {
               reader.close();
            } catch (IOException ignored) {
            }
         }

      }

   }

   private void drainParser() {
      ProgressListener listener = this.getListener();
      if (listener == null) {
         return;
      }

      // flags[0] is the end marker: the loop runs until an input event sets it to true.
      boolean[] flags = new boolean[]{false, false};

      while(!flags[0]) {
         // Resets the input text before each event; the text read back after the event is what
         // gets parsed.
         listener.setInputText("");
         listener.fireEvent(-1, 1, flags);
         // The chunk from the event that sets the end marker is still parsed, because it is read
         // before the loop test.
         String text = listener.getInputText();
         this.flushToFile(text, false);
         this.parseChars(text, this.lengthOf(text), false);
      }

      // Marking input done stops processNext from draining the same listener again.
      listener.setInputDone(true);
      this.flushToFile("", true);
      this.parseChars("", 0, true);
   }

   private void flushToFile(String text, boolean last) {
      // Copies input only when forceWrite is set or an input file is named. The target is the
      // xmlFiles name if one is set, otherwise the xmlStrings value; an empty target sends the
      // text to outputStrings instead.
      if (this.forceWrite || this.xmlFiles.length() > 0) {
         String target = null;
         if (this.xmlFiles.length() > 0) {
            target = this.xmlFiles.value();
         } else {
            target = this.xmlStrings.value();
         }

         if (this.lengthOf(target) > 0) {
            try {
               // Opened at the first chunk and kept open across chunks; a FileOutputStream on an
               // existing path replaces that file's content.
               if (this.pathOutput == null) {
                  this.pathOutput = new FileOutputStream(target);
               }

               this.pathOutput.write(ByteUtils2.toBytes(text));
               this.pathOutput.flush();
               // The last chunk closes the file, so the next document opens and rewrites it.
               if (last && this.pathOutput != null) {
                  try {
                     this.pathOutput.close();
                  } catch (Exception ignored) {
                  }

                  this.pathOutput = null;
               }
            } catch (Exception e) {
               // Any failure closes and drops the file before raising code 607 with the target
               // name and the cause.
               try {
                  this.pathOutput.close();
               } catch (Exception ignored) {
               }

               this.pathOutput = null;
               throw new EncodingException2(607, fillTwoPlaceholders("Failed to write XML to file \"{0}\": {1}.", target, EncodingException2.messageOf(e)));
            }
         } else {
            this.outputStrings.append(text);
         }
      }

   }

   @Override
   public void onText(String text) {
      // Each callback passes a type code and the item's raw text; only the raw text reaches the
      // output.
      this.emitEvent(0, this.getRawText(), text, null, null);
   }

   /**
    * The attribute, namespace-end, text-list and log callbacks emit nothing of their own.
    */
   @Override
   public void onAttribute(String name, String value) {
   }

   @Override
   public void onEndNamespace(String name) {
   }

   @Override
   public void onCharacters(String text) {
      this.emitEvent(4, this.getRawText(), text, null, null);
   }

   @Override
   public void onTextList(String name, StringBuffer value) {
   }

   @Override
   public void startEvent(String name, String prefix, String namespace, boolean isEmpty) {
      this.emitEvent(1, this.getRawText(), name, prefix, namespace);
   }

   @Override
   public void endEvent(String name, String prefix, String namespace, boolean isEmpty) {
      this.emitEvent(2, this.getRawText(), name, prefix, namespace);
   }

   @Override
   public void onDeclaration(String text) {
      this.emitEvent(5, this.getRawText(), text, null, null);
   }

   @Override
   public void onComment(String text) {
      this.emitEvent(3, this.getRawText(), text, null, null);
   }

   @Override
   public void onStartElement(String target, String data) {
      this.emitEvent(6, this.getRawText(), target, data, null);
   }

   @Override
   public void onProcessingInstr(String text) {
      this.emitEvent(7, this.getRawText(), text, null, null);
   }

   @Override
   public void logEvent(int code, String message) {
   }

   protected void emitEvent(int type, String raw, String name, String value, String extra) {
      // emitEvent, handleEvent and emitText are separate overridable steps; the default chain
      // drops the type, name, value and extra and writes only the raw text.
      this.handleEvent(type, raw, name, value, extra);
   }

   protected void handleEvent(int type, String raw, String name, String value, String extra) {
      this.emitText(type, raw);
   }

   protected void handleChars(char[] chars, int length, boolean last) {
      int offset = 0;
      // Skip a byte order mark at the very start of the input.
      if (this.byteCount == 0L && length > 0 && chars[0] == '\ufeff') {
         ++offset;
         --length;
      }

      this.byteCount += (long)length;
      this.characters(chars, offset, length);
      // The last chunk may be empty; finishDocument still runs after it.
      if (last) {
         this.finishDocument();
      }

   }

   protected void emitText(int type, String text) {
      this.writeOutput(text);
   }

   protected void finishDocument() {
      // Ends the inherited parse, then closes the output file and zeroes byteCount, so the next
      // document opens the file again and checks for a byte order mark again.
      super.finishParse();
      this.resetFileOutput();
      ProgressListener listener = this.getListener();
      if (listener != null && listener.hasOutput() && listener.isOutputActive()) {
         // A last output event with empty text and flags[0] set marks the end; the listener's
         // output is then made inactive, so later writes skip it.
         boolean[] flags = new boolean[]{true, false};
         listener.setOutputText("");
         listener.fireEvent(-1, 2, flags);
         listener.setOutputActive(false);
      }

      if (this.completionPipe != null) {
         // The pipe hears of completion after the listener, with the step set by setProgressStep.
         this.completionPipe.onComplete(this.progressStep);
      }

   }

   protected void resetFileOutput() {
      if (this.fileOutput != null) {
         try {
            this.fileOutput.close();
         } catch (Exception ignored) {
         }

         this.fileOutput = null;
      }

      this.byteCount = 0L;
   }

   protected void writeOutput(String text) {
      // When inactive, every local write is skipped and only the pipe call at the end runs.
      if (this.outputEnabled) {
         // An output stream takes precedence: the text goes only there, and to the log if
         // logWrites is set. The early return skips the listener, the file and the pipe call at
         // the end, so the pipe hears each text once.
         if (this.outputStream != null) {
            try {
               this.outputStream.write(ByteUtils2.toBytes(text));
               this.outputStream.flush();
            } catch (Exception e) {
               throw new EncodingException2(607, fillPlaceholder("Failed to write XML to output stream \"{0}\".", EncodingException2.messageOf(e)));
            }

            if (this.logWrites) {
               this.outputLog.append(text);
            }

            if (this.completionPipe != null) {
               this.completionPipe.onOutput(this.progressStep, text);
            }

            return;
         }

         ProgressListener listener = this.getListener();
         if (listener != null && listener.hasOutput() && listener.isOutputActive()) {
            boolean[] flags = new boolean[]{false, false};
            listener.setOutputText(text);
            listener.fireEvent(-1, 2, flags);
         }

         if (this.outputFiles.length() > 0) {
            // The existence check runs only while the file is not yet open in this document; with
            // overwriteExisting false, an existing file raises code 111 before anything is
            // written, and later writes go to the open stream.
            if (this.fileOutput == null && !this.isOverwriteExisting() && (new File(this.outputFiles.value())).exists()) {
               throw new EncodingException2(111, "OutputFile already exists and Overwrite is False.");
            }

            try {
               if (this.fileOutput == null) {
                  this.fileOutput = new FileOutputStream(this.outputFiles.value());
               }

               this.fileOutput.write(ByteUtils2.toBytes(text));
               this.fileOutput.flush();
            } catch (Exception e) {
               // A failed write closes and drops the file, which also zeroes byteCount, before
               // raising code 607.
               this.resetFileOutput();
               throw new EncodingException2(607, fillTwoPlaceholders("Failed to write XML to file \"{0}\": {1}.", this.outputFiles.value(), EncodingException2.messageOf(e)));
            }

            if (this.logWrites) {
               this.outputLog.append(text);
            }
         } else {
            // With no output file the text always goes to the log, whatever logWrites says.
            this.outputLog.append(text);
         }
      }

      if (this.completionPipe != null) {
         this.completionPipe.onOutput(this.progressStep, text);
      }

   }

   /**
    * An inactive processor writes nothing to its own stream, file or log; its text still goes to
    * the pipe it is part of.
    */
   public void setActive(boolean active) {
      this.outputEnabled = active;
   }

   public void setOutputFile(String value) {
      // The file is opened at the first write, not here.
      this.outputFiles.set(value);
   }

   /**
    * Parses the input that is set: the stream, the progress events, the input files or the text.
    */
   public void parse() {
      this.processNext();
   }

   public void write(int type, String text) {
      // Pushes text through the same emitText path that parse events use, with the caller's type.
      this.emitText(type, text);
   }
}

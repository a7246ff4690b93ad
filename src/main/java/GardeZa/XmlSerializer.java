/*
 * Feeds XML text from one of several sources into the inherited parser and writes the current
 * element path for each reported parse event. runPending picks the source: bytes waiting on
 * inputStream, then unconsumed channel input, the source file, the template file, and last the
 * text held in errorFiles. Text read from a stream or the channel is also copied by writeOutput to
 * a file named by the source or template setting. The non-empty callbacks pass the current path
 * down to emit. emit sends it to outputStream, or else to the channel, the output file or
 * logFiles, and then to the listener. finishParsing closes the output file and the channel output
 * and reports completion.
 */
package GardeZa;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

class XmlSerializer extends AbstractSignature {
    /**
     * Names and text are held in ByteBuffer2 values, and length() > 0 is how the code tests
     * whether a setting is present.
     */
    private ByteBuffer2 sourceFiles = new ByteBuffer2();
    private ByteBuffer2 templateFiles = new ByteBuffer2();
    private ByteBuffer2 outputFiles = new ByteBuffer2();
    /**
     * errorFiles also collects streamed text when writeOutput has no file name, and runPending
     * parses that text when no other source is present.
     */
    private ByteBuffer2 errorFiles = new ByteBuffer2();
    /**
     * Gathers emitted text when no output file is set, or alongside the file or output stream when
     * echoToLog is on.
     */
    private ByteBuffer2 logFiles = new ByteBuffer2();
    /**
     * Only handed to the listener; reset sets it to -1.
     */
    private int position;
    private boolean outputEnabled;
    private boolean echoToLog;
    private boolean forceWrite;
    private boolean overwrite;
    /**
     * Characters passed to parse since the last reset or closeOutputFile; zero marks the start of
     * a document for byte-order-mark handling.
     */
    private long charCount;
    private XmlOutputListener listener;
    protected InputStream inputStream = null;
    protected OutputStream outputStream = null;

    /**
     * outputFileStream belongs to emit and closeOutputFile, and fileStream to writeOutput,
     * readStream and reset. Each is opened lazily and set back to null on close, so the next write
     * reopens and truncates its file.
     */
    private OutputStream outputFileStream = null;
    private OutputStream fileStream = null;

    /**
     * A CodedException2 from reset is ignored here.
     */
    public XmlSerializer(Object callback, Object state) {
        super(callback, state);

        try {
            this.reset();
        } catch (CodedException2 e) {
        }
    }

    public void setInputStream(InputStream value) throws CodedException2 {
        inputStream = value;
    }

    public void setOutputStream(OutputStream value) throws CodedException2 {
        outputStream = value;
    }

    /**
     * Reads the stream in 4096-char blocks, copying each block through writeOutput before parsing
     * it. The final calls with done true close the copy file and finish the parse. Only fileStream
     * is closed here; the input stream is left open.
     */
    private void readStream(InputStream istream) {
        try {

            InputStreamReader reader =
                new InputStreamReader(istream, this.getEncoding());

            char[] buffer = new char[4096];
            int count;

            // read returns -1 at end of stream, which ends the loop.
            while ((count = reader.read(buffer, 0, buffer.length)) > 0) {
                String str = new String(buffer, 0, count);
                this.writeOutput(str, false);
                this.parseChars(buffer, count, false);
            }

            this.writeOutput("", true);
            // Count 0 with done true parses nothing more but runs finishParsing.
            this.parseChars(buffer, 0, true);
        } catch (IOException e) {
            // I/O failures become error 305, and the finally block still closes the copy file.
            throw new CodedException2(e, 305, CodedException2.messageOf(e));
        } finally {
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (Exception e2) {
                }

                fileStream = null;
            }
        }
    }

    public String getTemplateFile() {
        return templateFiles.getValue();
    }

    public String getOutputFile() {
        return outputFiles.getValue();
    }

    public String getErrorFile() {
        return errorFiles.getValue();
    }

    public String getLogFile() {
        return logFiles.getValue();
    }

    public String getSourceFile() {
        return sourceFiles.getValue();
    }

    public boolean isOverwrite() {
        return overwrite;
    }

    public void setTemplateFile(String value) {
        templateFiles.setValue(value);
    }

    public void setOutputFile(String value) {
        outputFiles.setValue(value);
    }

    public void setErrorFile(String value) {
        errorFiles.setValue(value);
    }

    public void setLogFile(String value) {
        logFiles.setValue(value);
    }

    public void setSourceFile(String value) {
        sourceFiles.setValue(value);
    }

    public void setPosition(int value) {
        position = value;
    }

    public void setEchoToLog(boolean value) {
        echoToLog = value;
    }

    public void setForceWrite(boolean value) {
        forceWrite = value;
    }

    public void setOverwrite(boolean value) {
        overwrite = value;
    }

    public void setListener(XmlOutputListener value) {
        listener = value;
    }

    /**
     * Sends text to writeOutput's copy file and to the parser, the same two steps processSources
     * takes for each block.
     */
    public void writeBoth(String content, boolean done) {
        writeOutput(content, done);
        writeString(content, lengthOf(content), done);
    }

    /**
     * inputStream is used only when available() reports bytes; an IOException there leaves av at
     * -1 and the other sources are tried. The return stops a call that read the stream from also
     * parsing a file.
     */
    public void runPending() {
        if (inputStream != null) {
            int av = -1;

            try {
                av = inputStream.available();
            } catch (IOException e) {
            }

            if (av > 0) {
                readStream(inputStream);
                return;
            }
        }

        ChannelState refs = this.getChannel();

        // One source is used per call, in the order channel input, source file, template file,
        // error text; with none present the call does nothing.
        if (refs != null && refs.hasInput() && !refs.isInputConsumed())
            this.processSources();
        else if (sourceFiles.length() > 0)
            this.parseFile(sourceFiles.getValue());
        else if (templateFiles.length() > 0)
            this.parseFile(templateFiles.getValue());
        else if (errorFiles.length() > 0)
            this.writeString(errorFiles.getValue(), errorFiles.length(), true);
    }

    /**
     * Copies the input stream and the three input file names, but no output settings, flags or
     * listener.
     */
    public void copySettings(XmlSerializer src) {
        this.setInputStream(src.inputStream);
        this.setSourceFile(src.getSourceFile());
        this.setTemplateFile(src.getTemplateFile());
        this.setErrorFile(src.getErrorFile());
    }

    /**
     * Restores defaults: events and text on, output enabled, no echo, no listener, no channel, and
     * any open copy file closed. forceWrite, overwrite, file names, both streams and
     * outputFileStream are left as they are.
     */
    @Override
    public void reset() {
        super.reset();
        this.setEventsEnabled(true);
        this.setTextEnabled(true);
        this.position = -1;
        this.outputEnabled = true;
        this.echoToLog = false;
        if (fileStream != null) {
            try {
                fileStream.close();
            } catch (Exception e) {
            }

            fileStream = null;
        }
        this.charCount = 0;
        this.listener = null;
        this.channel = null;
    }

    private void writeString(String content, int size,
                             boolean close) {
        parseChars(content.toCharArray(), size, close);
    }

    /**
     * Reads the file in 10000-char blocks through CharsetReaders with the current encoding,
     * parsing each block and then calling processPending. A final call with done true finishes the
     * parse. Read errors become error 303, and the reader is closed in finally.
     */
    public void parseFile(String filename) throws CodedException2 {
        BufferedReader reader = null;

        try {
            reader = CharsetReaders.openReader(
                new BufferedInputStream(new FileInputStream(filename)),
                this.getEncoding());

            char[] buffer = new char[10000];
            int count;

            while ((count = reader.read(buffer, 0, buffer.length)) > 0) {
                this.parseChars(buffer, count, false);
                this.processPending();
            }

            this.parseChars(buffer, 0, true);
        } catch (IOException e) {
            throw new CodedException2(e, 303,
                                      "Could not parse XML file: " + CodedException2.messageOf(e));
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Pulls text from the channel until exchange sets eof[0]. Each round clears the input text,
     * calls exchange with argument 1, then copies and parses what arrived. Afterwards the input is
     * marked consumed so runPending skips it, and both the copy file and the parse are closed.
     */
    private void processSources() {
        ChannelState refs = this.getChannel();

        if (refs == null)
            return;

        boolean[] eof = new boolean[2];
        eof[0] = false;

        while (!eof[0]) {
            // Clearing first means an exchange that supplies nothing yields an empty string
            // instead of repeating the previous block.
            refs.setInputText("");
            refs.exchange(-1, 1, eof);

            String content = refs.getInputText();
            writeOutput(content, false);
            writeString(content, lengthOf(content), false);
        }

        refs.setInputConsumed(true);
        writeOutput("", true);
        this.writeString("", 0, true);
    }

    /**
     * Copies raw input only when a source file is set or forceWrite is on; the target is the
     * source file name, else the template file name. With forceWrite on and neither name set, the
     * text is appended to errorFiles instead. done closes the file after writing, and a write
     * error closes it and raises 607.
     */
    private void writeOutput(String content, boolean done) {
        if (!forceWrite && sourceFiles.length() <= 0)
            return;

        String fileName = sourceFiles.length() > 0 ? sourceFiles.getValue() : templateFiles.getValue();

        if (lengthOf(fileName) > 0) {
            try {
                // Opened on the first write after each close, so that write truncates any existing
                // file and later ones add to the open stream.
                if (fileStream == null)
                    fileStream = new FileOutputStream(fileName);

                fileStream.write(ByteArrays3.toBytes(content));
                fileStream.flush();

                if (done) {
                    if (fileStream != null) {
                        try {
                            fileStream.close();
                        } catch (Exception e2) {
                        }

                        fileStream = null;
                    }
                }
            } catch (Exception e) {
                if (fileStream != null) {
                    try {
                        fileStream.close();
                    } catch (Exception e2) {
                    }

                    fileStream = null;
                }

                throw new CodedException2(607,
                                          format("Failed to write XML to file \"{0}\": {1}.", fileName, CodedException2.messageOf(e)));
            }
        } else
            errorFiles.append(content);
    }

    /**
     * Event codes: 0 text, 1 start element, 2 end element, 3 comment, 4 CDATA, 5 processing
     * instruction, 6 attribute value, 7 doctype. handleEvent and writeEvent drop all but the path,
     * so every event emits only getCurrentPath().
     */
    @Override
    public void fireText(String channel) {
        fireEvent(0,
             getCurrentPath(), channel, null, null);
    }

    /**
     * The namespace, text-end, entity and message callbacks are empty and produce no output.
     */
    @Override
    public void fireNamespace(String channel, String content) {
    }

    @Override
    public void fireTextEnd(String channel) {
    }

    @Override
    public void fireCdata(String channel) {
        fireEvent(4,
             getCurrentPath(), channel, null, null);
    }

    @Override
    public void fireEntityDecoded(String channel, StringBuffer buffer) {
    }

    @Override
    public void fireStartElement(String prefix, String uri, String channel,
                                  boolean isEmpty) {
        // The parser passes the namespace URI, the local name and the qualified name; they go on
        // in that order, so the local name is the third argument as the element stack reads it.
        fireEvent(1,
             getCurrentPath(), prefix, uri, channel);
    }

    @Override
    public void fireEndElement(String prefix, String uri, String channel,
                                   boolean isEmpty) {
        fireEvent(2,
             getCurrentPath(), prefix, uri, channel);
    }

    @Override
    public void fireProcessingInstruction(String channel) {
        fireEvent(5,
             getCurrentPath(), channel, null, null);
    }

    @Override
    public void fireComment(String channel) {
        fireEvent(3,
             getCurrentPath(), channel, null, null);
    }

    @Override
    public void fireAttributeValue(String key, String channel) {
        fireEvent(6,
             getCurrentPath(), key, channel, null);
    }

    @Override
    public void fireDoctype(String channel) {
        fireEvent(7,
             getCurrentPath(), channel, null, null);
    }

    @Override
    public void onMessage(int errorCode, String errorMessage) {
    }

    /**
     * fireEvent, handleEvent, writeEvent and emit form a chain of protected hooks; a subclass
     * overriding one of them can use the arguments the base chain ignores.
     */
    protected void fireEvent(int event, String fullName, String key,
                                   String channel, String uri) {
        handleEvent(event, fullName, key, channel, uri);
    }

    protected void handleEvent(int event, String fullName, String key,
                                  String channel, String uri) {
        writeEvent(event, fullName);
    }

    /**
     * A first block starting with U+FEFF has that char skipped: 100 chars read give position 1,
     * count 99 and charCount 99. Later blocks are passed whole because charCount is then non-zero.
     */
    protected void parseChars(char[] value, int count, boolean done) {
        int position = 0;

        if (charCount == 0 && count > 0) {
            // skip a leading byte order mark
            if (value[0] == 65279) {
                position++;
                count--;
            }
        }

        charCount += count;
        parse(value, position, count);

        if (done)
            finishParsing();
    }

    protected void writeEvent(int event, String message) {
        this.emit(message);
    }

    /**
     * Ends the parse and closes the output file. An open channel output then gets a final empty
     * exchange with eof[0] true and argument 2, and is marked closed. Last, the listener receives
     * position.
     */
    protected void finishParsing() {
        super.finishInput();
        this.closeOutputFile();

        ChannelState refs = this.getChannel();

        if (refs != null && refs.hasOutput()) {
            // The open flag is cleared afterwards, so a second finish sends nothing more to the
            // channel.
            if (refs.isOutputOpen()) {
                boolean[] eof = new boolean[2];
                eof[0] = true;
                refs.setOutputText("");
                refs.exchange(-1, 2, eof);
                refs.setOutputOpen(false);
            }
        }

        if (listener != null)
            listener.onComplete(position);
    }

    /**
     * Also zeroes charCount, so the next parse checks again for a byte order mark.
     */
    protected void closeOutputFile() {
        if (outputFileStream != null) {
            try {
                outputFileStream.close();
            } catch (Exception e2) {
            }

            outputFileStream = null;
        }

        charCount = 0;
    }

    /**
     * Output goes to outputStream when set. Otherwise it goes to an open channel output and then
     * to the output file, or to logFiles when no output file is set. When nothing throws, the
     * listener gets the value exactly once per call, even with output disabled.
     */
    protected void emit(String value) {
        if (this.outputEnabled) {
            if (outputStream != null) {
                try {
                    outputStream.write(ByteArrays3.toBytes(value));
                    outputStream.flush();
                } catch (Exception e) {
                    // Stream write failures become error 607 and leave the stream open.
                    throw new CodedException2(607,
                                              formatMessage("Failed to write XML to output stream \"{0}\".",
                                                                      CodedException2.messageOf(e)));
                }

                if (echoToLog)
                    logFiles.append(value);

                if (listener != null)
                    listener.onOutput(position, value);

                return;
            } else {
                ChannelState refs = this.getChannel();

                if (refs != null && refs.hasOutput()) {
                    if (refs.isOutputOpen()) {
                        boolean[] eof = new boolean[2];
                        eof[0] = false;
                        refs.setOutputText(value);
                        refs.exchange(-1, 2, eof);
                    }
                }

                if (outputFiles.length() > 0) {
                    // The overwrite check runs only before the file is opened, so later writes in
                    // the same parse add to the open file; an existing file with overwrite off
                    // raises error 111.
                    if (outputFileStream == null && !isOverwrite()) {
                        File file = new File(outputFiles.getValue());

                        if (file.exists())
                            throw new CodedException2(111,
                                                      "OutputFile already exists and Overwrite is False.");
                    }

                    try {
                        if (outputFileStream == null)
                            outputFileStream = new FileOutputStream(outputFiles.getValue());

                        outputFileStream.write(ByteArrays3.toBytes(value));
                        outputFileStream.flush();
                    } catch (Exception e) {
                        // A failed write closes the file, which also zeroes charCount, before
                        // raising 607.
                        closeOutputFile();
                        throw new CodedException2(607,
                                                  format("Failed to write XML to file \"{0}\": {1}.",
                                                                          outputFiles.getValue(),
                                                                          CodedException2.messageOf(e)));
                    }

                    if (echoToLog)
                        logFiles.append(value);
                } else
                    logFiles.append(value);
            }
        }

        if (listener != null)
            listener.onOutput(position, value);
    }

    /**
     * Same as runPending.
     */
    public void process() { runPending(); }

    /**
     * A processor inside a pipe is not standalone: it writes to none of its own targets and only
     * hands its output to the listener.
     */
    public void setStandalone(boolean value) { outputEnabled = value; }
}

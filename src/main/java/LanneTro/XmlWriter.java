/*
 * Feeds character input to the inherited XML parser and writes the raw text of each parse event to
 * an output stream, a stream cursor, a target file or an in-memory echo buffer. process picks the
 * input source in a fixed order: an input stream with bytes available, an active stream cursor,
 * the file at the input path, the file at the output path, then the pending text. Each path pushes
 * chunks through writeBuffer, which hands them to characters and, on the final call, to
 * finishWriting. The parser callbacks route through emit, emitEvent and handleText into emitText.
 * resolveElement can also mirror the unparsed input to a file or into the pending-text buffer.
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

class XmlWriter extends XmlAlgorithmMapper {
    private TextBuffer3 inputPath = new TextBuffer3();
    private TextBuffer3 outputPath = new TextBuffer3();
    private TextBuffer3 targetPath = new TextBuffer3();
    /**
     * Collects raw input in resolveElement when mirroring is on but neither path is set. process
     * can replay it as a last-resort source.
     */
    private TextBuffer3 pendingText2 = new TextBuffer3();
    /**
     * Receives emitted text when no target path is set, or in addition to the output when tee is
     * on.
     */
    private TextBuffer3 echoBuffer = new TextBuffer3();
    /**
     * Passed to the OutputListener with each notification. reset2 sets it to -1.
     */
    private int level;
    private boolean writing;
    private boolean tee;
    private boolean persist;
    private boolean overwrite;
    /**
     * Counts characters handed to the parser since the last closeFileStream. A value of zero marks
     * the start of input for the byte-order-mark check.
     */
    private long bytesWritten;
    private OutputListener listener;
    protected InputStream inputStream = null;
    protected OutputStream outputStream = null;
    /**
     * Target-path file, opened lazily by the first emitText and closed by finishWriting.
     */
    private OutputStream fileStream = null;
    /**
     * Mirror file for raw input, opened lazily by resolveElement and closed on the final chunk, on
     * a write error, or when parseStream ends.
     */
    private OutputStream xmlStream = null;

    /**
     * PgpException from the initial reset is swallowed, so construction does not fail on it.
     */
    public XmlWriter(Object o, Object o2) {
        super(o, o2);
        try {
            reset2();
        }
        catch (PgpException grc1) {}
    }

    public void setInputStream(InputStream inputStream) throws PgpException {
        this.inputStream = inputStream;
    }

    public void setOutputStream(OutputStream outputStream) throws PgpException {
        this.outputStream = outputStream;
    }

    /**
     * Reads the stream in 4096-char chunks in the parser's encoding. Each chunk is mirrored before
     * it is parsed.
     */
    private void parseStream(InputStream inputStream) {
        int n = 0;
        try {
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, this.getEncoding());
            char[] array = new char[4096];
            while ((n = inputStreamReader.read(array, 0, array.length)) > 0) {
                this.resolveElement(new String(array, 0, n), false);
                this.writeBuffer(array, n, false);
            }
            // An empty final call closes the mirror file and triggers finishWriting through the
            // true flag.
            this.resolveElement("", true);
            this.writeBuffer(array, 0, true);
        }
        catch (IOException ex) {
            throw new PgpException(ex, 305, PgpException.exceptionMessage(ex));
        }
        finally {
            if (this.xmlStream != null) {
                try {
                    this.xmlStream.close();
                }
                catch (Exception ex) {}
                this.xmlStream = null;
            }
        }
    }

    public String copyCharTable() {
        return this.outputPath.getText();
    }

    public String getTargetPath() {
        return this.targetPath.getText();
    }

    public String getPendingText() {
        return this.pendingText2.getText();
    }

    public String getEchoText() {
        return this.echoBuffer.getText();
    }

    public String getInputPath() {
        return this.inputPath.getText();
    }

    public boolean isOverwrite() {
        return this.overwrite;
    }

    /**
     * Sets the output path, which process reads from and resolveElement mirrors to when no input
     * path is set.
     */
    public void stripPrefix(final String s) {
        this.outputPath.setText(s);
    }

    public void appendRaw(final String s) {
        this.targetPath.setText(s);
    }

    public void makeAttrInfo(final String s) {
        this.pendingText2.setText(s);
    }

    public void setEchoText(final String s) {
        this.echoBuffer.setText(s);
    }

    public void setInputPath(final String s) {
        this.inputPath.setText(s);
    }

    public void setLevel(final int level) {
        this.level = level;
    }

    public void setTee(final boolean tee) {
        this.tee = tee;
    }

    public void setPersist(final boolean persist) {
        this.persist = persist;
    }

    public void setOverwrite(final boolean overwrite) {
        this.overwrite = overwrite;
    }

    public void setListener(final OutputListener listener) {
        this.listener = listener;
    }

    /**
     * Mirrors s, then parses it. Passing true as the last argument ends the parse.
     */
    public void writeText(final String s, final boolean b) {
        this.resolveElement(s, b);
        this.writeChars(s, measureLength(s), b);
    }

    /**
     * An inputStream is used only if available() reports bytes. A result of zero, or an
     * IOException (which leaves -1), falls through to the other sources.
     */
    public void process() {
        int available = -1;
        if (this.inputStream != null) {
            try {
                available = this.inputStream.available();
            }
            catch (IOException ex) {}
            if (available > 0) {
                this.parseStream(this.inputStream);
                return;
            }
        }
        final StreamCursor listener = this.getListener();
        if (listener != null && listener.isActive() && !listener.isDone()) {
            this.init();
        }
        else if (this.inputPath.length() > 0) {
            this.appendText(this.inputPath.getText());
        }
        else if (this.outputPath.length() > 0) {
            this.appendText(this.outputPath.getText());
        }
        else if (this.pendingText2.length() > 0) {
            this.writeChars(this.pendingText2.getText(), this.pendingText2.length(), true);
        }
    }

    /**
     * Copies only the input-side settings. The target path, flags and listener are not copied.
     */
    public void copyFrom(final XmlWriter xmlWriter) {
        this.setInputStream(xmlWriter.inputStream);
        this.setInputPath(xmlWriter.getInputPath());
        this.stripPrefix(xmlWriter.copyCharTable());
        this.makeAttrInfo(xmlWriter.getPendingText());
    }

    /**
     * Persist, overwrite and the text buffers keep their values across a reset. closeFileStream
     * already zeroes bytesWritten.
     */
    @Override
    public void reset2() {
        super.reset2();
        this.setCacheContent(false);
        this.setReportEvents(true);
        this.level = -1;
        this.writing = true;
        this.tee = false;
        this.closeFileStream();
        this.bytesWritten = 0L;
        this.listener = null;
        this.handler2 = null;
    }

    private void writeChars(final String s, final int n, final boolean b) {
        this.writeBuffer(s.toCharArray(), n, b);
    }

    /**
     * Reads the file in 10000-char chunks without mirroring. Open and read failures become error
     * 303.
     */
    private void appendText(final String s) throws PgpException {
        BufferedReader reader = null;
        try {
            reader = ArrayUtil2.newReader(new BufferedInputStream(new FileInputStream(s)), this.getEncoding());
            final char[] array = new char[10000];
            int read;
            while ((read = reader.read(array, 0, array.length)) > 0) {
                this.writeBuffer(array, read, false);
                // Surfaces parser errors after each chunk rather than only at the end of the file.
                this.throwPendingErrors();
            }
            this.writeBuffer(array, 0, true);
        }
        catch (IOException ex) {
            throw new PgpException(ex, 303, "Could not parse XML file: " + PgpException.exceptionMessage(ex));
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (IOException ex2) {}
            }
        }
    }

    /**
     * Pulls text from the stream cursor, mirroring and parsing each piece. The loop repeats until
     * advance sets the first flag.
     */
    private void init() {
        final StreamCursor listener = this.getListener();
        if (listener == null) {
            return;
        }
        final boolean[] array = { false, false };
        while (!array[0]) {
            listener.setSource("");
            listener.advance(-1, 1, array);
            final String source = listener.readNext();
            this.resolveElement(source, false);
            this.writeChars(source, measureLength(source), false);
        }
        // After the loop, the cursor is closed and empty final calls end both the mirror and the
        // parse.
        listener.setClosed(true);
        this.resolveElement("", true);
        this.writeChars("", 0, true);
    }

    /**
     * Mirroring happens only when persist is set or an input path exists. The input path takes
     * precedence over the output path as the mirror file.
     */
    private void resolveElement(final String s, final boolean b) {
        if (this.persist || this.inputPath.length() > 0) {
            final String s2 = (this.inputPath.length() > 0) ? this.inputPath.getText() : this.outputPath.getText();
            if (measureLength(s2) > 0) {
                try {
                    if (this.xmlStream == null) {
                        this.xmlStream = new FileOutputStream(s2);
                    }
                    this.xmlStream.write(ByteUtils.toBytes(s));
                    this.xmlStream.flush();
                    // Closing on the final flag lets the next call open and truncate the file
                    // again.
                    if (b && this.xmlStream != null) {
                        try {
                            this.xmlStream.close();
                        }
                        catch (Exception ex) {}
                        this.xmlStream = null;
                    }
                }
                catch (Exception ex2) {
                    try {
                        this.xmlStream.close();
                    }
                    catch (Exception ex3) {}
                    this.xmlStream = null;
                    throw new PgpException(607, this.formatTwo("Failed to write XML to file \"{0}\": {1}.", s2, PgpException.exceptionMessage(ex2)));
                }
            }
            else {
                // With no usable path, the text is kept in memory instead.
                this.pendingText2.append(s);
            }
        }
    }

    /**
     * Each callback forwards the parser's raw text with a kind code: 0 text, 1 start, 2 end, 3
     * comment, 4 characters, 5 declaration, 6 start element, 7 processing instruction.
     */
    @Override
    public void onText(final String s) {
        this.emit(0, this.getRawText(), s, null, null);
    }

    @Override
    public void onNamespace(final String s, final String s2) {
    }

    @Override
    public void onEndNamespace(final String s) {
    }

    @Override
    public void onCharacters(final String s) {
        this.emit(4, this.getRawText(), s, null, null);
    }

    @Override
    public void onTextList(final String s, final StringBuffer sb) {
    }

    @Override
    public void startEvent(final String s, final String s2, final String s3, final boolean b) {
        this.emit(1, this.getRawText(), s, s2, s3);
    }

    @Override
    public void endEvent(final String s, final String s2, final String s3, final boolean b) {
        this.emit(2, this.getRawText(), s, s2, s3);
    }

    @Override
    public void onDeclaration(final String s) {
        this.emit(5, this.getRawText(), s, null, null);
    }

    @Override
    public void onComment(final String s) {
        this.emit(3, this.getRawText(), s, null, null);
    }

    @Override
    public void onStartElement(final String s, final String s2) {
        this.emit(6, this.getRawText(), s, s2, null);
    }

    @Override
    public void onProcessingInstr(final String s) {
        this.emit(7, this.getRawText(), s, null, null);
    }

    @Override
    public void logEvent(final int n, final String s) {
    }

    /**
     * Protected hooks that subclasses can override. Here the kind and names are dropped and only
     * the raw text reaches emitText.
     */
    protected void emit(final int n, final String s, final String s2, final String s3, final String s4) {
        this.emitEvent(n, s, s2, s3, s4);
    }

    protected void emitEvent(final int n, final String s, final String s2, final String s3, final String s4) {
        this.handleText(n, s);
    }

    /**
     * A true last argument marks the final chunk and runs finishWriting after parsing.
     */
    protected void writeBuffer(final char[] array, int n, final boolean b) {
        int n2 = 0;
        // skip a leading byte order mark at the start of the input
        if (this.bytesWritten == 0L && n > 0 && array[0] == '\ufeff') {
            ++n2;
            --n;
        }
        // Example: a first chunk of 10 chars starting with U+FEFF parses 9 chars from offset 1,
        // and bytesWritten becomes 9.
        this.bytesWritten += n;
        this.characters(array, n2, n);
        if (b) {
            this.finishWriting();
        }
    }

    protected void handleText(final int n, final String s) {
        this.emitText(s);
    }

    /**
     * Ends the parse, closes the target file and zeroes the counter, so a following input is again
     * checked for a byte-order mark. An empty push with the first flag set tells an open final
     * cursor that output has ended. The OutputListener then receives the level.
     */
    protected void finishWriting() {
        super.finishParse();
        this.closeFileStream();
        final StreamCursor listener = this.getListener();
        if (listener != null && listener.isOpen() && listener.isFinal()) {
            final boolean[] array = { true, false };
            listener.pushText("");
            listener.advance(-1, 2, array);
            listener.setFlushed(false);
        }
        if (this.listener != null) {
            this.listener.notifyLevel(this.level);
        }
    }

    /**
     * Errors on close are ignored. The counter is reset even when no file was open.
     */
    protected void closeFileStream() {
        if (this.fileStream != null) {
            try {
                this.fileStream.close();
            }
            catch (Exception ex) {}
            this.fileStream = null;
        }
        this.bytesWritten = 0L;
    }

    /**
     * The writing flag is set true by reset2 and is not changed by any other code here.
     */
    protected void emitText(final String s) {
        if (this.writing) {
            // A set outputStream takes priority: no cursor or target file is written, and the
            // method returns after a single listener notification.
            if (this.outputStream != null) {
                try {
                    this.outputStream.write(ByteUtils.toBytes(s));
                    this.outputStream.flush();
                }
                catch (Exception ex) {
                    throw new PgpException(607, this.formatOne("Failed to write XML to output stream \"{0}\".", PgpException.exceptionMessage(ex)));
                }
                if (this.tee) {
                    this.echoBuffer.append(s);
                }
                if (this.listener != null) {
                    this.listener.notifyText(this.level, s);
                }
                return;
            }
            final StreamCursor listener = this.getListener();
            // The cursor receives text even when a target file is also written.
            if (listener != null && listener.isOpen() && listener.isFinal()) {
                final boolean[] array = { false, false };
                listener.pushText(s);
                listener.advance(-1, 2, array);
            }
            if (this.targetPath.length() > 0) {
                // The overwrite check runs only before the file is first opened, so later chunks
                // append to the same open stream.
                if (this.fileStream == null && !this.isOverwrite() && new File(this.targetPath.getText()).exists()) {
                    throw new PgpException(111, "OutputFile already exists and Overwrite is False.");
                }
                try {
                    if (this.fileStream == null) {
                        this.fileStream = new FileOutputStream(this.targetPath.getText());
                    }
                    this.fileStream.write(ByteUtils.toBytes(s));
                    this.fileStream.flush();
                }
                catch (Exception ex2) {
                    this.closeFileStream();
                    throw new PgpException(607, this.formatTwo("Failed to write XML to file \"{0}\": {1}.", this.targetPath.getText(), PgpException.exceptionMessage(ex2)));
                }
                if (this.tee) {
                    this.echoBuffer.append(s);
                }
            }
            else {
                this.echoBuffer.append(s);
            }
        }
        // Reached on the cursor and file paths, or when writing is off. This gives one
        // notification per emitted text.
        if (this.listener != null) {
            this.listener.notifyText(this.level, s);
        }
    }
}

/*
 * Reads JSON into a JsonTextParser and writes JSON token by token. readInput feeds the parser text
 * in chunks from a file path or a supplied input stream, or the pendingName text when neither is
 * set. The parser reports back through a(int, String) and the fire methods, which forward to the
 * JsonEventListener when one was given. Every write method goes through writeToken, which checks
 * the token against the JsonWriter state, adds commas, updates the entry counts and emits the text
 * to the output file, a supplied stream or the in-memory buffer. Reaching state 4 closes the
 * output, and reset must be called before another document can be written.
 */
package LanneTro;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class JsonStreamWriter2 extends MimeBase implements ProgressListener2 {
    /**
     * Created with this object as its callback target, so parser events arrive at a(int, String)
     * and the fire methods.
     */
    private JsonTextParser parser;
    /**
     * When neither an input stream nor an input path is set, readInput parses this text as the
     * whole document.
     */
    private String pendingName = "";

    /**
     * Receives the written JSON when no output stream is open; openOutput empties it at the start
     * of each such document.
     */
    private StringBuilder buffer = new StringBuilder();
    private String inputPath = "";
    private String outputPath = "";

    private boolean strictOrdering;

    /**
     * True when readInput must close the input stream after reading; it is always true for a file
     * opened from inputPath.
     */
    private boolean usingInputStream = false;
    private boolean usingOutputStream = false;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    /**
     * These flags decide whether a caller-supplied stream is closed after use; streams opened from
     * a path are closed regardless.
     */
    private boolean closeInputAfterProcess = true;
    private boolean closeOutputAfterProcess = true;

    private String errorMessage = "";
    private boolean strictMode = true;
    /**
     * Tracks the writer state (the values 0 to 4 handled in checkState), the open containers and
     * how many entries each one holds.
     */
    private JsonWriter state = new JsonWriter();

    private JsonEventListener listener;

    /**
     * A listener object of any other type is ignored, so its events are dropped; a DriverException
     * from the initial reset is swallowed.
     */
    public JsonStreamWriter2(Object listenerObj, Object xTextListenerObj) {
        super(xTextListenerObj);
        if (listenerObj instanceof JsonEventListener)
            this.listener = (JsonEventListener) listenerObj;

        parser = new JsonTextParser(this, lock);
        setEncoding("UTF-8");
        try {
            reset();
        } catch (DriverException e) {
        }
    }

    public boolean isCaching() {
        return parser.b();
    }

    public void setCaching(boolean value) {
        parser.b(value);
    }

    public String getPendingName() {
        return pendingName;
    }

    public void setPendingName(String value) {
        pendingName = value;
    }

    public String getBuffer() {
        return buffer.toString();
    }

    public void setBuffer(String value) {
        buffer = new StringBuilder();
        buffer.append(value);
    }

    public String getInputPath() {
        return inputPath;
    }

    public void setInputPath(String value) {
        inputPath = value;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public void setOutputPath(String value) {
        outputPath = value;
    }

    public boolean isStrictOrdering() {
        return strictOrdering;
    }

    public void setStrictOrdering(boolean value) {
        strictOrdering = value;
    }

    public boolean isStrictMode() {
        return strictMode;
    }

    public void setStrictMode(boolean value) {
        strictMode = value;
    }

    public Vector getErrors() {
        return parser.o();
    }

    public Vector getSubElements() {
        return new Vector();
    }

    public String getCurrentPath() {
        return parser.p();
    }

    /**
     * Only an empty value is accepted; anything else throws code 702, and setDocumentRoot behaves
     * the same way.
     */
    public void setDefaultNamespace(String value) {
        if (!ByteArrays4.isEmpty(value))
            throw new DriverException(702, "Not yet implemented.");
    }

    public int getDepth() {
        return parser.n();
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String message) {
        this.errorMessage = message;
    }

    public String getXPathValue() {
        return parser.r();
    }

    public String getCurrentText() {
        return parser.t();
    }

    public void setXPath(String value) throws DriverException {
        parser.b(value);
    }

    public String getCurrentName() {
        return parser.u();
    }

    public String getLastToken() {
        return parser.v();
    }


    public void setDocumentRoot(String value) {
        if (!ByteArrays4.isEmpty(value))
            throw new DriverException(702, "Not yet implemented.");
    }

    public int getStringProcessingOptions() {
        return parser.d();
    }

    public void setOptions(int options) {
        parser.a(options);
    }

    /**
     * Restores the default settings and resets the parser and the writer state; the stream
     * references and the close-after-process flags are kept.
     */
    public void reset() throws DriverException
    {
        this.errorMessage = "";
        this.pendingName = "";

        this.buffer = new StringBuilder();
        this.inputPath = "";
        this.outputPath = "";
        this.strictOrdering = false;
        this.strictMode = true;
        this.usingInputStream = false;
        this.usingOutputStream = false;

        this.parser.a();
        this.state.reset();
    }

    /**
     * An input path takes priority: it opens a FileInputStream that replaces any supplied stream.
     * The text is read with the primary charset in chunks of 131072 chars and passed to the parser
     * chunk by chunk.
     */
    public void readInput() throws DriverException {
        if (this.inputStream != null || getStringLength(
                this.inputPath) > 0) {
            try {
                this.parser.a();

                if (getStringLength(
                        this.inputPath) > 0) {
                    this.inputStream = new FileInputStream(inputPath);
                    this.usingInputStream = true;
                } else {
                    this.usingInputStream = this.closeInputAfterProcess;
                }

                BufferedReader reader = NetworkUtils.newReader(inputStream, codec.getPrimaryCharset());
                char[] inBuffer = new char[131072];
                int charsRead = 0;

                while ((charsRead = reader.read(inBuffer, 0, inBuffer.length)) > 0) {
                    String tmp = new String(inBuffer, 0, charsRead);
                    // A U+FEFF byte order mark is removed from any chunk that starts with it.
                    if (tmp.startsWith("\uFEFF")) {
                        tmp = tmp.substring(1);
                    }
                    this.parser.d(tmp);
                }
            } catch (IOException ex) {
                throw new DriverException(305, "Can't read file \"" + this.inputPath + "\": " + DriverException.messageOf(ex));
            } finally {
                // Closing also clears the field, so a supplied stream that is closed here must be
                // set again before the next readInput.
                if (this.usingInputStream == true && this.inputStream != null) {
                    try {
                        this.inputStream.close();
                    } catch (IOException e) {
                    }
                    this.inputStream = null;
                }
            }
        } else {
            this.parser.d(this.pendingName);
        }

        // errorMessage is used as a path: when the parser reports being at it, the parser is set
        // to that path and a DriverException carrying the last token is thrown.
        if (this.errorMessage.length() > 0 && parser.a(this.errorMessage)) {
            this.parser.b(this.errorMessage);
            throw new DriverException(0, this.parser.v());
        }
    }

    /**
     * Allowed only in state 4, after a complete top-level value; by then closeOutput may already
     * have closed and dropped the stream.
     */
    public void flush() throws DriverException
    {
        if (state.currentState() != 4)
            throw new DriverException(10232, "Invalid Action: Flush operation is not permitted in the current state.");

        if (outputStream != null)
        {
            try {
                outputStream.flush();
            } catch (IOException e) {
                throw new DriverException(304, DriverException.messageOf(e));
            }
        }
    }

    public void writeDocument() throws DriverException
    {
        throw new DriverException(702, "Not yet implemented.");
    }

    public void writeStartObject() throws DriverException
    {
        writeToken("{", 0);
    }

    public void writeEndObject() throws DriverException
    {
        writeToken("}", 1);
    }

    public void writeStartArray() throws DriverException
    {
        writeToken("[", 2);
    }

    public void writeEndArray() throws DriverException {
        writeToken("]", 3);
    }

    public void writePropertyName(String value) throws DriverException
    {
        writeToken(value, 4);
    }

    /**
     * Maps the caller's type to a token type: 2 gives a quoted and escaped string, 3 a normalized
     * number, 4 a boolean and 5 null, while 0, 1, 6 and any other value give type 9, written
     * verbatim. For type 4 the text is lowercased and trimmed first, so " TRUE " passes as true.
     */
    public void writeValue(String value, int type) throws DriverException
    {
        int valType = 9;

        switch (type)
        {
            case 0:
            case 1:
                valType = 9;
                break;

            case 2:
                valType = 5;
                break;

            case 3:
                valType = 6;
                break;

            case 4:
                valType = 7;
                value = value.toLowerCase().trim();
                break;

            case 5:
                valType = 8;
                break;

            case 6:
                valType = 9;
                break;

            default:
                break;
        }

        writeToken(value, valType);
    }

    /**
     * The name must be acceptable in the current state; the value is then checked as a token of
     * its own.
     */
    public void writeProperty(String name, String value, int type) throws DriverException
    {
        writePropertyName(name);
        writeValue(value, type);
    }

    public void writeString(String value) throws DriverException
    {
        writeValue(value, 2);
    }

    public void writeRaw(String json) throws DriverException
    {
        throw new DriverException(702, "Not yet implemented.");
    }

    public void writeComment() throws DriverException
    {
        throw new DriverException(702, "Not yet implemented.");
    }

    public void writeNumber(String value) throws DriverException
    {
        throw new DriverException(702, "Not yet implemented.");
    }

    public void setInputStream(InputStream in)
    {
        inputStream = in;
    }

    public void setOutputStream(OutputStream out)
    {
        outputStream = out;
    }

    public boolean isAtPath(String p)
    {
        return parser.a(p);
    }

    public boolean containsPath(String p)
    {
        return parser.c(p);
    }

    public int getStackIntValue(int pos)
    {
        return parser.w().d(pos);
    }

    public String getStackStringValue(int pos)
    {
        return parser.w().b(pos);
    }

    public int getStackSize()
    {
        return parser.w().e();
    }

    /**
     * Each known setting returns its current value as text when queried and an empty string after
     * being set; unknown names go to the base class. ReturnRawString is stored inverted, so
     * setting it to true passes false to the parser and the query negates the value back.
     */
    @Override
    protected String handleConfig(ParseFeature pd) throws DriverException
    {
        if (pd.isNamed("CacheContent"))
        {
            if (pd.isQuery())
                return "" + parser.l();
            else
                this.parser.c(pd.getBoolean());
        } else if (pd.isNamed("ReturnRawString")) {
            if (pd.isQuery())
                return "" + !parser.c();
            else
                this.parser.d(!pd.getBoolean());
        } else if (pd.isNamed("IgnoreExtraChars")) {
            if (pd.isQuery())
                return "" + this.parser.f();
            else
                this.parser.e(pd.getBoolean());
        } else if (pd.isNamed("FireEventsOnBrackets")) {
            if (pd.isQuery())
                return "" + this.parser.g();
            else
                this.parser.f(pd.getBoolean());
        } else if (pd.isNamed("XPathZeroBased")) {
            if (pd.isQuery())
                return "" + this.parser.i();
            else
                this.parser.h(pd.getBoolean());
        } else if (pd.isNamed("TrackNameStackIndexes")) {
            if (pd.isQuery())
                return "" + this.parser.h();
            else
                this.parser.g(pd.getBoolean());
        } else if (pd.isNamed("FireEndElementBeforeStackUpdate")) {
            if (pd.isQuery())
                return "" + this.parser.j();
            else
                this.parser.i(pd.getBoolean());
        } else if (pd.isNamed("StringProcessingOptions")) {
            if (pd.isQuery())
                return "" +
                        getStringProcessingOptions();
            else
                setOptions(pd.getInt());
        } else if (pd.isNamed("XpathNotation")) {
            if (pd.isQuery())
                return "" + this.parser.e();
            else
                this.parser.b(pd.getInt());
        } else if (pd.isNamed("ShowXTextForComplexElement")) {
            if (pd.isQuery())
                return "" + this.parser.k();
            else
                this.parser.j(pd.getBoolean());
        } else if (pd.isNamed("CloseInputStreamAfterProcess")) {
            if (pd.isQuery())
                return "" + this.closeInputAfterProcess;
            else
                this.closeInputAfterProcess = pd.getBoolean();
        } else if (pd.isNamed("CloseOutputStreamAfterProcess")) {
            if (pd.isQuery())
                return "" + this.closeOutputAfterProcess;
            else
                this.closeOutputAfterProcess = pd.getBoolean();
        } else {
            return super.handleConfig(pd);
        }
        return "";
    }

    /**
     * Releases the parser before the base class cleans up.
     */
    @Override
    public void cleanup(boolean disposing) {
        if (parser != null)
            parser.W();
        super.cleanup(disposing);
    }

    @Override
    public void a(int pos, String xpath) {
        if (listener != null)
            listener.a(pos, xpath);
    }

    public void fireStartElement(String name) {
        if (listener != null)
            listener.a(name);
    }

    public void fireEndElement(String name) {
        if (listener != null)
            listener.b(name);
    }

    public void fireAttribute(String name) {
        if (listener != null)
            listener.c(name);
    }

    public void fireComment(String text) {
        if (listener != null)
            listener.d(text);
    }

    /**
     * Also called by emit for each written token, so the listener sees the output text as it is
     * produced.
     */
    public void fireCharacters(String text) {
        if (listener != null)
            listener.e(text);
    }


    // Token types: 0 '{', 1 '}', 2 '[', 3 ']', 4 property name, 5-9 values
    private void writeToken(String token, int tokenType)
    {
        // Types 5 to 9 are values; they count as entries and can finish a document.
        boolean isValue = tokenType >= 5 && tokenType <= 9;

        int currentState = state.currentState();
        // Runs before anything is emitted or changed, so an illegal token throws while the output
        // and the state are still untouched.
        checkState(currentState, tokenType);

        // The first token of a document opens the output.
        if (currentState == 0)
        {
            openOutput();
        }

        // A comma goes before a property name in an object that already holds entries, and before
        // a value or nested container in state 3 when entries exist. For example, after {"a":1 the
        // object's count is 1, so the next property name gets a leading comma.
        boolean emitComma = currentState == 1 &&
                tokenType == 4 && state.currentCount() > 0;

        emitComma = emitComma || currentState == 3 &&
                (isValue || tokenType == 0 || tokenType == 2) &&
                state.currentCount() > 0;

        if (emitComma)
        {
            emit(",");
        }

        switch (tokenType)
        {
            case 0:
                // An opening bracket inside a container counts as one entry of that container, so
                // the count rises before the new container is pushed; when the state has no
                // context, nothing is counted.
                if (state.hasContext())
                    state.incrementCount();
                state.beginContainer(0);
                state.setCurrentState(1);
                break;

            case 1:
                state.endContainer();
                break;

            case 2:
                if (state.hasContext())
                    state.incrementCount();
                state.beginContainer(1);
                break;

            case 3:
                state.endContainer();
                break;

            case 4:
                // Property names are escaped, quoted and followed by a colon.
                token = "\"" + state.escapeString(token) + "\":";
                break;

            case 5:
                token = "\"" + state.escapeString(token) + "\"";
                break;

            case 6:
                token = state.normalizeNumber(token);
                break;

            case 7:
                // Only an exact lowercase true or false is accepted.
                if (!(token.equals("true") || token.equals("false")))
                    throw new DriverException(10232, "Bool values must be either 'true' or 'false'.");
                break;

            case 8:
                // Writes null whatever text was passed.
                token = "null";
                break;

            default:
                break;
        }

        emit(token);

        // After a value or a closing bracket: with no context left the document is complete (state
        // 4); if the writer was awaiting a property's value (state 2), it goes back to state 1 for
        // the next property.
        if (isValue || tokenType == 1 || tokenType == 3)
        {
            if (!state.hasContext())
            {
                this.state.setCurrentState(4);
            } else if (state.currentState() == 2) {
                state.setCurrentState(1);
            }
        }

        // A property name leaves the writer in state 2, awaiting its value.
        if (tokenType == 4)
        {
            state.setCurrentState(2);
        }

        // Values are counted here, after the state update; containers were counted when they were
        // opened.
        if (state.hasContext() && isValue)
        {
            state.incrementCount();
        }

        // A finished document flushes the output and may close it.
        if (state.currentState() == 4)
        {
            closeOutput();
        }

    }

    /**
     * Rejects tokens that are illegal in the current state. State 0 takes only a value or an
     * opening bracket, 1 only a property name or '}', 2 a value or an opening bracket, and 3
     * anything except '}' or a property name. State 4 takes nothing until reset resets the
     * JsonWriter state.
     */
    private void checkState(int currentState, int token)
    {
        switch (currentState)
        {
            case 0:
                if (token == 1 || token == 3 || token == 4)
                {
                    throw new DriverException(10232, "Invalid Action: EndObject, EndArray and Property operations are not permitted in the current state.");
                }
                break;

            case 1:
                if (token != 4 && token != 1)
                {
                    throw new DriverException(10232, "Invalid Action: Only properties may be written in the current state.");
                }
                break;

            case 2:
                if (token == 1 || token == 3 || token == 4)
                {
                    throw new DriverException(10232, "Invalid Action: EndObject, EndArray and Property operations are not allowed in the current state.");
                }
                break;

            case 3:
                if (token == 1 || token == 4)
                {
                    throw new DriverException(10232, "Invalid Action: EndObject and Property operations are not allowed in the current state.");
                }
                break;

            case 4:
                throw new DriverException(10232, "Invalid Action: Data cannot be written in the current state.");

            default:
                break;
        }

    }

    private void openOutput()
    {
        // An output path opens a new file that closeOutput will close, and a supplied stream is
        // closed only when closeOutputAfterProcess is set. With neither, the buffer is emptied so
        // that getBuffer holds just this document.
        if (this.outputStream != null || getStringLength(this.outputPath) > 0)
        {
            try {
                if (getStringLength(this.outputPath) > 0) {
                    this.outputStream = new FileOutputStream(this.outputPath);
                    this.usingOutputStream = true;
                } else {
                    this.usingOutputStream = this.closeOutputAfterProcess;
                }
            } catch (IOException ex) {
                throw new DriverException(305, "Cannot write file \"" + this.outputPath + "\": " + DriverException.messageOf(ex));
            }
        } else {
            this.buffer.setLength(0);
        }

    }

    private void emit(String token)
    {
        this.fireCharacters(token);

        // Output goes to the stream when one is open, encoded with the codec's fallback charset;
        // otherwise it goes to the buffer.
        if (this.outputStream != null) {
            try {
                this.outputStream.write(ByteArrays4.encodeString(token, codec.getFallbackCharset()));
            } catch (IOException ex) {
                throw new DriverException(305, "Cannot write file \"" + this.outputPath + "\": " + DriverException.messageOf(ex));
            }
        } else {
            this.buffer.append(token);
        }
    }

    /**
     * Flush errors are ignored. Only a stream marked for closing is closed and dropped; a supplied
     * stream that is kept stays set for later documents.
     */
    private void closeOutput()
    {
        if (outputStream != null)
        {
            try {
                outputStream.flush();
            } catch (IOException e) {
            }
        }

        if (usingOutputStream == true && outputStream != null)
        {
            try {
                outputStream.close();
            } catch (IOException ex) {
            }

            this.outputStream = null;
        }
    }
}

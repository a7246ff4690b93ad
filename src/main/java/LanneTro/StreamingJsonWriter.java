/*
 * Wraps a JsonEngine to parse JSON from a string, a file path or an input stream, and separately
 * builds JSON text token by token through a state machine held in a JsonWriter. The engine is
 * given this object as its JsonEngineCallback. The fire methods and reportError pass its events to
 * a listener when the first constructor argument is one. Written text goes to an output stream or
 * file when one is set, otherwise to an in-memory buffer that getOutput returns. getConfigProperty
 * exposes engine flags and the close-after-process switches as named settings.
 */
package LanneTro;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamingJsonWriter extends MimeBase2 implements JsonEngineCallback {
    private JsonEngine engine;
    /**
     * processInput parses this only when neither an input stream nor a file path is set.
     */
    private String text = "";
    /**
     * Holds the written JSON when no output stream is used, and is cleared at the start of each
     * new top-level value.
     */
    private StringBuilder buffer = new StringBuilder();
    private String filePath = "";
    private String outputPath = "";
    private boolean inputFinished;
    /**
     * True when processInput opened the stream itself or closeInputAfter asked for it to be
     * closed; this decides the close in its finally block.
     */
    private boolean usingInputFile = false;
    /**
     * Same role for output: it decides whether closeOutput closes the stream once a top-level
     * value is finished.
     */
    private boolean usingOutputFile = false;
    private InputStream input = null;
    private OutputStream outputStream = null;
    /**
     * These apply only to streams not opened from a path, because streams opened from a path are
     * always closed.
     */
    private boolean closeInputAfter = true;
    private boolean closeOutputAfter = true;
    private String checkPath = "";
    private boolean ready = true;
    private JsonEventListener listener = null;
    
    /**
     * Tracks nesting, the item count per container and the writer state that emitToken and
     * validateAction read. The states are: 0 nothing written, 1 awaiting a property or end of
     * object, 2 after a property name, 3 accepting values, containers and end of array, 4
     * top-level value complete.
     */
    private JsonWriter stateStack;

    public StreamingJsonWriter(Object ips, Object values) {
        super(values);
        stateStack = new JsonWriter();
        // Any other first argument leaves the listener null, so events go unreported.
        if (ips instanceof JsonEventListener) listener = (JsonEventListener) ips;
        engine = new JsonEngine(this, values);
        properties.setEncoding("UTF-8");
        try {
            // reset needs both stateStack and engine, so it runs last; its exception is ignored
            // here.
            reset();
        } catch (PgpException ae) {
        }

    }

    public void setStrict(boolean value) {
        engine.setStrict(value);
    }

    /**
     * Sets the JSON text to parse.
     * @param input The JSON text.
     */
    public void setText(String input) {
        text = input;
    }

    public String getOutput() {
        return buffer.toString();
    }

    /**
     * Returns the value corresponding to the current name.
     * @return The current value as string.
     */
    public String getCurrentValue() {
        return engine.getCurrentValue();
    }

    /**
     * Returns the nesting level.
     * @return Nesting level.
     */
    public int getLevel() {
        return engine.getLevel();
    }

    /**
     * Returns the current name.
     * @return Current name.
     */
    public String getCurrentName() {
        return engine.getCurrentName();
    }

    /**
     * Sets the xpath.
     * @param expression The xpath.
     * @exception PgpException
     */
    public void setExpression(String expression) throws PgpException {
        engine.setXPath(expression);
    }

    /**
     * Returns the error text.
     * @return The error text.
     */
    public String getErrorText() {
        return engine.getErrorText();
    }

    /**
     * Returns the processing options.
     * @return The processing options.
     */
    public int getProcessingOptions() {
        return engine.getProcessingOptions();
    }

    /**
     * Sets the processing options.
     * @param value The processing options.
     */
    public void setOptions(int value) {
        engine.setProcessingOptions(value);

    }

    /**
     * Manually set/reset setComplex option.
     * @param value
     */
    public void setShowComplex(boolean value) {
        engine.setShowComplex(value);
    }

    /**
     * Resets the class.
     * @exception PgpException
     */
    public void reset() throws PgpException {
        // Clears the text, buffer, paths and flags and resets the engine and writer state, while
        // input and output streams, the close-after switches and the listener are kept.
        checkPath = "";
        text = "";
        buffer = new StringBuilder();
        filePath = "";
        outputPath = "";
        inputFinished = false;
        ready = true;
        usingInputFile = false;
        usingOutputFile = false;
        engine.reset();
        stateStack.clear();
    }

    /**
     * Process the input.
     * @exception PgpException
     */
    public void processInput() throws PgpException {
        // A stream or file takes precedence over text, and a non-empty filePath wins over a stream
        // that is also set.
        if ((input != null) || (measureLength(filePath) > 0)) {
            BufferedReader in;
            try {
                // The engine is reset only on this branch; parsing text reuses its current state.
                engine.reset();
                if (measureLength(filePath) > 0) {
                    input = new FileInputStream(filePath);
                    usingInputFile = true;
                } else {
                    // A caller's stream is closed afterwards only if CloseInputStreamAfterProcess
                    // is on.
                    usingInputFile = closeInputAfter;
                }
                in = ArrayUtil2.newReader(input, properties.getPrimaryCharset());
                char[] buffer = new char[131072];
                int byteRead = 0;
                // Reads in 131072-character chunks until read returns 0 or -1, feeding each chunk
                // to the engine as it arrives.
                while ((byteRead = in.read(buffer, 0, buffer.length)) > 0) {
                    String str = new String(buffer, 0, byteRead);
                    // Drops a byte-order mark at the start of a chunk so the engine never sees it.
                    if (str.startsWith("\ufeff")) str = str.substring(1);
                    engine.parse(str);
                }
            } catch (IOException ioe) {
                // Read errors become error 305 naming filePath, which is empty when the data came
                // from a stream.
                throw new PgpException(305, "Can't read file \"" + filePath +
                                      "\": " + PgpException.describe(ioe));
            } finally {
                if (usingInputFile) {
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException ie) {
                        }
                        // A closed stream is also dropped, so a later call with no file path
                        // parses text instead.
                        input = null;
                    }
                }
            }
        } else {
            engine.parse(text);
        }

        // When checkPath is set and the engine finds that path, the engine's XPath is moved there
        // and its error text is raised as error 0.
        if (checkPath.length() > 0)
            if (engine.testPath(checkPath)) {
                engine.setXPath(checkPath);
                throw new PgpException(0, engine.getErrorText());
            }

    }

    /**
     * Writes a start object event into the stream.
     * 
     * @exception PgpException
     */
    public void writeStartObject() throws PgpException {
        emitToken("{", 0);
    }

    /**
     * Writes an end object event into the stream.
     */
    public void writeEndObject() throws PgpException {
        emitToken("}", 1);
    }
    /**
     * Writes a property name into the JSON stream.
     * @param name
     */
    public void writeProperty(String name) throws PgpException {
        emitToken(name, 4);
    }

    /**
     * Inserts a value into the JSON stream.
     * 
     * @param value Value to insert.
     * 
     * @param type The type of token being inserted in the JSON stream: 
     * 2 for a string
     * 3 for a number
     * 4 for a bool
     * 5 for null
     * any other value writes the text unchanged
     * 
     * @throws PgpException
     */
    public void writeToken(String value, int type) throws PgpException {
        int tokenType;

        // Maps the public type codes onto emitToken's value actions 5 to 9. Codes 0, 1 and 6 go to
        // raw text, so writeToken never opens or closes a container.
        switch (type) {
        case 0:
            tokenType = 9;
            break;
        case 1:
            tokenType = 9;
            break;
        case 2:
            tokenType = 5;
            break;
        case 3:
            tokenType = 6;
            break;
        case 4:
            tokenType = 7;
            // Example: " TRUE " becomes "true", and anything that is still not "true" or "false"
            // is rejected in emitToken.
            value = value.toLowerCase().trim();
            break;
        case 5:
            tokenType = 8;
            break;
        case 6:
            tokenType = 9;
            break;
        default:
            tokenType = 9;
            break;
        }
        emitToken(value, tokenType);

    }
    /**
     * Writes a property name and value to the JSON stream.
     * 
     * @param name Property name.
     * @param value String property value.
     * 
     * @throws PgpException
     */
    public void writeNamedToken(String name, String value,
                                int tokenType) throws PgpException {
        // The property comes first, so the value is written in state 2 and then returns the writer
        // to state 1 inside an object.
        writeProperty(name);
        writeToken(value, tokenType);
    }

    /**
     * Validates the passed XPath.
     * @param exp The xpath.
     * @return true for valid, false - invalid.
     */
    public boolean isValid(String exp) {
        return engine.isValidXPath(exp);
    }

    /**
     * Handle a selected set of properties.
     * @param ce The ConfigEntry object.
     * @return The value.
     * @exception PgpException
     */
    @Override
    protected String getConfigProperty(ConfigEntry4 ce) throws PgpException {
        // Each key returns the current value when the entry has no value, and otherwise stores the
        // new one and returns an empty string.
        if (ce.matchesKey("CacheContent")) {
            if (ce.isValueless())
                return "" + (engine.isCacheContent());
            engine.setCacheContent(ce.asBoolean());

        } else if
            
            (ce.matchesKey("ReturnRawString")) {
            // Inverse of the engine flag: setting ReturnRawString true sets decodeStrings false,
            // and reading it reports the negation.
            if (ce.isValueless())
                return "" + (!engine.isDecodeStrings());
            engine.setDecodeStrings((!ce.asBoolean()));

        } else if
            
            (ce.matchesKey("IgnoreExtraChars")) {
            if (ce.isValueless())
                return "" + (engine.isIgnoreExtraChars());
            engine.setIgnoreExtraChars(ce.asBoolean());


        } else if
            
            (ce.matchesKey("FireEventsOnBrackets")) {
            if (ce.isValueless())
                return "" + (engine.isFireEventsOnBrackets());
            engine.setFireEventsOnBrackets(ce.asBoolean());


        } else if
            
            (ce.matchesKey("XPathZeroBased")) {
            if (ce.isValueless())
                return "" + (engine.isXPathZeroBased());
            engine.setXPathZeroBased(ce.asBoolean());


        } else if

            (ce.matchesKey("TrackNameStackIndexes")) {
            if (ce.isValueless())
                return "" + (engine.isTrackNameStackIndexes());
            engine.setTrackNameStackIndexes(ce.asBoolean());


        } else if

            (ce.matchesKey("FireEndElementBeforeStackUpdate")) {
            if (ce.isValueless())
                return "" + (engine.isFireEndElementBeforeStackUpdate());
            engine.setFireEndElementBeforeStackUpdate(ce.asBoolean());


        } else if
            
            (ce.matchesKey("StringProcessingOptions")) {
            if (ce.isValueless())
                return "" + (getProcessingOptions());
            setOptions((ce.asInt()));


        } else if
            
            (ce.matchesKey("XpathNotation")) {
            if (ce.isValueless())
                return "" + (engine.getXPathNotation());
            engine.setXPathNotation(ce.asInt());


        } else if
            
            (ce.matchesKey("CloseInputStreamAfterProcess")) {
            if (ce.isValueless())
                return "" + (closeInputAfter);
            closeInputAfter = (ce.asBoolean());


        } else if
            
            (ce.matchesKey("CloseOutputStreamAfterProcess")) {
            if (ce.isValueless())
                return "" + (closeOutputAfter);
            closeOutputAfter = (ce.asBoolean());


        } else if
            
            (ce.matchesKey("ShowXTextForComplexElement")) {
            if (ce.isValueless())
                return "" + (engine.isShowComplex());
            engine.setShowComplex((ce.asBoolean()));

        } else
            return super.getConfigProperty(ce);

        return "";
    }

    @Override
    public void onClose(boolean connected) {
        if (engine != null) engine.release();
        super.onClose(connected);
    }

    @Override
    public void reportError(int errorNumber, String errorMessage) {
        // Engine callbacks reach the listener only when one was supplied at construction.
        if (listener != null) listener.onError(errorNumber, errorMessage);

    }

    public void fireStart(String name) {
        if (listener != null) listener.onStart(name);
    }

    public void fireEnd(String name) {
        if (listener != null) listener.onEnd(name);
    }
    public void fireValue(String name) {
        if (listener != null) listener.onValue(name);
    }
    public void fireName(String name) {
        if (listener != null) listener.onName(name);
    }
    public void fireOutput(String name) {
        if (listener != null) listener.onOutput(name);
    }

    /**
     * Writes one token. It checks the token against the current state, opens output for the first
     * token of a document and adds a separating comma. It then updates nesting and counts, appends
     * the text, and closes output once the top-level value is complete. Action codes: 0 start
     * object, 1 end object, 2 start array, 3 end array, 4 property name, 5 string, 6 number, 7
     * boolean, 8 null, 9 raw text.
     */
    private void emitToken(String text, int action) throws PgpException {

        boolean writeComma;
        // Actions 5 to 9 are single values that each count as one item in their container.
        boolean isTokenAction =
            (action >= 5 && action <= 9);
        int stateStackTop = stateStack.getState();
        // do some checks first
        validateAction(stateStackTop, action);

        // State 0 means nothing of this document has been written yet, so the output target is
        // chosen now.
        if (stateStackTop == 0)
            openOutput();
        // A comma goes before a property when the object already holds an item, and before a value
        // or nested container when state 3 already holds one. The count is read before this token
        // updates it.
        writeComma =
                (stateStackTop == 1 && action == 4 && stateStack.getCount() >
                        0) ||
                (stateStackTop == 3 &&
                        (isTokenAction || action == 0 || action == 2) &&
                        stateStack.getCount() > 0);
        if (writeComma) appendOutput(",");
        switch (action) {
        case 0:
            // A nested container counts as one item of its parent, so the count rises before push
            // changes the top.
            if (stateStack.isInContainer())
                stateStack.incrementCount();
            stateStack.push(0);
            stateStack.setState(1);
            break;
        case 1:
            stateStack.pop();
            break;
        case 2:
            if (stateStack.isInContainer())
                stateStack.incrementCount();
            stateStack.push(1);
            break;
        case 3:
            stateStack.pop();
            break;
        case 4:
            // Property names are quoted, escaped and followed by a colon, so the name a gives
            // "a":.
            text = "\"" + stateStack.escape(text) + "\":";
            break;
        case 5:
            text = "\"" + stateStack.escape(text) + "\"";
            break;
        case 6:
            text = stateStack.formatNumber(text);
            break;
        case 7:
            if (!text.equals("true") && !text.equals("false"))
                throw new PgpException(10232,
                                      "Bool values must be either 'true' or 'false'.");
            break;
        case 8:
            text = "null";
            break;
        }
        appendOutput(text);
        // After a value or a closed container, a top-level token completes the document (state 4),
        // while inside an object that has just taken its value the writer goes back to awaiting a
        // property.
        if (isTokenAction || action == 1 || action == 3)
            if (!stateStack.isInContainer())
                stateStack.setState(4);
            else if (stateStack.getState() == 2)
                stateStack.setState(1);

        if (action == 4) stateStack.setState(2);

        // Values are counted after being written, so the next item in the same container gets its
        // comma.
        if (stateStack.isInContainer() && isTokenAction) stateStack.incrementCount();


        // Example: start object, property "a", string "x", property "b", string "y", end object
        // gives text of the form {"a":"x","b":"y"}. The comma comes from state 1 with a count of
        // 1, and the top-level end object reaches state 4 and closes output.
        if (stateStack.getState() == 4) closeOutput();

    }

    /**
     * Rejects actions the state does not allow, before any output is written. Nothing is accepted
     * after state 4. No end or property is accepted right after a property name or before anything
     * is written. No end object or property is accepted in state 3, and only a property or end
     * object in state 1.
     */
    private void validateAction(int top, int action) {
        switch (top) {
        case 4:
            throw new PgpException(10232,
                                  "Invalid Action: Data cannot be written in the current state.");
        case 2: // GotProperty
            if (action == 1 || action == 3 || action == 4)
                throw new PgpException(10232,
                                      "Invalid Action: EndObject, EndArray and Property operations are not allowed in the current state.");
            break;
        case 0:
            if (action == 1 || action == 3 || action == 4)
                throw new PgpException(10232,
                                      "Invalid Action: EndObject, EndArray and Property operations are not permitted in the current state.");
            break;
        case 3:
            if (action == 1 || action == 4)
                throw new PgpException(10232,
                                      "Invalid Action: EndObject and Property operations are not allowed in the current state.");
            break;
        case 1:
            if (action != 4 && action != 1)
                throw new PgpException(10232,
                                      "Invalid Action: Only properties may be written in the current state.");
            break;
        }
    }

    private void openOutput() {
        // Only the first token of a document calls this, so a file named by outputPath is opened
        // once per top-level value.
        if (outputStream != null || measureLength(outputPath) > 0) {
            try {
                if (measureLength(outputPath) > 0) {
                    outputStream = new FileOutputStream(outputPath);
                    usingOutputFile = true;
                } else {
                    // A caller's stream is closed at the end only if CloseOutputStreamAfterProcess
                    // is on.
                    usingOutputFile = closeOutputAfter;
                }
            } catch (IOException ioe) {
                throw new PgpException(305, "Cannot write file \"" +
                                      outputPath + "\": " +
                                      PgpException.describe(ioe));
            }
        } else {
            buffer.setLength(0); // reset output buffer ready for use again.
        }
    }

    private void appendOutput(String text) {
        // The listener sees every fragment before it is written, whichever target is used.
        fireOutput(text);
        if (outputStream != null) {
            try {
                // Text is encoded with the fallback charset for stream output, and write errors
                // become error 305.
                outputStream.write(ByteUtils.encode(text,
                                                         properties.getFallbackCharset()));
            } catch (IOException ioe) {
                throw new PgpException(305, "Cannot write file \"" +
                                      outputPath + "\": " +
                                      PgpException.describe(ioe));
            }

        } else {
            buffer.append(text);
        }
    }

    private void closeOutput() {
        if (outputStream != null) try {
            // Flush errors are ignored. The stream is closed and dropped only when usingOutputFile
            // is set, so otherwise a caller's stream stays open for the next document.
            outputStream.flush();
        } catch (IOException ie) {
        }
        if (usingOutputFile) {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ie) {
                }
                outputStream = null;
            }
        }
    }


}

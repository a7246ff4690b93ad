/*
 * Writes JSON tokens to an internal buffer or an output stream, checking each token against a
 * stack of writer modes so that commas, property names and closing brackets come in a legal order.
 * The destination is chosen when a token is written in mode 0, and output is flushed, and closed
 * if owned, once the stack reaches mode 4. Separately, processInput feeds a stream, a file or the
 * pending text to a WriterEngine. Engine callbacks, and every fragment this class writes, are
 * forwarded to an optional XmlEventSink.
 */
package LanneTro;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes JSON text token by token, either into an internal buffer or to an output stream or file.
 */
public class JsonStreamWriter extends BaseControl implements ParseHandler {

	private WriterEngine engine;
	private String pendingProperty = "";
	private StringBuilder stringBuilder = new StringBuilder();
	private String inputFilename = "";
	private String outputFilename = "";
	private boolean emitWithTypes;
	/**
	 * True when this class owns the current input stream: it opened the file itself, or the caller
	 * asked for supplied streams to be closed. Decides whether the finally block closes the
	 * stream.
	 */
	private boolean isInputFile = false;
	private boolean isOutputFile = false;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	/**
	 * These two options only matter for streams supplied from outside; streams opened from a file
	 * name are always closed.
	 */
	private boolean closeInputStreamAfterProcess = true;
	private boolean closeOutputStreamAfterProcess = true;
	/**
	 * When non-empty and matched by the engine after input is fed, processInput ends with an
	 * exception carrying the engine's error message.
	 */
	private String matchLocation = "";
	private boolean firstOutput = true;
	private StateStack stateStack = new StateStack();
	private XmlEventSink subscriber;

	public JsonStreamWriter(Object sink, Object thread) {
		super(thread);
		// Any other sink object is ignored, leaving the subscriber null so every callback below
		// does nothing.
		if (sink instanceof XmlEventSink)
			subscriber = (XmlEventSink) sink;
		engine = new WriterEngine(this, syncObject);
		statusCode.setCharset("UTF-8");
		try {
			// The ConfigException from reset is swallowed so the constructor itself never throws
			// it.
			reset();
		} catch (ConfigException ip) {
		}
	}

	public void setFlushOnEnd(boolean b) {
		engine.setFlushOnEnd(b);
	}

	/**
	 * Sets the text fed to the engine when neither an input stream nor an input file is given.
	 */
	public void setPendingName(String name) {
		pendingProperty = name;
	}

	/**
	 * Returns the JSON text collected in the internal buffer.
	 */
	public String getOutput() {
		return stringBuilder.toString();
	}

	public String getLastChunk() {
		return engine.getLastChunk();
	}

	public int getStackDepth() {
		return engine.getStackDepth();
	}

	public String getXpathNotation() {
		return engine.getXpathNotation();
	}

	public void setXpathNotation(String value) throws ConfigException {
		engine.setXpathNotation(value);
	}

	public String getErrorMessage() {
		return engine.getErrorMessage();
	}

	public int getStringOptions() {
		return engine.getStringOptions();
	}

	public void setStringOptions(int value) {
		engine.setStringOptions(value);
	}

	public void setShowXTextForComplexElement(boolean value) {
		engine.setShowXTextForComplexElement(value);
	}

	/**
	 * Clears the buffered output, the file names and the writer state.
	 */
	public void reset() throws ConfigException {
		// Stream references and the two close-after-process options are kept.
		matchLocation = "";
		pendingProperty = "";
		stringBuilder = new StringBuilder();
		inputFilename = "";
		outputFilename = "";
		emitWithTypes = false;
		firstOutput = true;
		isInputFile = false;
		isOutputFile = false;
		engine.reset();
		stateStack.clear();
	}

	/**
	 * Feeds the input stream, the input file or the pending text to the engine.
	 */
	public void processInput() throws ConfigException {
		// A non-empty input file name takes precedence over a supplied stream; the stream is
		// replaced by one opened on the file.
		if ((inputStream != null) || (lengthOf(inputFilename) > 0)) {
			try {
				engine.reset();
				if (lengthOf(inputFilename) > 0) {
					inputStream = new FileInputStream(inputFilename);
					isInputFile = true;
				} else
					isInputFile = closeInputStreamAfterProcess;
				BufferedReader inputStreamRdr = ArrayUtil.openReader(inputStream, statusCode.getPrimaryCharset());
				char[] buffer = new char[128 * 1024];
				int bytesRead;
				String S;
				// Reads in chunks of 128 * 1024 chars. Any chunk that starts with U+FEFF has that
				// one char dropped, so a byte-order mark never reaches the engine.
				while ((bytesRead = inputStreamRdr.read(buffer, 0, buffer.length)) > 0) {
					S = new String(buffer, 0, bytesRead);
					if (S.startsWith("\uFEFF"))
						S = S.substring(1);
					engine.feedInput(S);
				}
			} catch (IOException e) {
				throw new ConfigException(305, "Can't read file \"" + inputFilename + "\": " + ConfigException.describe(e));
			} finally {
				// Owned streams are closed and set to null even when reading failed, so the next
				// call reopens them. Close errors are ignored.
				if (isInputFile) {
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException ignored) {
						}
						inputStream = null;
					}
				}
			}
		} else
			engine.feedInput(pendingProperty);
		// Runs after feeding the pending text as well as after reading a stream.
		if ((matchLocation.length() > 0) && engine.matchesFilter(matchLocation)) {
			engine.setXpathNotation(matchLocation);
			throw new ConfigException(0, engine.getErrorMessage());
		}
	}

	/**
	 * Writes the start of an object.
	 */
	public void writeStartObject() throws ConfigException {
		emitToken("{", 0);
	}

	/**
	 * Writes the end of an object.
	 */
	public void writeEndObject() throws ConfigException {
		emitToken("}", 1);
	}

	/**
	 * Writes the start of an array.
	 */
	public void writeStartArray() throws ConfigException {
		emitToken("[", 2);
	}

	/**
	 * Writes the end of an array.
	 */
	public void writeEndArray() throws ConfigException {
		emitToken("]", 3);
	}

	/**
	 * Writes a property name; the next token written becomes its value.
	 */
	public void writePropertyName(String propertyName) throws ConfigException {
		emitToken(propertyName, 4);
	}

	/**
	 * Writes a value. The type hint selects a quoted string (2), a formatted number (3), a boolean (4), null (5) or
	 * the raw text (any other hint).
	 */
	public void writeToken(String text, int typeHint) throws ConfigException {
		int mode;
		switch (typeHint) {
			case 0:
				mode = 9;
				break;
			case 1:
				mode = 9;
				break;
			case 2:
				mode = 5;
				break;
			case 3:
				mode = 6;
				break;
			case 4:
				mode = 7;
				// Booleans are lowercased and trimmed first, so " TRUE " becomes "true" and passes
				// the check in emitToken, while "yes" throws.
				text = text.toLowerCase().trim();
				break;
			case 5:
				mode = 8;
				break;
			case 6:
				mode = 9;
				break;
			default:
				mode = 9;
				break;
		}
		emitToken(text, mode);
	}

	/**
	 * Writes a value to the output, preceding it with the corresponding property name.
	 */
	public void writeProperty(String propertyName, String text, int typeHint) throws ConfigException {
		// Fails in validateAction unless the writer is in mode 1, the only mode that accepts
		// property names.
		writePropertyName(propertyName);
		writeToken(text, typeHint);
	}

	/**
	 * Checks whether the engine matches the given xpath.
	 */
	public boolean isXPathMatched(String xpath) {
		return engine.isXPathMatched(xpath);
	}

	/**
	 * Returns the value of a named option when only the key is given, otherwise sets it. Unknown options are passed
	 * to the base class.
	 */
	@Override
	protected String config(ParseOption option) throws SshException {
		if (option.matchesKey("CacheContent")) {
			if (option.isKeyOnly())
				return "" + engine.getCacheContent();
			else
				engine.setCacheContent(option.getBoolean());
		} else if (option.matchesKey("ReturnRawString")) {
			// This option is stored inverted in the engine: reading returns the negation of
			// isReturnRawString, and setting passes the negated boolean.
			if (option.isKeyOnly())
				return "" + !engine.isReturnRawString();
			else
				engine.setReturnRawString(!option.getBoolean());
		} else if (option.matchesKey("IgnoreExtraChars")) {
			if (option.isKeyOnly())
				return "" + engine.isIgnoreExtraChars();
			else
				engine.setIgnoreExtraChars(option.getBoolean());
		} else if (option.matchesKey("FireEventsOnBrackets")) {
			if (option.isKeyOnly())
				return "" + engine.isFireEventsOnBrackets();
			else
				engine.setFireEventsOnBrackets(option.getBoolean());
		} else if (option.matchesKey("XPathZeroBased")) {
			if (option.isKeyOnly())
				return "" + engine.isXPathZeroBased();
			else
				engine.setXPathZeroBased(option.getBoolean());
		} else if (option.matchesKey("TrackNameStackIndexes")) {
			if (option.isKeyOnly())
				return "" + engine.getTrackNameStackIndexes();
			else
				engine.setTrackNameStackIndexes(option.getBoolean());
		} else if (option.matchesKey("FireEndElementBeforeStackUpdate")) {
			if (option.isKeyOnly())
				return "" + engine.isFireEndElementBeforeStackUpdate();
			else
				engine.setFireEndElementBeforeStackUpdate(option.getBoolean());
		} else if (option.matchesKey("StringProcessingOptions")) {
			if (option.isKeyOnly())
				return "" + getStringOptions();
			else
				setStringOptions(option.getInt());
		} else if (option.matchesKey("XpathNotation")) {
			if (option.isKeyOnly())
				return "" + engine.getXpathNotationMode();
			else
				engine.setXpathNotation(option.getInt());
		} else if (option.matchesKey("CloseInputStreamAfterProcess")) {
			if (option.isKeyOnly())
				return "" + closeInputStreamAfterProcess;
			else
				closeInputStreamAfterProcess = option.getBoolean();
		} else if (option.matchesKey("CloseOutputStreamAfterProcess")) {
			if (option.isKeyOnly())
				return "" + closeOutputStreamAfterProcess;
			else
				closeOutputStreamAfterProcess = option.getBoolean();
		} else if (option.matchesKey("ShowXTextForComplexElement")) {
			if (option.isKeyOnly())
				return "" + engine.isShowXTextForComplexElement();
			else
				engine.setShowXTextForComplexElement(option.getBoolean());
		} else
			return super.config(option);
		// Setting any recognised option returns an empty string.
		return "";
	}

	@Override
	public void onFinish(boolean b) {
		// Releases the engine before the base class finishes.
		if (engine != null)
			engine.release();
		super.onFinish(b);
	}

	@Override
	public void onAttribute(int startIndex, String name) {
		// Each callback relays to a subscriber method of a different name: onAttribute to
		// onCodeMessage, onOpen to onStart, onClose to onTitle, onValue to onText, onEnd to
		// onComment and onRawData to onEnd.
		if (subscriber != null)
			subscriber.onCodeMessage(startIndex, name);
	}

	public void onOpen(String channel) {
		if (subscriber != null)
			subscriber.onStart(channel);
	}

	public void onClose(String path) {
		if (subscriber != null)
			subscriber.onTitle(path);
	}

	public void onValue(String path) {
		if (subscriber != null)
			subscriber.onText(path);
	}

	public void onEnd(String path) {
		if (subscriber != null)
			subscriber.onComment(path);
	}

	public void onRawData(String data) {
		if (subscriber != null)
			subscriber.onEnd(data);
	}

	private void emitToken(String s, int flags) {
		// Flags 0 to 3 start or end an object or array, 4 is a property name, and 5 to 9 are
		// values.
		boolean valueOnly = ((flags >= 5) && (flags <= 9));
		int currentMode = stateStack.peek();
		// Validation runs before anything is written, so a rejected token leaves the output and
		// the stack unchanged.
		validateAction(currentMode, flags);
		// Mode 0 is the state in which a new document's destination is prepared.
		if (currentMode == 0)
			prepareOutput();
		// A comma is needed before a property name in mode 1, and before a value or a new
		// container in mode 3, but only while the stack is non-empty.
		boolean needSeparator = (((currentMode == 1) && (flags == 4) && (stateStack.size() > 0)) ||
				((currentMode == 3) && (valueOnly || (flags == 0) || (flags == 2)) && (stateStack.size() > 0)));
		if (needSeparator)
			emit(",");
		switch (flags) {
			case 0:
				if (stateStack.isNotEmpty())
					stateStack.removeTop();
				stateStack.push(0);
				stateStack.setTop(1);
				break;
			case 1:
				stateStack.pop();
				break;
			case 2:
				if (stateStack.isNotEmpty())
					stateStack.removeTop();
				stateStack.push(1);
				break;
			case 3:
				stateStack.pop();
				break;
			case 4:
				// A property name is escaped and quoted, and gets its trailing colon here, e.g. a
				// name of id is written as "id":.
				s = '\"' + stateStack.escapeString(s) + "\":";
				break;
			case 5:
				s = '\"' + stateStack.escapeString(s) + '\"';
				break;
			case 6:
				s = stateStack.formatValue(s);
				break;
			case 7:
				if (!s.equals("true") && !s.equals("false"))
					throw new ConfigException(10232, "Bool values must be either 'true' or 'false'.");
				break;
			case 8:
				s = "null";
				break;
		}
		emit(s);
		// After a value or a closing bracket, an empty stack moves to mode 4 (document done), and
		// mode 2 (after a property name) returns to mode 1 so the next property can follow.
		if (valueOnly || (flags == 1) || (flags == 3)) {
			if (!stateStack.isNotEmpty())
				stateStack.setTop(4);
			else if (stateStack.peek() == 2)
				stateStack.setTop(1);
		}
		if (flags == 4)
			stateStack.setTop(2);
		if (stateStack.isNotEmpty() && valueOnly)
			stateStack.removeTop();
		// Reaching mode 4 ends the document, so the output is flushed, and closed when owned.
		if (stateStack.peek() == 4)
			closeOutput();
	}

	private void validateAction(int currentMode, int flags) {
		// Mode 0 allows starts and values. Mode 1 allows only properties and EndObject. Mode 2
		// allows a value or a start. Mode 3 rejects EndObject and properties. Mode 4 rejects
		// everything, and other modes are not checked.
		switch (currentMode) {
			case 0:
				if ((flags == 1) || (flags == 3) || (flags == 4))
					throw new ConfigException(10232, "Invalid Action: EndObject, EndArray and Property " +
							"operations are not permitted in the current state.");
				break;
			case 1:
				if ((flags != 4) && (flags != 1))
					throw new ConfigException(10232, "Invalid Action: " +
							"Only properties may be written in the current state.");
				break;
			case 2:
				if ((flags == 1) || (flags == 3) || (flags == 4))
					throw new ConfigException(10232, "Invalid Action: EndObject, EndArray and " +
							"Property operations are not allowed in the current state.");
				break;
			case 3:
				if ((flags == 1) || (flags == 4))
					throw new ConfigException(10232, "Invalid Action: EndObject and " +
							"Property operations are not allowed in the current state.");
				break;
			case 4:
				throw new ConfigException(10232, "Invalid Action: Data cannot be written in the current state.");
		}
	}

	private void prepareOutput() {
		if ((outputStream != null) || (lengthOf(outputFilename) > 0)) {
			try {
				// A file name wins over a supplied stream. A supplied stream is closed at the end
				// only when closeOutputStreamAfterProcess is set.
				if (lengthOf(outputFilename) > 0) {
					outputStream = new FileOutputStream(outputFilename);
					isOutputFile = true;
				} else
					isOutputFile = closeOutputStreamAfterProcess;
			} catch (IOException ex) {
				throw new ConfigException(305, "Cannot write file \"" + outputFilename + "\": " + ConfigException.describe(ex));
			}
		} else {
			// Buffered output is cleared, so each new document replaces the previous one in
			// getOutput.
			stringBuilder.setLength(0);
		}
	}

	private int lengthOf(String value) {
		// A null name throws NullPointerException; reset keeps both names as empty strings.
		return value.length();
	}

	private void emit(String S) {
		// The subscriber sees each fragment before it is written, including commas and brackets.
		onRawData(S);
		if (outputStream != null) {
			try {
				// Encodes with the fallback charset, not the primary charset used for reading
				// input.
				outputStream.write(ByteUtils2.getBytesInCharset(S, statusCode.getFallbackCharset()));
			} catch (IOException ex) {
				throw new ConfigException(305, "Cannot write file \"" + outputFilename + "\": " + ConfigException.describe(ex));
			}
		} else
			stringBuilder.append(S);
	}

	private void closeOutput() {
		if (outputStream != null) {
			try {
				// Flushes any stream, owned or not. Flush errors are ignored, and only owned
				// streams are closed and cleared.
				outputStream.flush();
			} catch (IOException ignored) {
			}
		}
		if (isOutputFile) {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException ignored) {
				}
				outputStream = null;
			}
		}
	}

}

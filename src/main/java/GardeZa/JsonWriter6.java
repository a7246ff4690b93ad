package GardeZa;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

////////////////////////////////////////////////////////////////////////////////

/**
 * Reads and writes JSON documents.
 */
public class JsonWriter6 extends ComponentBase implements TextWriter

{
	///////////////////////////////////////////////////
	// Variables
	///////////////////////////////////////////////////

	private JsonParser parser;
	/**
	 * Text parsed when neither a stream nor an input path is set.
	 */
	private String source = "";
	/**
	 * Output goes here when neither a stream nor an output path is set.
	 */
	private StringBuilder buffer = new StringBuilder();
	private String inputPath = "";
	private String outputPath = "";
	private boolean written;
	private boolean inputOpened = false;
	private boolean outputOpened = false;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	private boolean closeInputStreamAfterProcess = true;
	private boolean closeOutputStreamAfterProcess = true;
	private String errorMessage = "";
	private boolean started = true;

	/**
	 * Holds the container stack, the item count per level and the current state: 0 before start, 1
	 * in object, 2 after property, 3 in array, 4 complete.
	 */
	private WriterState state = new WriterState();

	private ParameterListener listener;

	///////////////////////////////////////////////////
	// Constructor
	///////////////////////////////////////////////////

	/**
	 * Constructs a writer.
	 * @param aSettings the listener to notify, if it is a ParameterListener
	 * @param anEngine the engine
	 */
	public JsonWriter6 (Object aSettings, Object anEngine)
	{
		super(anEngine);
		
		if (aSettings instanceof ParameterListener)
		{
			listener  = (ParameterListener) aSettings;
		}
		
		this.parser = new JsonParser(this, lock);
		settings.setCharset("UTF-8");

		// reset cannot fail in a useful way during construction; any exception is ignored.
		try
		{
			reset();
		}
		catch (ApiException anException) { }
	}

	///////////////////////////////////////////////////
	// Properties
	///////////////////////////////////////////////////

	/**
	 * Sets the parser's enabled flag.
	 * @param aValue the value
	 */
	public void setEnabled (boolean aValue)
	{
		parser.setEnabled(aValue);
	}

	/** Whether the parser builds the node tree of what it reads. */
	public void setBuildDom (boolean aValue)
	{
		parser.setBuildDom(aValue);
	}

	///////////////////////////////////////////////////

	/**
	 * Sets the text source to read from.
	 * @param aValue the text content
	 */
	public void setSource (String aValue)
	{
		this.source = aValue;
	}

	///////////////////////////////////////////////////

	/**
	 * Gets the written JSON text.
	 * @return the text.
	 */
	public String getText ()
	{
		return buffer.toString();
	}

	///////////////////////////////////////////////////

	/**
	 * Returns the current element stack.
	 * @return vector of node names and indexes
	 */
	public Vector getNodes ()
	{
		return parser.getNodes();
	}

	///////////////////////////////////////////////////

	/**
	 * Returns the current name.
	 * @return the name string
	 */
	public String getCurrentName ()
	{
		return parser.getCurrentName();
	}

	///////////////////////////////////////////////////

	/**
	 * Returns the current value.
	 * @return the value string
	 */
	public String getCurrentValue ()
	{
		return parser.getCurrentValue();
	}

	///////////////////////////////////////////////////

	/**
	 * Returns the current raw value text.
	 * @return the value string
	 */
	public String getRawValue ()
	{
		return parser.getRawValue();
	}

	///////////////////////////////////////////////////

	/**
	 * Sets the path being tested.
	 * @param aValue the path name
	 */
	public void setPath (String aValue)
	throws ApiException
	{
		parser.setPath(aValue);
	}

	///////////////////////////////////////////////////

	/**
	 * Gets the name of the last element parsed.
	 * @return the value
	 */
	public String getElementName ()
	{
		return parser.getElementName();
	}

	///////////////////////////////////////////////////

	/**
	 * Gets the key name preceding the last object parsed.
	 * @return the value
	 */
	public String getKeyName ()
	{
		return parser.getKeyName();
	}

	///////////////////////////////////////////////////

	/**
	 * Gets the depth of the tree at current fire element.
	 * @return the value
	 */
	public int getDepth ()
	{
		return parser.getDepth();
	}

	///////////////////////////////////////////////////

	/**
	 * Sets the parser mode.
	 * @param aDepth the mode
	 */
	public void setMode (int aDepth)
	{
		parser.setMode(aDepth);
	}

	///////////////////////////////////////////////////

	/**
	 * Resets the reader and writer state.
	 * @throws ApiException
	 */
	public void reset ()
	throws ApiException
	{
		errorMessage = "";
		source = "";
		buffer = new StringBuilder();
		inputPath = "";
		outputPath = "";
		written = false;
		started = true;
		inputOpened = false;
		closeOutput();
		outputOpened = false;
		parser.reset();
		state.reset();
	}

	///////////////////////////////////////////////////
	// Public methods
	///////////////////////////////////////////////////

	/**
	 * Reads in the source content.
	 * @throws ApiException
	 */
	public void readInput ()
	throws ApiException
	{
		// The input path takes precedence over a supplied stream; the string source is used only
		// when neither is present.
		if (inputStream != null || getLength(inputPath) > 0)
		{
			try
			{
				parser.reset();

				// Read data from stream
				if (getLength(inputPath) > 0)
				{
					this.inputStream = new FileInputStream(inputPath);
					inputOpened = true;
				}
				else
				{
					// The stream was supplied by the caller, so it is closed only if
					// CloseInputStreamAfterProcess is set.
					inputOpened  =  closeInputStreamAfterProcess;
				}

				BufferedReader bufferedReader = CharsetReaders.openReader(this.inputStream, settings.getCharset());
				char[] buff = new char[128 * 1024];
				int symbols = 0;
				int offset = 0;

				// offset stays 0, so every read fills buff from the start.
				while ((symbols = bufferedReader.read(buff, offset, buff.length)) > 0) {
					String textToSend = new String(buff, offset, symbols);

					// Drop a leading byte order mark and pass the text to the parser.
					if (textToSend.startsWith("\uFEFF")) {
						// The BOM check runs on every block, so a U+FEFF at the start of a later
						// block is removed as well.
						textToSend = textToSend.substring(1);
					}

					parser.parse(textToSend);
				}
			}
			catch (IOException anException)
			{
				throw new ApiException(305, "Can't read file \"" + inputPath + "\": " + ApiException.describe(anException));
			}
			finally
			{
				// Streams opened here are always closed. A caller's stream is closed only when the
				// setting allows it.
				if (inputOpened)
					if (inputStream != null)
					{
						try { this.inputStream.close(); } catch (IOException anError) {}
						this.inputStream = null;
					}
			}
		}
		else
		{
			parser.parse(source);
		}

		// When errorMessage names a path present in the document, the key name at that path is
		// raised as the error.
		if (errorMessage.length() > 0)
		{
			if (parser.containsPath(errorMessage))
			{
				parser.setPath(errorMessage);
				throw new ApiException(0, parser.getKeyName());
			}
		}
	}

	/**
	 * Writes the start of an object.
	 * @throws ApiException
	 */
	public void writeStartObject ()
	throws ApiException
	{
		writeToken("{", 0);
	}

	///////////////////////////////////////////////////

	/**
	 * Writes the end of an object.
	 * @throws ApiException
	 */
	public void writeEndObject ()
	throws ApiException
	{
		writeToken("}", 1);
	}

	///////////////////////////////////////////////////

	/**
	 * Writes the start of an array.
	 * @throws ApiException
	 */
	public void writeStartArray ()
	throws ApiException
	{
		writeToken("[", 2);
	}

	///////////////////////////////////////////////////

	/**
	 * Writes the end of an array.
	 * @throws ApiException
	 */
	public void writeEndArray ()
	throws ApiException
	{
		writeToken("]", 3);
	}

	///////////////////////////////////////////////////

	/**
	 * Writes a property name.
	 * @throws ApiException
	 */
	public void writeName (String aName)
	throws ApiException
	{
		writeToken(aName, 4);
	}

	///////////////////////////////////////////////////

	/**
	 * Writes a value.
	 * @throws ApiException
	 */
	public void writeValue (String aValue, int aCode)
	throws ApiException
	{
		// Maps the public value code to an internal action: 2 string (5), 3 number (6), 4 bool
		// (7), 5 null (8). Codes 0, 1, 6 and any other code are written raw (9).
		int type = 9;
		switch(aCode)
		{
			case 0:
				type = 9;
				break;
			case 1:
				type = 9;
				break;
			case 2:
				type = 5;
				break;
			case 3:
				type = 6;
				break;
			case 4:
				type = 7;
				// Booleans are lowercased and trimmed, so "  TRUE " is accepted as true.
				aValue = aValue.toLowerCase().trim();
				break;
			case 5:
				type = 8;
				break;
			case 6:
				type = 9;
				break;
		}
		writeToken(aValue, type);
	}

	///////////////////////////////////////////////////

	/**
	 * Writes a property name followed by its value.
	 * @throws ApiException
	 */
	public void writeNamedValue (String aName, String aValue, int aCode)
	throws ApiException
	{
		writeName(aName);
		writeValue(aValue, aCode);
	}

	///////////////////////////////////////////////////

	/**
	 * Tests whether the parser matches the given path.
	 * @return whether the path matches
	 */
	public boolean matchesPath (String aPath)
	{
		return parser.matchesPath(aPath);
	}

	///////////////////////////////////////////////////

	@Override
	protected String getOrSetProperty (ConfigEntry anInput) throws ApiException {
		if (anInput.matchesKey("CacheContent")) {
			if (anInput.isGet()) {
				return "" + parser.isCacheContent();
			}
			else {
				parser.setCacheContent(anInput.getBoolean());
			}
		}

		else if (anInput.matchesKey("ReturnRawString")) {
			if (anInput.isGet()) {
				return "" + !parser.isUnquoteStrings();
			}
			else {
				parser.setUnquoteStrings(!anInput.getBoolean());
			}
		}

		else if (anInput.matchesKey("IgnoreExtraChars")) {
			if (anInput.isGet()) {
				return "" + parser.isIgnoreExtraChars();
			}
			else {
				parser.setIgnoreExtraChars(anInput.getBoolean());
			}
		}

		else if (anInput.matchesKey("FireEventsOnBrackets")) {
			if (anInput.isGet()) {
				return "" + parser.isFireEventsOnBrackets();
			}
			else {
				parser.setFireEventsOnBrackets(anInput.getBoolean());
			}
		}

		else if (anInput.matchesKey("XPathZeroBased")) {
			if (anInput.isGet()) {
				return "" + parser.isXPathZeroBased();
			}
			else {
				parser.setXPathZeroBased(anInput.getBoolean());
			}
		}

		else if (anInput.matchesKey("TrackNameStackIndexes")) {
			if (anInput.isGet()) {
				return "" + parser.isTrackNameStackIndexes();
			}
			else {
				parser.setTrackNameStackIndexes(anInput.getBoolean());
			}
		}

		else if (anInput.matchesKey("FireEndElementBeforeStackUpdate")) {
			if (anInput.isGet()) {
				return "" + parser.isFireEndElementBeforeStackUpdate();
			}
			else {
				parser.setFireEndElementBeforeStackUpdate(anInput.getBoolean());
			}
		}

		else if (anInput.matchesKey("StringProcessingOptions")) {
			if (anInput.isGet()) {
				return "" + getDepth();
			}
			else {
				setMode(anInput.getInt());
			}
		}

		else if (anInput.matchesKey("XpathNotation")) {
			if (anInput.isGet()) {
				return "" + parser.getXpathNotation();
			}
			else {
				parser.setXpathNotation(anInput.getInt());
			}
		}

		else if (anInput.matchesKey("CloseInputStreamAfterProcess")) {
			if (anInput.isGet()) {
				return "" + closeInputStreamAfterProcess;
			}
			else {
				closeInputStreamAfterProcess = anInput.getBoolean();
			}
		}

		else if (anInput.matchesKey("CloseOutputStreamAfterProcess")) {
			if (anInput.isGet()) {
				return "" + closeOutputStreamAfterProcess;
			}
			else {
				closeOutputStreamAfterProcess = anInput.getBoolean();
			}
		}

		else if (anInput.matchesKey("ShowXTextForComplexElement")) {
			if (anInput.isGet()) {
				return "" + parser.isShowXTextForComplexElement();
			}
			else {
				parser.setShowXTextForComplexElement(anInput.getBoolean());
			}
		}

		else {
			return super.getOrSetProperty(anInput);
		}

		return "";
	}

	///////////////////////////////////////////////////

	@Override
	public void onLockChanged (boolean aFlag) {
		if (this.parser != null) {
			this.parser.release();
		}

		super.onLockChanged(aFlag);
	}
	///////////////////////////////////////////////////
	@Override
	public void reportCode(int aIndex, String aValue)
	{
		if (this.listener != null)
			this.listener.onIndexedValue(aIndex, aValue);
			
	}
	///////////////////////////////////////////////////
	public void notifyValueA(String aValue)
	{
		if (this.listener != null)
			this.listener.onValueA(aValue);
			
	}
	///////////////////////////////////////////////////
	public void notifyValueB(String aValue)
	{
		if (this.listener != null)
			this.listener.onValueB(aValue);
			
	}
	///////////////////////////////////////////////////
	public void notifyValueC(String aValue)
	{
		if (this.listener != null)
			this.listener.onValueC(aValue);
			
	}
	///////////////////////////////////////////////////
	public void notifyValueD(String aValue)
	{
		if (this.listener != null)
			this.listener.onValueD(aValue);
			
	}
	///////////////////////////////////////////////////
	public void notifyValueE(String aValue)
	{
		if (this.listener != null)
			this.listener.onValueE(aValue);
			
	}
	///////////////////////////////////////////////////			
	private void writeToken (String aValue, int anAction)
	{
		// Actions 0-3 are brackets, 4 is a property name and 5-9 are values.
		boolean isValueAction = (anAction >= 5 && anAction <= 9);

		int stateFlag = state.getState();

		// Do not allow the code that will corrupt the output.
		checkAction(stateFlag, anAction);

		// Create output if not exists.
		if (stateFlag == 0)
		{
			// The first token opens the output; for the buffer this clears earlier text.
			openOutput();
		}

		// A comma is needed before a property inside an object, or before a value or container
		// inside an array, once that level already holds an item.
		boolean isCommaRequired = ((stateFlag == 1 && anAction == 4 && state.getCount() > 0) ||
									(stateFlag == 3 && (isValueAction || anAction == 0 || anAction == 2) && state.getCount() > 0));

		if (isCommaRequired)
		{
			emit(",");
		}

		switch(anAction)
		{
			// Start Object {.
			case 0:

				// It is possible that "StartObject" after "property".
				if (state.isNested() == true)
					state.incrementCount();

				state.push(0);
				state.setState(1);
				break;

			// End Object }.
			case 1:
				state.pop();
				break;

			// Start Array [.
			case 2:

				// It is possible that "StartArray" after "property".
				if (state.isNested() == true)
					state.incrementCount();

				state.push(1);
				state.setState(3);
				break;

			// End Array ].
			case 3:
				state.pop();
				break;

			// Property.
			case 4:
				// Escape property name with JSON rules.
				aValue = "\"" + state.escape(aValue) + "\":";
				break;

			// Format value according to action type.
			case 5:
				aValue = "\"" + state.escape(aValue) + "\"";
				break;

			case 6:
				aValue = state.formatNumber(aValue);
				break;

			case 7:

				// Only the exact text "true" or "false" is accepted.
				if (!aValue.equals("true") && !aValue.equals("false"))
				{
					throw new ApiException(10232, "Bool values must be either 'true' or 'false'.");
				}

				break;

			// Null
			case 8:
				aValue = "null";
				break;

			default:
				break;
		}

		emit(aValue);

		// After a value or closing bracket: at top level the document is finished. After a
		// property value the state returns to "in object".
		if (isValueAction || anAction == 1 || anAction == 3)
		{
			// Outside any container the document is complete.
			if (state.isNested() == false)
			{
				state.setState(4);
			}
			else if (state.getState() == 2)
			{
				state.setState(1);
			}
		}

		if (anAction == 4)
		{
			// After a name only a value or a container may follow (state 2).
			state.setState(2);
		}

		// Counted only inside a container so a top-level value does not change any count.
		if (state.isNested() && isValueAction)
		{
			state.incrementCount();
		}

		// A finished document flushes and, when allowed, closes the output; later writes are
		// refused by checkAction.
		if (state.getState() == 4)
		{
			closeOutput();
		}
	}

	///////////////////////////////////////////////////

	private void checkAction (int aState, int anAction)
	{
		switch (aState)
		{
			// Before Start Document:
			case 0:

				// Before the first token only a value or an opening bracket is allowed.
				if (anAction == 1 || anAction == 3 || anAction == 4)
				{
					throw new ApiException(10232, "Invalid Action: EndObject, EndArray and Property operations are not permitted in the current state.");
				}

				break;

			// Within Object:
			case 1:
				// Inside an object only a property name or the closing brace may come next.
				if (anAction != 4 && anAction != 1) {
					throw new ApiException(10232, "Invalid Action: Only properties may be written in the current state.");
				}

				break;

			// Property within Object:
			case 2:

				if (anAction == 1 || anAction == 3 || anAction == 4) {
					throw new ApiException(10232, "Invalid Action: EndObject, EndArray and Property operations are not allowed in the current state.");
				}

				break;

			// Within Array:
			case 3:

				if (anAction == 1 || anAction == 4) {
					throw new ApiException(10232, "Invalid Action: EndObject and Property operations are not allowed in the current state.");
				}

				break;

			// Document complete:
			case 4:

				// Nothing may follow a completed top-level value.
				throw new ApiException(10232, "Invalid Action: Data cannot be written in the current state.");
		}
	}

	///////////////////////////////////////////////////

	private void openOutput () {

		// The output path takes precedence over a supplied stream; with neither, text goes to the
		// buffer.
		if (outputStream != null || getLength(outputPath) > 0) {
			try {
				if (getLength(outputPath) > 0) {
					this.outputStream = new FileOutputStream(outputPath);
					outputOpened = true;
				} else {
					// A caller's stream is closed at the end only if CloseOutputStreamAfterProcess
					// is set.
					outputOpened = closeOutputStreamAfterProcess;
				}
			} catch (IOException anException) {
				throw new ApiException(305, "Cannot write file \"" + outputPath + "\": "
						+ ApiException.describe(anException));
			}
		} else {
			buffer.setLength(0);
		}
	}

	///////////////////////////////////////////////////

	private void emit (String aValue)
	{
		// The listener sees every emitted fragment, commas included, before it is written.
		notifyValueE(aValue);
		
		if (outputStream != null) {
			try {
				outputStream.write(ByteUtils.toBytes(aValue, settings.getFallbackCharset()));
			} catch (IOException anException) {
				throw new ApiException(305, "Cannot write file \"" + outputPath + "\": "
						+ ApiException.describe(anException));
			}
		} else {
			buffer.append(aValue);
		}
	}

	///////////////////////////////////////////////////

	private void closeOutput ()
	{
		if (outputStream != null)
		{
			try
			{
				// Flush always runs, so text written to a caller's stream is delivered even when
				// the stream is left open.
				outputStream.flush();
			} catch (IOException anException)
			{
			}
		}

		if (outputOpened)
			if (outputStream != null)
			{
				try
				{
					outputStream.close();
				} catch (IOException anException)
				{
				}

				this.outputStream = null;
			}
	}

	///////////////////////////////////////////////////

}

////////////////////////////////////////////////////////////////////////////////

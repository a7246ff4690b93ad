/*
 * On connect, opens a session channel with a terminal and a shell. Each command is then sent as
 * encoded text ending in a NUL, and doEvents is pumped until the reply ends. In the command state,
 * incoming channel text is fed to an XmlNode3 parser. Its callbacks build ItemGroup objects in
 * currentItem and append them to outputItems, and an exception element records pendingError, which
 * runCommand throws once the state is back to idle. Accessors expose the output item selected by
 * outputIndex, and session events are forwarded to an SshClientApi listener when one was supplied.
 */
package LanneTro;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Runs commands over an SSH shell channel and parses XML replies into output items. state 1 means
 * idle, 2 upload, 3 download, 4 command.
 */
public class SshTerminalClient extends SshClientSession
		implements RedisEmitHandler
{
	/**
	 * Set only when the log object implements SshClientApi; every forwarding method does nothing
	 * while it is null.
	 */
	private SshClientApi listener;
	/**
	 * Channel id from openChannel; while it is null or empty, interrupt falls back to the
	 * superclass.
	 */
	private String sessionChannel;
	private String pendingRequest;
	/**
	 * Marks the reply as done; it is set by a NUL-terminated text, the end of psobjlist, a closed
	 * channel, interrupt, or a transfer error code. sendCommand waits on it, and onChannelData
	 * ignores data once it is set.
	 */
	private boolean finished2;
	/**
	 * Exists only while a command runs; onChannelData drops text while it is null.
	 */
	private XmlNode3 responseReader;
	private Vector outputItems = new Vector();
	private int outputIndex = 0;
	/**
	 * When true, each new item replaces the list, so only the latest item is kept.
	 */
	private boolean streamingMode = false;

	/**
	 * Item under construction; prop elements add to it, so they need a preceding psobj or netobj
	 * start.
	 */
	private ItemGroup currentItem;

	/**
	 * When non-empty, it is placed in the SSH version string at connect.
	 */
	private String serialNumber = "";

	/**
	 * Charset used for both command bytes and reply text.
	 */
	private String encoding = "ISO-8859-1";

	private String outputPrefix = "";
	private String outputSuffix = "";
	private String outputLabel = "";
	private long transferredBytes = 0L;

	private OutputStream fileOutput;
	private InputStream fileInput;
	/**
	 * In transfer states, true means the next packet is a status header rather than file data.
	 */
	private boolean transferInProgress;
	private int state = 1;
	/* An error met while output arrives; thrown when the command is done. */
	private SshException pendingError;

	private long fileSize;
	private long fileAccessTime;
	private long fileWriteTime;
	private boolean initialized;

	public SshTerminalClient(Object log, Object callerObject)
	{
		super(log, callerObject);
		if ((log instanceof SshClientApi)) {
			listener = ((SshClientApi) log);
		}

		// resetState3 also calls resetDefaults, so construction starts from the defaults.
		resetState3();
	}

	/**
	 * Does not touch listener or pendingError; open file streams are closed and their close errors
	 * ignored.
	 */
	private void resetState3()
	{
		sessionChannel = null;
		pendingRequest = null;
		finished2 = false;
		responseReader = null;
		outputItems = new Vector();
		outputIndex = 0;
		streamingMode = false;
		serialNumber = "";
		encoding = "ISO-8859-1";

		outputPrefix = "";
		outputSuffix = "";
		outputLabel = "";
		transferredBytes = 0L;

		transferInProgress = false;
		state = 1;

		fileSize = 0L;
		fileAccessTime = 0L;
		fileWriteTime = 0L;

		initialized = false;
		currentItem = null;

		if (fileOutput != null) {
			try { fileOutput.close(); } catch (IOException ex) {}
			fileOutput = null;
		}
		if (fileInput != null) {
			try { fileInput.close(); } catch (IOException ex) {}
			fileInput = null;
		}
		resetDefaults();
	}

	@Override
	public void setListeners(Object log)
	{
		if ((log instanceof SshClientApi)) {
			listener = ((SshClientApi) log);
		}
		super.setListeners(log);
	}

	public String sendKeepAlive()
	{
		// Returns the Encoding setting; handleConfig answers queries with it.
		return encoding;
	}

	public void trimVersionPrefix(String encoding)
	{
		// Sets the charset without checking it; a bad name surfaces only when ByteUtil uses it.
		this.encoding = encoding;
	}

	public int drainPackets()
	{
		// Count of output items; selectImplementation checks indexes against it.
		return outputItems.size();
	}

	public ItemGroup usesGcmEncrypt()
	{
		// Returns null when the list is empty or the index has moved beyond its end.
		if (outputIndex < outputItems.size()) {
			return (ItemGroup) outputItems.get(outputIndex);
		}

		return null;
	}

	public Hashtable getCurrentAttributes()
	{
		ItemGroup m = usesGcmEncrypt();

		// When there is no item, attributes come back as null, while the name and value accessors
		// below return "".
		if (m == null) {
			return null;
		}

		return m.getItems();
	}

	public String usesGcmDecrypt()
	{
		ItemGroup m = usesGcmEncrypt();

		if (m == null) {
			return "";
		}

		return m.getName();
	}

	public String getCurrentItemValue()
	{
		ItemGroup m = usesGcmEncrypt();

		if (m == null) {
			return "";
		}

		return m.getDescription();
	}

	public int getOutputItemIndex()
	{
		return outputIndex;
	}

	public void selectImplementation(int outputIndex)
			throws SshException
	{
		// An empty list makes every index invalid.
		if ((outputIndex >= 0) && (outputIndex < drainPackets())) {
			this.outputIndex = outputIndex;
		}
		else
			throw new SshException(1501, "Invalid output item index");
	}

	@Override
	public void reset()
	{
		resetState3();
		super.reset();
	}

	@Override
	public void connect(String userName, int authMode)
			throws SshException
	{
		if ((serialNumber != null) && (serialNumber.length() > 0)) {
			setSshVersion("SSH-2.0-IPWorks! SSH sno=" + serialNumber);
		}
		// Auth methods 1 and 4 are rejected before any connection is made.
		switch (getAuthMethod()) {
			case 1:
				throw new SshException(702, "'Multifactor' authentication not supported at this time.");
			case 4:
				throw new SshException(702, "'Keyboard-Interactive' authentication not supported at this time.");
		}
		super.connect(userName, authMode);
		try
		{
			pendingRequest = null;
			sessionChannel = openChannel("session");

			// After the base connect, the session gets an 80x24 "psterm" terminal and then a
			// shell. Any failure disconnects before rethrowing, so the session is not left
			// half-open.
			openTerminalByName(sessionChannel, "psterm", 80, 24, false, "\0");

			openServiceByName(sessionChannel, "shell", "");
		} catch (SshException ex) {
			disconnect();
			throw ex;
		}
	}

	@Override
	public void interrupt()
			throws SshException
	{
		if ((sessionChannel != null) && (sessionChannel.length() > 0)) {
			// Ctrl-C
			byte[] commandBytes = { 3 };
			try {
				sendChannelData(sessionChannel, commandBytes);
			}
			catch (Exception ex) {}
			// Setting finished2 ends the wait loop in sendCommand, even if sending Ctrl-C failed.
			finished2 = true;
		}
		else {
			super.interrupt();
		}
	}

	@Override
	public void disconnect()
			throws SshException
	{
		super.disconnect();
		// Clearing the channel makes a later interrupt fall back to the superclass.
		sessionChannel = null;
		pendingRequest = null;
	}

	public void clearOutputItems()
	{
		outputItems.clear();
		outputIndex = 0;
	}

	public void isGcmCipher(String command)
			throws SshException
	{
		// Refuses with error 143 unless idle, so commands never overlap.
		checkNotBusy();
		runCommand(command);
	}

	private void runCommand(String command)
			throws SshException
	{
		int flag = 0;

		// Connects on demand and, in the finally block, disconnects only when this call did the
		// connecting.
		if (!isConnected()) {
			connect(getRemoteHost(), getRemotePort());
			flag = 1;
		}
		try
		{
			setState(4);
			sendCommand(command);
		} finally {
			// Runs even when sending fails, so the parser is dropped and the state returns to
			// idle.
			responseReader = null;
			setState(1);

			if (flag != 0) {
				disconnect();
			}
		}
		// setState(1) leaves pendingError as it is, so an error recorded during the reply surfaces
		// here after cleanup.
		if (pendingError != null)
			throw pendingError;
	}

	public String logDebugMessage(String itemName)
	{
		ItemGroup m = usesGcmEncrypt();

		if (m == null) {
			return "";
		}

		NamedSetting property = m.getItem(itemName);

		// A missing item, a missing property, or a property flagged isnull all give "".
		if ((property == null) || (property.isNull())) {
			return "";
		}

		return property.getValue();
	}

	@Override
	protected String handleConfig(ConfigOption option)
	{
		// Three settings are handled here and the rest go to the superclass; a set returns "".
		if (option.isNamed("StreamingMode")) {
			if (!option.isQuery())
				streamingMode = option.getBooleanValue();
			else
				return "" + streamingMode;
		}
		else if (option.isNamed("Encoding")) {
			if (!option.isQuery())
				trimVersionPrefix(option.getValue());
			else
				return sendKeepAlive();
		}
		else if (option.isNamed("OEMSerialNumber")) {
			if (!option.isQuery())
				serialNumber = option.getValue();
			else
				return serialNumber;
		}
		else {
			return super.handleConfig(option);
		}
		return "";
	}

	private void setState(int state)
	{
		this.state = state;

		// Entering any non-idle state clears the previous command's error.
		if (state != 1)
			pendingError = null;
	}

	private void checkNotBusy()
			throws SshException
	{
		if (state != 1) {
			throw new SshException(143, "Component is busy.");
		}
	}

	private void sendCommand(String command)
			throws SshException
	{
		// Earlier output and the parser are reset before the empty check, so an empty command just
		// clears the output and sends nothing.
		clearOutputItems();
		finished2 = false;
		responseReader = new XmlNode3(this, this);
		responseReader.setValidating(false);

		if ((command == null) || (command.length() == 0)) {
			return;
		}

		// The trailing NUL is sent with the command; a reply ending in NUL marks completion in
		// onChannelData.
		byte[] commandData = ByteUtil.encode(command + "\000", encoding);

		sendChannelData(sessionChannel, commandData);

		// Busy-waits on doEvents until finished2 is set; a dropped connection throws 1502 instead
		// of waiting forever.
		while (true)
		{
			if (finished2)
				break;
			doEvents();
			if (!isConnected())
				throw new SshException(1502, "Server disconnected while waiting for command to finish");
		}
	}

	private void parsePsobjItem(Vector attributes)
	{
		currentItem = new ItemGroup();
		for (int i = 0; i < attributes.size(); i++) {
			Attribute at = (Attribute) attributes.get(i);

			// Only the first baseType attribute names the item.
			if (at.getName().equals("baseType")) {
				currentItem.setName(at.getValue());
				break;
			}
		}
	}

	private void parseNetobjItem(Vector attributes) {
		currentItem = new ItemGroup();
		for (int i = 0; i < attributes.size(); i++) {
			Attribute at = (Attribute) attributes.get(i);

			// If an attribute repeats, the last type or value wins.
			if (at.getName().equals("type"))
				currentItem.setName(at.getValue());
			else if (at.getName().equals("value"))
				currentItem.setDescription(at.getValue());
		}
	}

	private void parsePropItem(Vector attributes)
	{
		NamedSetting property = new NamedSetting();

		for (int i = 0; i < attributes.size(); i++) {
			Attribute at = (Attribute) attributes.get(i);

			if (at.getName().equals("name"))
				property.setName(at.getValue());
			else if (at.getName().equals("type"))
				property.setType(at.getValue());
			else if (at.getName().equals("isnull"))
				property.setNull(ByteUtil.equalsIgnoreCase("true", at.getValue()));
			else if (at.getName().equals("value")) {
				property.setValue(at.getValue());
			}
		}
		currentItem.addItem(property);
	}

	private void parseExceptionItem(Vector attributes)
	{
		String strType = "";
		String strMessage = "";

		for (int i = 0; i < attributes.size(); i++) {
			Attribute at = (Attribute) attributes.get(i);

			if (at.getName().equals("type")) {
				strType = at.getValue();
			}
			else if (at.getName().equals("message")) {
				strMessage = at.getValue();
			}
		}
		// Missing attributes stay empty; with neither present, the text is ": ".
		String err = strType + ": " + strMessage;

		// The error event fires at once, and the exception is thrown only after the command
		// finishes.
		fireFirewallError(1503, err);
		pendingError = new SshException(1503, err);
	}

	private void addOutputItem(ItemGroup m) {
		if (streamingMode) {
			// Streaming mode clears the list first, so the list holds only the newest item.
			clearOutputItems();
		}

		outputItems.add(m);
		notifyProperty(m.getName(), m.getDescription());
	}

	@Override
	protected void promptInteractive(String host, String sshVersion, String softwareName, String[] userName, boolean bSet)
	{
		// Supplies an empty answer instead of prompting.
		userName[0] = "";
	}

	@Override
	protected void logMessage(String data)
	{
		if (listener != null) {
			listener.emitMessage(data);
		}
	}

	@Override
	protected void verifyHostKey(byte[] data, String sHost, String sVer, String sTermVer, String sProgVer, String sComms, boolean[] bRejected)
	{
		if (listener != null) {
			listener.emitData(data, sHost, sVer, sTermVer, sProgVer, sComms, bRejected);
		}
	}

	@Override
	public void fireConnected(int code, String description)
	{
		if (listener != null)
			listener.emitOutput(code, description);
	}

	@Override
	public void fireConnectionStatus(String channelID, int clientChannelSize, String data, String lang)
	{
		if (listener != null)
			listener.emitResult(channelID, clientChannelSize, data);
	}

	@Override
	public void fireDisconnected(int channel, String data)
	{
		if (listener != null)
			listener.emitStatus(channel, data);
		super.fireDisconnected(channel, data);
	}

	@Override
	public void fireFirewallError(int channel, String data)
	{
		if (listener != null)
			listener.emitError(channel, data);
	}

	@Override
	protected void onChannelData(SshChannel channel, PacketBuffer3 reader)
	{
		try
		{
			// Data arriving after the reply is done is ignored.
			if (finished2) {
				return;
			}

			if (state == 3)
			{
				if (transferInProgress)
				{
					// A status header is an int length (ignored), an opcode byte, and on error
					// code 99 a message string.
					reader.readInt(); /* data length */
					int opCode = reader.readByte();
					if (opCode == 99) {
						String err = "Could not download file: " + reader.readString();
						pendingError = new SshException(1504, err);
						finished2 = true;
					}

					// Any bytes left after the header are read as three longs: size, access time
					// and write time.
					if (reader.remaining() > 0) {
						fileSize = reader.readLong();
						fileAccessTime = reader.readLong();
						fileWriteTime = reader.readLong();
					}
					transferInProgress = false;
				}
				else
				{
					// Every packet after the header is a length-prefixed block of file bytes,
					// appended to fileOutput.
					byte[] data = reader.readLengthPrefixedBytes();
					fileOutput.write(data, 0, data.length);
				}

			}
			else if (state == 2)
			{
				// In upload, only the status header is read; other packets are ignored.
				if (transferInProgress) {
					reader.readInt(); /* data length */
					int opCode = reader.readByte();
					if (opCode == 99) {
						String err = "Could not upload file: " + reader.readString();
						pendingError = new SshException(1504, err);
						finished2 = true;
					}

					transferInProgress = false;
				}
			}
			else
			{
				byte[] data = reader.readLengthPrefixedBytes();
				if ((data != null) && (data.length != 0))
				{
					String text = ByteUtil.decode(data, encoding);
					if ((text == null) || (responseReader == null)) {
						return;
					}

					responseReader.parse(text);
					// Parsing happens before this check, so the final chunk is still processed.
					if (text.endsWith("\000")) {
						finished2 = true;
					}

				}

			}

		}
		catch (IOException ex)
		{
			// An I/O error, such as a failed file write, is recorded but does not set finished2.
			pendingError = new SshException(ex);
		}
	}

	@Override
	protected void onChannelClosed(SshChannel channel)
	{
		// A closed channel ends any transfer and releases the command wait loop.
		transferInProgress = false;

		finished2 = true;
	}

	public void notifyProperty(String name, String description)
	{
		if (listener != null)
			listener.emitProperty(name, description);
	}

	/**
	 * Builds items as each element starts: psobj and netobj start an item, and prop adds a
	 * property to it.
	 */
	public void emitFlagged(String name, String qName, String attrString, boolean bEnd)
	{
		// These are the attributes of the element just started, as held by the parser.
		Vector attributes = responseReader.getAttributes();

		if (qName.equals("psobj"))
			parsePsobjItem(attributes);
		else if (qName.equals("netobj"))
			parseNetobjItem(attributes);
		else if (qName.equals("prop"))
			parsePropItem(attributes);
		else if (qName.equals("exception"))
			parseExceptionItem(attributes);
	}

	public void emitEntry(String name, String qName, String attrString, boolean bEnd)
	{
		// Closing psobj or netobj stores the item built since its start; closing psobjlist ends
		// the reply even without a NUL.
		if ((qName.equals("psobj")) || (qName.equals("netobj")))
			addOutputItem(currentItem);
		else if (qName.equals("psobjlist"))
			finished2 = true;
	}

	/**
	 * The remaining parser callbacks are deliberately empty; only element starts, ends and
	 * warnings matter here.
	 */
	public void emitKey(String s)
	{
	}

	public void emitValue(String s)
	{
	}

	public void emitLabel(String s)
	{
	}

	public void emitList(String s, String[] values)
	{
	}

	public void emitName(String s)
	{
	}

	public void emitCount(String s)
	{
	}

	public void emitTag(String s)
	{
	}

	public void emitField(String s, String s2)
	{
	}

	public void emitPair(String s, String s2)
	{
	}

	/** The parser's warnings go to the error event. */
	public void emitCode(int code, String description)
	{
		onError(code, description);
	}
}

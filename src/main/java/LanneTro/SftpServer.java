package LanneTro;

import java.net.Socket;

/**
 * SFTP server built on top of the SSH server.
 */
public class SftpServer extends SshServer {
	private int protocolVersion = 3;

	private String rootDirectory = "";
	private String serverEol = "\r\n";

	private boolean beforeExec               = false;
	private boolean fireEventsBeforeAndAfter = false;

	private SftpServerListener eventHandler;

	/**
	 * Create a new instance of SftpServer.
	 *
	 * @param aReceiver First object passed to the SSH server; also used as event handler if it is a SftpServerListener
	 * @param aCodec    Second object passed to the SSH server
	 */
	public SftpServer(Object aReceiver, Object aCodec) {
		super(aReceiver, aCodec);

		// A receiver that is not a SftpServerListener leaves the handler null, and every fire and
		// forward method then does nothing until setEventHandler supplies one.
		if (aReceiver instanceof SftpServerListener) eventHandler = (SftpServerListener) aReceiver;

		// This runs after the superclass constructor, so these values override any defaults that
		// constructor set.
		resetDefaults2();
	}

	private void resetDefaults2() {
		protocolVersion = 3;

		rootDirectory = "";
		serverEol     = "\r\n";

		// Input and output buffers are each 262144 bytes, which is 256 KiB.
		setInBufferSize(262144);
		setOutBufferSize(262144);
	}

	/**
	 * Enable or disable the server.
	 *
	 * @param aEnable <code>true</code> to enable the server and its channel; <code>false</code> to disable it.
	 */
	@Override
	public void setEnabled(boolean aEnable) throws SshException {
		// Calling with the current state returns at once, so the root directory is checked only on
		// a real switch from disabled to enabled.
		if (aEnable == isEnabled()) return;

		// If we are enabling, then check the root directory, if it is set.
		if (aEnable && (rootDirectory != null) && (rootDirectory.length() > 0)) 
		{
			// An empty root directory skips validation, and enabling then goes ahead.
			if (!StreamSink.isValidPath(rootDirectory)) {
				throw new SshException(2001, "The path specified by RootDirectory is not valid: (" + rootDirectory + ").");
			}
		}

		super.setEnabled(aEnable);
	}

	/**
	 * Set the event handler.
	 */
	@Override
	public void setEventHandler(Object aEventHandler) {
		if (aEventHandler instanceof SftpServerListener) eventHandler = (SftpServerListener) aEventHandler;
	}

	/**
	 * Return the session with the given id.
	 */
	public SftpSession getSession(String aId) {
		return (SftpSession) findChild((Object) aId);
	}

	/**
	 * Return the version Number returned to the SFTP client during initialization.
	 *
	 * @return The protocol version number.
	 */
	public int resetDefaults() {
		return protocolVersion;
	}

	/**
	 * Set the version Number sent to the SFTP client during initialization.
	 *
	 * @param aProtocolVersion Version number to return to the client; clamped to the range 1 to 6.
	 */
	public void setProtocolVersion(int aProtocolVersion) {
		// Out-of-range values are clamped rather than rejected, so 0 becomes 1 and 9 becomes 6.
		if (aProtocolVersion <= 0) aProtocolVersion = 1;
		else if (aProtocolVersion > 6) aProtocolVersion = 
			6;

		protocolVersion = aProtocolVersion;
	}

	/**
	 * This string is used as the termination sequence for any text sent by the server, such as in a status
	 * message or a directory list.
	 *
	 * @return This string is used as the termination sequence for any text sent by the server, such as in a status
	 *         message or a directory list.
	 */
	public String getServerEol() {
		return serverEol;
	}

	/**
	 * Set the end of line string for this server.
	 *
	 * @param aServerEol Termination string for text send by the server.
	 */
	public void setServerEol(String aServerEol) {
		serverEol = aServerEol;
	}

	/**
	 * Get the root Directory to use for file I/O.
	 *
	 * @return the root Directory to use for file I/O.
	 */
	public String getRootDirectory() {
		return rootDirectory;
	}

	/**
	 * Set the root directory to be used for file I/O.
	 *
	 * @param aDir Root directory to be used for file I/O.
	 */
	public void setRootDirectory(String aDir) {
		// Storing null as "" keeps the length check in setEnabled from seeing a null value.
		if (aDir == null) aDir = "";

		rootDirectory = aDir;
	}

	public void setBeforeExec(boolean aBeforeExec) {
		beforeExec = aBeforeExec;
	}

	public boolean isFireEventsBeforeAndAfter() {
		return fireEventsBeforeAndAfter;
	}

	public void setChannelArgs(String aChildSocketId, String[] aArgs) {
		SftpSession channel = (SftpSession) findChild((Object) aChildSocketId);
		if (channel != null) 
		{
			channel.setArgs(aArgs);
		}
	}

	/**
	 * Restore the default settings of this object.
	 */
	@Override
	public void reset() {
		super.reset();
		// This runs after super.reset(), so the SFTP defaults are applied last.
		resetDefaults2();
	}

	@Override
	protected String config(ParseOption aMsg) {
		if (aMsg.isOption("ProtocolVersion")) {
			// Setting ProtocolVersion goes through the same clamping as setProtocolVersion.
			if (aMsg.isGet()) return resetDefaults() + "";
			setProtocolVersion(aMsg.getIntValue());
		} else if (aMsg.isOption("ServerEOL")) {
			if (aMsg.isGet()) return getServerEol() + "";
			setServerEol(aMsg.getValue());
		} else if (aMsg.isOption("LongName")) {
			// Per-session options are silently ignored when the target id matches no session; both
			// get and set then return "".
			SftpSession channel = getSession(aMsg.getTarget());

			if (channel != null) {
				if (aMsg.isGet()) {
					return channel.getLongName();
				} else {
					channel.setLongName(aMsg.getValue());
				}
			}
		} else if (aMsg.isOption("DirListBufferSize")) {
			SftpSession channel = getSession(aMsg.getTarget());

			if (channel != null) {
				if (aMsg.isGet()) {
					return channel.getDirListBufferSize() + "";
				} else {
					channel.setDirListBufferSize(aMsg.getIntValue());
				}
			}
		} else if (aMsg.isOption("SFTPErrorMessage") || aMsg.isOption("StatusDescription")) {
			SftpSession channel = getSession(aMsg.getTarget());

			if (channel != null) {
				if (aMsg.isGet()) {
					return channel.getErrorMessage();
				} else {
					channel.setErrorMessage(aMsg.getValue());
				}
			}
		} else if (aMsg.isOption("RestrictUserToHomeDir")) {
			SftpSession channel = getSession(aMsg.getTarget());

			if (channel != null) {
				if (aMsg.isGet()) {
					return channel.isRestrictUserToHomeDir() + "";
				} else {
					channel.setRestrictUserToHomeDir(aMsg.getBoolValue());
				}
			}
		} else if (aMsg.isOption("ResolveOwnerAndGroup")) {
			SftpSession channel = getSession(aMsg.getTarget());

			if (channel != null) {
				if (aMsg.isGet()) {
					return channel.isResolveOwnerAndGroup() + "";
				} else {
					channel.setResolveOwnerAndGroup(aMsg.getBoolValue());
				}
			}
		} else if (aMsg.isOption("FireEventsBeforeAndAfter")) {
			if (aMsg.isGet()) return (fireEventsBeforeAndAfter) ? "True" : "False";
			else fireEventsBeforeAndAfter = aMsg.getBoolValue();
		} else if (aMsg.isOption("BeforeExec") && aMsg.isGet()) {
			return (beforeExec) ? "True" : "False";
		} else {
			return super.config(aMsg);
		}

		// Every handled set request returns an empty string.
		return "";
	}

	//Create the child session for a newly accepted socket.
	@Override
	protected AsnValueElement createChild(Socket aSocket, String aChildId) {
		// The new session copies the server's current settings; changes made to the server later
		// do not reach sessions that already exist.
		SftpSession childChannel = new SftpSession(this, aSocket, aChildId);

		childChannel.setServerKey(getServerKey());
		childChannel.setCompressionAlgorithms(getCompressionAlgorithms());
		childChannel.setEncryptionAlgorithms(getEncryptionAlgorithms());
		childChannel.setKeyExchangeAlgorithms(getKeyExchangeAlgorithms());
		childChannel.setMacAlgorithms(getMacAlgorithms());
		childChannel.setSupportedPublicKeyAlgorithms(getSupportedPublicKeyAlgorithms());
		childChannel.setRemoteSshVersion(getRemoteSshVersion());

		// This passes the server's protocol version to the session, which is what resetDefaults
		// returns.
		childChannel.setProtocolVersion(resetDefaults());
		childChannel.setRootDirectory(getRootDirectory());
		childChannel.config("LogSSHPackets=" + isLogSshPackets());

		childChannel.setAuthMethods(getAuthMethods());

		childChannel.setKeyRenegotiationThreshold(getKeyRenegotiationThreshold());

		childChannel.setKeepAliveInterval(getKeepAliveInterval());
		childChannel.setKeepAliveCountMax(getKeepAliveCountMax());

		return childChannel;
	}

	//Pass the event on to the event handler, if one is set.
	@Override
	protected void fireReadyToSend(String aData, int aMessageCode, boolean[] aHasDataToSend) {
		if (eventHandler != null) eventHandler.onReadyToSend(aData, aMessageCode, aHasDataToSend);
	}

	//Pass the event on to the event handler, if one is set.
	@Override
	protected void fireDisconnected(String aData, int aReason, String aMessage) {
		if (eventHandler != null) eventHandler.onDisconnected(aData, aReason, aMessage);
	}

	@Override
	public void handleChannelClosed(String aChildId, String aData) {
		super.handleChannelClosed(aChildId, aData);

		// The channel is closed after the base class has handled the close.
		closeChannel(aData);
	}

	//Handle a user authentication request and store the result on the session when it is accepted.
	@Override
	public void handleUserAuthRequest(String aChildId, String aData, String aAuthType, String aUser, String aPassword, boolean[] accept, boolean[] Partial, String[] aMethods, String aBanner) {
		// If aChildId is unknown, channel is null and an accepted request throws a
		// NullPointerException at the lines below.
		SftpSession channel = (SftpSession) getChildren().get(aChildId);

		// The listener may write to newMethods[0]; the result stored on the session comes from
		// this array, not from aMethods.
		String[] newMethods = new String[] {""};
		fireUserAuthRequest(aChildId, aData, aAuthType, aUser, aPassword, accept, Partial, aMethods, newMethods, aBanner);

		if (accept[0]) {
			channel.setAuthResult(newMethods[0]);
			channel.setAuthData(aData);
		}
	}

	public void fireUserAuthRequest(String aSocketId, String aChannelId, String aUser, String aAuthType, String aPassword, boolean[] accept, boolean[] Partial, String[] aMethods, String[] aPublicKey, String aSignature) {
		if (eventHandler != null) {
			eventHandler.onUserAuthRequest(aSocketId, aChannelId, aUser, aAuthType, aPassword, accept, Partial, aMethods, aPublicKey, aSignature);
		}
	}

	//Only "session" channels are accepted.
	@Override
	public void forwardPublicKeyAuth(String aChildId, String aData, String aChannelType, byte[] associatedData, boolean[] accept) {
		forwardMessage(aChildId, "Received open channel request for " + aChannelType + " service.");

		// The channel type is compared without regard to case.
		if (aChannelType.equalsIgnoreCase("session")) accept[0] = true;  //accept a session.
		else accept[0] = false; //otherwise deny
	}

    @Override
	public void forwardData(String aChildId, String aData, byte[] authData) {
        super.forwardData(aChildId, aData, authData);
    }

	@Override
	public void forwardDataExtended(String aChildId, String aData, String aRequest, byte[] authData, boolean[] accept) {
		if (aRequest.equalsIgnoreCase("subsystem")) {
			ByteWriter2 auth = new ByteWriter2(authData);

			String subsys;

			// skip the leading fields of the request
			auth.readByte();
			// The fields skipped before the subsystem name must be read in this exact order,
			// because each read moves the position in authData.
			auth.readInt();
			auth.readString();
			auth.readBoolean();
			subsys = auth.readString();

			SftpSession channel = getSession(aChildId);
            
            forwardMessage(aChildId, "Received channel request for subsystem " + subsys + ".");

            // Only one sftp subsystem is allowed per session; once a channel id is set, later
            // requests are denied.
            if ((subsys.equalsIgnoreCase("sftp")) && (channel.getChannelId().length() == 0)) {
				channel.setChannelId(aData);
				accept[0] = true;

				return;
			}
        }

       	// Reached for any request other than a subsystem request, or for a rejected one.
       	forwardMessage(aChildId, "Received channel request for " + aRequest + " .");
		accept[0] = false;
	}

	@Override
	public void forwardDataWithType(String aChildId, String aData, String aServiceName, byte[] authData) {
        super.forwardDataWithType(aChildId, aData, aServiceName, authData);
    }

    @Override
	public void forwardFlagged(String aChildId, String aData, boolean[] accept) {
        forwardMessage(aChildId, "Received request for service " + aData + ".");
        
		// Only the ssh-userauth service is accepted.
		if (aData.equalsIgnoreCase("ssh-userauth")) {
			accept[0] = true;
		} else {
			accept[0] = false;
		}
    }

	@Override
	public void forwardMessage(String aData, String aPacket) {
		if (eventHandler != null) eventHandler.onLog(aData, aPacket);
	}

	@Override
	public void removeChannel(String aChildId, Channel aChannel) {
		super.removeChannel(aChildId, aChannel);

		// refresh the server state after a channel is removed
		updateIdleState(false, false);
	}

	@Override
	protected void fireError(String aSocketId, int aErrorCode, String aMessage) {
		super.fireError(aSocketId, aErrorCode, aMessage);

		if (eventHandler != null) eventHandler.onError(aSocketId, aErrorCode, aMessage);
	}

	@Override
	protected void fireStatus(String aSocketId, int aStatusCode, String aMessage) {
		super.fireStatus(aSocketId, aStatusCode, aMessage);

		if (eventHandler != null) eventHandler.onStatus(aSocketId, aStatusCode, aMessage);
	}

	/**
	 * @param aSocketId String identifying the client connecting to this socket
	 * @param aFlags    Array containing flags that indicate how the event should be handled.
	 */
	public void forwardArrayRequest(String aSocketId, String aFilterId, String aName, int aEvent, String[] aEntry, int[] aFlags) {
		if (eventHandler != null) eventHandler.onArrayRequest(aSocketId, aFilterId, aName, aEvent, aEntry, aFlags);
	}

	public void forwardFlags(String aSocketId, String aFilterId, String aName, int[] aFlags) {
		if (eventHandler != null) eventHandler.onFlags(aSocketId, aFilterId, aName, aFlags);
	}

	public void forwardFlagsExtended(String aSocketId, String aFilterId, String aName, String aSize, int[] aFlags) {
		if (eventHandler != null) eventHandler.onFlagsExtended(aSocketId, aFilterId, aName, aSize, aFlags);
	}

	// Pass the entry's values to the event handler and copy them back into the entry when the result is 0.
	public void forwardEntry(String aSocketId, String aFilterId, String aName, int aEvent, ArchiveEntry2 aEntry, int[] aFlags) {
		if (eventHandler != null) {
			// Each value is wrapped in a one-element array so the handler can replace it in place.
			int[] newPermissions       = {aEntry.getPermissions()};
			long[] newLength           = {aEntry.getSize()};
			String[] newDateTime       = {aEntry.getDateTime()};
			String[] newOwnerID        = {aEntry.getOwnerId()};
			int[] newGroupID           = {aEntry.getGroupId()};
			long[] aAllocationSize     = {aEntry.getAllocationSize()};
			long[] aAccessDateTime     = {aEntry.getAccessTime()};
			long[] arryConvertedString = {aEntry.getModifiedTime()};
			int[] newAttributes        = {aEntry.getAttributes()};
			int[] newAttributesMask    = {aEntry.getAttributesMask()};
			String[] newACLs           = {StreamSink.getAcl(aEntry)};

			eventHandler.onEntry(aSocketId, aFilterId, aName, aEvent, newPermissions, newLength, newDateTime, newOwnerID, newGroupID, aAllocationSize, aAccessDateTime, arryConvertedString, newAttributes, newAttributesMask, newACLs, aFlags);

			// Changes are copied back to the entry only when the handler leaves aFlags[0] at 0;
			// any other value discards them.
			if (aFlags[0] == 0) {
				aEntry.setPermissions(newPermissions[0]);
				aEntry.setSize(newLength[0]);
				aEntry.setDateTime(newDateTime[0]);
				aEntry.setOwnerId(newOwnerID[0]);
				aEntry.setGroupId(newGroupID[0]);
				aEntry.setAllocationSize(aAllocationSize[0]);
				aEntry.setAccessTime(aAccessDateTime[0]);
				aEntry.setModifiedTime(arryConvertedString[0]);
				aEntry.setAttributes(newAttributes[0]);
				aEntry.setAttributesMask(newAttributesMask[0]);

				// The ACL is written back through StreamSink, not through a setter on the entry.
				StreamSink.setAcl(aEntry, newACLs[0]);
			}
		}
	}

	public void forwardEntryInfo(String aSocketId, String aFilterId, String aName, ArchiveEntry2 aEntry, int[] aFlags) {
		if (eventHandler != null) {
			eventHandler.onEntryInfo(aSocketId, aFilterId, aName, aEntry.getPermissions(), aEntry.getSize(), aEntry.getDateTime(), aEntry.getOwnerId(), aEntry.getGroupId(), aEntry.getAllocationSize(), aEntry.getAccessTime(), aEntry.getModifiedTime(), aEntry.getAttributes(), aEntry.getAttributesMask(), StreamSink.getAcl(aEntry), aFlags);
		}
	}

	public void forwardFlagsAlt(String aSocketId, String aFilterId, String aName, int[] aFlags) {
		if (eventHandler != null) eventHandler.onFlagsAlt(aSocketId, aFilterId, aName, aFlags);
	}

	public void forwardEntryAlt(String aSocketId, String aFilterId, String aName, ArchiveEntry2 aEntry, int[] aFlags) {
		if (eventHandler != null) {
			eventHandler.onEntryAlt(aSocketId, aFilterId, aName, aEntry.getPermissions(), aEntry.getSize(), aEntry.getDateTime(), aEntry.getOwnerId(), aEntry.getGroupId(), aEntry.getAllocationSize(), aEntry.getAccessTime(), aEntry.getModifiedTime(), aEntry.getAttributes(), aEntry.getAttributesMask(), StreamSink.getAcl(aEntry), aFlags);
		}
	}

	public void forwardEntryWithNames(String aSocketId, String aFilterId, String aName, int number, int aEvent, ArchiveEntry2 aEntry, String[] aFlags, int[] args) {
		if (eventHandler != null) {
			eventHandler.onEntryWithNames(aSocketId, aFilterId, aName, number, aEvent, aEntry.getPermissions(), aEntry.getSize(), aEntry.getDateTime(), aEntry.getOwnerId(), aEntry.getGroupId(), aEntry.getAllocationSize(), aEntry.getAccessTime(), aEntry.getModifiedTime(), aEntry.getAttributes(), aEntry.getAttributesMask(), StreamSink.getAcl(aEntry), aFlags, args);
		}
	}

	public void forwardSized(String aSocketId, String aFilterId, String aName, long aEvent, int aEntry, int[] aFlags) {
		if (eventHandler != null) eventHandler.onSized(aSocketId, aFilterId, aName, aEvent, aEntry, aFlags);
	}

	public void forwardSizedAlt(String aSocketId, String aFilterId, String aName, long aEvent, int[] aEntry) {
		if (eventHandler != null) eventHandler.onSizedAlt(aSocketId, aFilterId, aName, aEvent, aEntry);
	}

	public void forwardNamed(String aSocketId, String aFilterId, String aName, String aEvent, int aEntry, int[] aFlags) {
		if (eventHandler != null) eventHandler.onNamed(aSocketId, aFilterId, aName, aEvent, aEntry, aFlags);
	}

	public void forwardFlagsDirect(String aSocketId, String aFilterId, String aName, int[] aFlags) {
		if (eventHandler != null) eventHandler.onFlagsDirect(aSocketId, aFilterId, aName, aFlags);
	}
}

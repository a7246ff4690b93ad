/*
 * Forwards EventSink4 callbacks to a CloudTransferSession when one is set: data, text, progress,
 * status, alias and file events go straight through, and the other named writes do nothing.
 * writeRecord and writePair also read the BlobStorageClient given to setSession, so it must be set
 * before either is called. That client's exclusive flag picks the behaviour: writeRecord queues
 * transfers only when exclusive is false, and writePair deletes local files only when it is true.
 */
package GardeZa;

class ProtocolListener implements EventSink4
{
	private CloudTransferSession sink;
	private BlobStorageClient session;

	public boolean active;

	public ProtocolListener(CloudTransferSession event)
	{
		this.sink = event;
		this.active = false;
	}

	public void setSession(BlobStorageClient value)
	{
		session = value;
	}

	/*
	 * Implemented as no-op.
	 */
	public void writeTaggedString(int tag, String value) {}

	/*
	 * Implemented as no-op.
	 */
	public void writeTaggedName(int tag, String value) {}

	/*
	 * Implemented as no-op.
	 */
	public void writeAttribute(String key, String value) {}

	public void writeBinary(int kind, long dataType, int flags, byte[] part)
	{
		if (sink != null)
		{
			sink.sendData(kind, dataType, flags, part);
		}
	}

	public void writeText(int code, String value)
	{
		if (sink != null)
		{
			sink.sendMessage(code, value);
		}
	}

	public void writeLength(int value)
	{
		if (sink != null)
			sink.sendProgress(value);
	}

	public void writeTag(int count)
	{
		if (sink != null)
			sink.sendStatus(count);
	}

	/**
	 * Implemented as no-op.
	 */
	public void writeNamed(String name, int index, String ttl) {}

	/**
	 * Implemented as no-op.
	 */
	public void writeRange(String baseUrl, int port, int interval) {}

	/**
	 * Queues a transfer for the given title.
	 */
	public void writeElement(String title, String id, String url, String strProperties)
	{
		if (sink != null)
		{
			// Queues the title with flag true, size 0 and strProperties as its data.
			sink.queueTransfer(title, true, 0, strProperties, "");
		}
	}

	/**
	 * Implemented as no-op.
	 */
	public void writeTriple(String kind, String link, String data) {}

	/**
	 * Queues a transfer for the given path, relative to the session's root path;
	 * paths that resolve to "/" are skipped.
	 */
	public void writeRecord(String path, String sign, String itemName, String rights, String label, String ts, long longValue, String format, String contentRights, String bin, String rights2, String data)
	{
		if (sink != null)
		{
			// Strips the root path when path starts with it. For example, root "/data/" and path
			// "/data/a.txt" queue "a.txt", while "/data/sub/" ends in "/" and is skipped. The
			// transfer flag is true when addMd5Header returns nonzero.
			if (!session.exclusive)
			{
				TextBuffer subjectH = new TextBuffer();
				TextBuffer subjectB = new TextBuffer();

				subjectH.append(session.getRootPath());
				subjectB.append(path);

				if (subjectH.length() > 0 && subjectB.startsWith(subjectH.getText()))
				{
					subjectB.removeFirst(subjectH.length());
				}

				if (subjectB.endsWith("/"))
				{
					return;
				}

				boolean flag = session.addMd5Header(subjectB.getText()) != 0;
				sink.queueTransfer(subjectB.getText(), flag, longValue, data, "");
			}
		}
	}

	public void writeAlias(String value)
	{
		if (sink != null)
		{
			sink.sendText(value);
		}
	}

	public void writeBytes(byte[] data, String itemName, String title, String value, boolean[] flags)
	{
		if (sink != null)
		{
			sink.sendFile(data, itemName, title, value, flags);
		}
	}

	public void writePair(String path, String section)
	{
		// Reads session without a null check, so this throws if setSession was never called.
		if (session.exclusive)
			session.deleteLocalFile(path);
	}
}

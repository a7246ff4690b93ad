package LanneTro;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * A socket component that moves a request body from a stream or file and writes a received body
 * to a stream or file; it gathers incoming data into lines and keeps the last one in lastLine.
 */
public class NetworkClient extends ErrorReportingTracer {

	/**
	 * The progress of one transfer direction: the bytes expected, 0 while unknown.
	 */
	protected static class Progress {
		long total = 0L;

		/**
		 * The percentage of count in total, at most 100, or -1 while the total is unknown.
		 */
		int percent(long count) {
			if (total <= 0L) {
				return -1;
			}
			int percent = (int) (count * 100L / total);
			return (percent > 100) ? 100 : percent;
		}
	}

	/**
	 * Received data not yet completed into a line.
	 */
	protected ByteArrayOutputStream lineBuffer = new ByteArrayOutputStream();

	/**
	 * Port value compared with the remote port when the SSL start mode is automatic.
	 */
	int defaultRemotePort = 0;

	/**
	 * In automatic mode (0) a connection to the default remote port starts plain (2) and one to
	 * any other port starts with TLS (1); the other modes are taken as they are.
	 */
	@Override
	void applySslStartMode() {
		if (getSslStartMode() == 0) {
			connectKind = (getRemotePort() == defaultRemotePort) ? 2 : 1;
		} else {
			super.applySslStartMode();
		}
	}

	/**
	 * Last line extracted from the received data.
	 */
	protected String lastLine = null;

	/**
	 * Stream of the data to send to the server.
	 */
	protected InputStream uploadStream = null;

	/**
	 * File of the data to send to the server, used while uploadStream is not set.
	 */
	protected String attachedFile = "";

	/**
	 * If not empty, received data is written to this file.
	 */
	protected String localFile = "";

	/**
	 * If not null, received data is written to this stream.
	 */
	protected OutputStream downloadStream = null;

	private RandomAccessFile file = null;

	protected Progress[] transferProgress = {
		new Progress(),
		new Progress()
	};

	long uploadedBytes = 0;

	NetworkClient(Object owner, Object q) {
		super(owner, q);
	}

	/**
	 * Starts the progress of a new transfer: the byte count and both expected totals are cleared.
	 */
	void resetOutput() {
		uploadedBytes = 0;
		transferProgress[0].total = 0L;
		transferProgress[1].total = 0L;
	}

	public String getLocalFile() {
		return localFile;
	}

	/**
	 * Sets the file received data is written to; a non-empty name drops the download stream.
	 */
	public void setLocalFile(String path) {
		localFile = (path == null) ? "" : path;
		if (localFile.length() != 0) this.downloadStream = null;
	}

	/**
	 * Sets the stream received data is written to.
	 */
	public void attachDownloadStream(OutputStream stream) {
		this.downloadStream = stream;
	}

	/**
	 * Sets the stream the data sent to the server is read from.
	 */
	public void attachUploadStream(InputStream stream) {
		this.uploadStream = stream;
	}

	protected boolean hasOutputTarget() {
		return downloadStream != null || localFile.length() != 0;
	}

	/**
	 * The size of the data to send to the server, request body only: what the upload stream has
	 * ready, else the length of the attached file.
	 */
	protected long getUploadSize() {
		if (uploadStream != null) {
			try {
				return uploadStream.available();
			}
			catch (Exception z) {
				//the stream can return error if no data is currently available
				// but EOF hasn't been reached
				return 0;
			}
		}

		if (attachedFile != null && attachedFile.length() > 0) {
			File f = new File(attachedFile);
			if (!f.exists()) throw new ServiceException(303, "Specified file does not exist.");
			return f.length();
		}

		return 0;
	}

	/**
	 * Opens the local file for writing at the given position, keeping the bytes before it.
	 */
	protected void openOutput(long startPos) throws ServiceException {
		try {
			file = new RandomAccessFile(localFile, "rw");
			file.setLength(startPos);
			file.seek(startPos);
		}
		catch (IOException e) {
			throw new ServiceException(304, "Cannot open/write file \"" + localFile + "\".");
		}
	}

	protected void writeOutput(byte[] data, int offset, int total, byte[] term) throws ServiceException {
		if (downloadStream != null) {
			try {
				downloadStream.write(data, offset, total);
				if (term.length > 0) downloadStream.write(term);
			}
			catch (IOException e) {
				closeOutput();
				throw new ServiceException(304, "Cannot write to local stream.");
			}
		}
		else if (file != null) {
			try {
				file.write(data, offset, total);
				if (term.length > 0) file.write(term);
			}
			catch (IOException e) {
				closeOutput();
				throw new ServiceException(304, "Cannot write file \"" + localFile + "\".");
			}
		}
	}

	protected void closeOutput() {
		// A caller-supplied stream is closed only when close-after-transfer is enabled, while the file
		// opened here is always closed.
		if (downloadStream != null && getCloseStreamAfterTransfer()) {
			try { downloadStream.close(); } catch (IOException e) {} finally { downloadStream = null; }
		}

		if (file != null) {
			try { file.close(); } catch (IOException e) {} finally { file = null; }
		}
	}

	// The received data reaches the component here.
	@Override
	public void fireDataIn(byte[] record, boolean tracked) { onDataIn(record, tracked); }

	/**
	 * Gathers received data into lines: a piece that ends a line completes what was gathered, and
	 * the line, without its end-of-line bytes, becomes lastLine.
	 */
	public void onDataIn(byte[] b, boolean end) {
		if (lineBuffer.size() == 0 && end) {
			lastLine = StringUtil4.lineToString(b);
		}
		else {
			lineBuffer.write(b, 0, b.length);
			if (!end) return;
			lastLine = StringUtil4.lineToString(lineBuffer.toByteArray());
			lineBuffer.reset();
		}
		setAcceptData(false);
	}

	/**
	 * The header text up to and including the line break of its first empty line. A missing end is
	 * completed, so "A\r\nB" gives "A\r\nB\r\n".
	 */
	protected static String normalizeHeaders(String buf) {
		if (buf == null || buf.length() == 0) return "";
		if (buf.endsWith("\r")) buf += "\n\r\n";
		else buf += "\r\n\r\n";
		return buf.substring(0, buf.indexOf("\r\n\r\n") + 2);
	}

	// The socket members under the names this component's subclasses call them by.

	public void clear() { reset(); }

	public void dispose(boolean hard) { shutdown(hard); }

	public void setKeepAlive(boolean value) { setTcpKeepAlive(value); }

	public boolean isKeepAlive() { return getTcpKeepAlive(); }

	/**
	 * Lets the events waiting be processed, waiting at most 50 ms.
	 */
	public void doEvents() throws ServiceException { doEvents(50); }

	/**
	 * Sends the bytes in blocks; the code tells what they are (1 for headers and text).
	 */
	void sendBytes(byte[] data, int code) throws ServiceException { sendChunked(data, 0, data.length, code); }

	void sendText(String data, int code) throws ServiceException { sendBytes(StringUtil4.toBytes(data), code); }

	void fireConnected(ServiceException ex) {
		if (ex == null) fireConnected(0, "OK");
		else fireConnected(ex.getCode(), ex.getMessage());
	}

	void fireDisconnected(ServiceException ex) {
		if (ex == null) fireDisconnected(0, "OK");
		else fireDisconnected(ex.getCode(), ex.getMessage());
	}

	// The timers restart with each transfer: a subclass resets its transfer state in resetTransfer.
	@Override
	void resetTimer() { resetTransfer(); }

	void resetTransfer() { super.resetTimer(); }

	// The firewall's answers and the requests sent to it reach the component here.
	@Override
	protected void onRawData(byte[] b) { onFirewallResponse(b); }

	protected void onFirewallResponse(byte[] b) { super.onRawData(b); }

	@Override
	protected void sendRaw(byte[] b) { onFirewallRequest(b); }

	protected void onFirewallRequest(byte[] b) { super.sendRaw(b); }

	// Events, under the names the subclasses override.
	@Override
	public void fireConnected(int code, String message) { fireStatus(code, message); }

	public void fireStatus(int code, String message) { super.fireConnected(code, message); }

	@Override
	public void fireDisconnected(int code, String message) { fireConnectionStatus(code, message); }

	public void fireConnectionStatus(int code, String message) { super.fireDisconnected(code, message); }

	@Override
	public void fireConnectionStatus(String command, int code, String status, String response) { fireSslStatus(command, code, status, response); }

	public void fireSslStatus(String command, int code, String status, String response) { super.fireConnectionStatus(command, code, status, response); }

	// The bytes sent reach the component here, with their count.
	@Override
	public void fireDataOut(int bytes, byte[] record) { onDataSent(bytes, record); }

	/**
	 * Counts the bytes sent and reports the progress of the upload.
	 */
	public void onDataSent(int bytes, byte[] data) {
		uploadedBytes += bytes;
		fireTransfer(0, uploadedBytes, data);
	}

	public void fireStartTransfer(int direction) {
	}

	public void fireTransfer(int direction, long count, byte[] data) {
	}

	public void fireEndTransfer(int direction) {
	}

}

/*
 * Declares callbacks for logging messages, status, transfers, requests, events, pairs, fields,
 * text and blocks, plus setLevel, setMode and a sendPayload call that takes bytes, three strings
 * and a flag array; no behaviour is defined here.
 */
package LanneTro;

public interface TraceSink2 {
	public abstract void logMessage(String s, int i, String s1);

	public abstract void setLevel(int i);

	public abstract void logStatus(int i, String s);

	public abstract void logTransfer(String s, long l, long l1, boolean flag);

	public abstract void logRequest(
			long l,
			String s,
			String s1,
			String s2,
			String s3,
			String s4,
			long l1,
			long l2,
			String s5);

	public abstract void logEvent(long l, String s);

	public abstract void logPair(String s, String s1);

	public abstract void logField(int i, String s);

	public abstract void sendPayload(
			byte abyte0[],
			String s,
			String s1,
			String s2,
			boolean aflag[]);

	public abstract void logText(String s);

	public abstract void setMode(int i);

	public abstract void logBlock(int i, long l, int j, byte abyte0[], boolean flag);
}

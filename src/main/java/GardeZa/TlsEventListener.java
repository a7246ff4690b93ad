package GardeZa;

/**
 * Callback set for TLS and session events; array arguments such as jobInfo let the handler pass a
 * value back to the caller.
 */
public interface TlsEventListener extends ArchiveSink
{
    void onError(int code, String message);
    void onStateChanged(int state, String operation);
    void onOperation(int opCode);
    void onPrompt(int promptFlags, String reason);
    void onProgress(int level, int length, boolean[] jobInfo);
    void onMessage(String message, String key);
	public void onEntry(String path, int index, int type, String port, String password, boolean isServer);

	public void onAddressResolved(String status, String resolvedAddress, boolean success, String message, int captchaId);

	public void onResourceInfo(String resourceKey, String resourceType, String resourceValue, String resourceName, int promptFlags, String detail, String resourceMessage, String promptMessage, long l, boolean useMore);

	public void onRecord(String id, String name, String value, String source, String message, boolean enabled);

	public void onHostError(String host, int error, String message);

	public void onKeyUpdate(String key, String title, String resourceValue, int promptFlags);

	public void onComplete(int promptFlags);

	void onData(int type, long position, int length, byte[] data);
}

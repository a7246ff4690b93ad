package GardeZa;

/**
 * Callback set for TLS and session events; array arguments such as jobInfo let the handler pass a
 * value back to the caller.
 */
public interface TlsEventListener
{
    void onError(int code, String message);
    void onConnected(int state, String operation);
    void onStartTransfer(int opCode);
    void onDisconnected(int promptFlags, String reason);
    void onFragmentComplete(int level, int length, boolean[] jobInfo);
    void onHeader(String message, String key);
	public void onPermissionList(String path, int index, int type, String port, String password, boolean isServer);

	public void onChangeList(String status, String resolvedAddress, boolean success, String message, int captchaId);

	public void onResourceList(String resourceKey, String resourceType, String resourceValue, String resourceName, int promptFlags, String detail, String resourceMessage, String promptMessage, long l, boolean useMore);

	public void onSetCookie(String id, String name, String value, String source, String message, boolean enabled);

	public void onLog(String host, int error, String message);

	public void onTeamDriveList(String key, String title, String resourceValue, int promptFlags);

	public void onEndTransfer(int promptFlags);

	void onTransfer(int type, long position, int length, byte[] data);

	void onSslStatus(String message);

	void onSslServerAuthentication(byte[] certificate, String subject, String issuer, String status, boolean[] accept);
}

package LanneTro;

/**
 * Receives the events of an ODataClient: entity sets found in the metadata, entries and their
 * details, and the events of the HTTP exchange (headers, request, transfer, status, errors, log).
 */
public interface ODataListener extends java.util.EventListener
{
	void fireEntitySetFound(String name);

	void fireInfo(String indicator, String category, String code, String message);

	void fireDetail(String name, String value, boolean isCombined);

	void fireLog(int level, String message);

	void fireWarning(int level, String message);

	void fireHeaderSet(String name, String value);

	void fireRequest(String method, String uri, String httpVersion, String headersAsString, String postBodyText, boolean isHTTPS);

	void fireProgress(int mode);

	void fireData(int mode, long index, int available, byte[] content);

	void fireStatus(int mode);

	void fireError(int code, String message);

	void fireHeader(String method, int statusCode, String headersAsString);

	void firePrint(int level, String message, String category);
}

package LanneTro;

/**
 * What a LookupEngine reports to its owner: errors met while querying, and one response event
 * for each reply it takes (request id, queried name, reply code, its text, authoritative flag).
 */
public interface DnsLookupApi
{
	public void notifyStatus(int errorCode, String description);

	public void notifyRecord(int statusCode, String description, int recordNumber, String errorParameter, boolean isWarning);
}

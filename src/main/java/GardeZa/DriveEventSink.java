package GardeZa;

/**
 * Receives the events of a DriveConnector from an owner that is not a TransferListener2: each
 * listed file, parent id, change and permission, and the status, transfer and log events of its
 * requests.
 */
public interface DriveEventSink {
	void fireDetail(String id, String fileName, String title, int length, String itemType, String updateTime, long creationTime);

	void fireText(String value);

	void fireTriple(String index, String aclIndex, String aclId);

	void fireFlag(String id, boolean hasNext, String aclId);

	void fireFull(String id, int role, int type, String email, String domain, boolean discovery);

	void fireStatus(int statusCode, String message);

	void fireWarning(int statusCode, String message);

	void fireCode(int stage);

	void fireMessage(int stage, String message);

	void firePair(String value, String found);

	void fireRecord(String requestId, String fileId, String modifiedTime, String fileName, String mimeType, boolean removed);

	void fireCount(int count);

	void fireItem(String itemId, int role, String direction);

	void fireBlock(int transferId, long lengthRead, int dataLength, byte[] data);

	void fireAlias(String message);

	void fireReadBlock(byte[] data, String requestUrl, String responseStatus, String response, boolean[] parsedRecords);
}

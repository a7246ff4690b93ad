/*
 * A callback interface that extends ArchiveSink with notification methods. They carry codes, text
 * details, table names, record keys and values, conflict flags and block data, and each kind of
 * event has its own method.
 */
package GardeZa;

public interface TransferListener2 extends ArchiveSink {

	void notifyStatus(int code, String details);

	void notifyWarning(int code, String details);

	void notifyCode(int code);

	void notifyMessage(int code, String details);

	void notifyPair(String table, String details);

	/**
	 * Reports one record through its parent and child table, its action text, its key column list
	 * and key values, and whether it conflicts.
	 */
	void notifyRecord(String parentTable, String table, String action, String keyColumns, String pkValues, boolean conflict);

	void notifyCount(int conflicts);

	void notifyItem(String table, int action, String details);

	void notifyBlock(int position, long blockId, int verificationId, byte[] wrappedMechanism);

	void notifyDetail(String table, String parentWhere, String where, int mappingIndex, String details);

	void notifyText(String details);

	void notifyTriple(String keyColumns, String pkValues, String parts);

	void notifyFlag(String table, boolean conflict, String details);

	void notifyFull(String parentTable, int i, int updated, String childTable, String parentWhere, boolean insert);
	
}

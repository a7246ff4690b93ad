/*
 * Callback contract for zip processing events: entry start and end keyed by a sequence id and
 * path, field and value reports, record info, range and data, a start signal, a match callback and
 * text messages.
 */
package LanneTro;

public interface ZipEventListener
{
	void onEntryStart(int seqId, String path);

	void onEntryField(String name, int valueLen, String value);

	void onEntryValue(int valueLen, String value);

	void onEntryEnd(int seqId, String path);

	void onRecordInfo(String code, String folder, String text, String serial, int rs, int duration, int hleng,
			String zip, int[] values);

	void onRecordRange(String zip, int from, int keyRevisionNumber, String string);

	void onRecordData(int zipEntsLen, byte[] data, int inll, int rs, String folder, String path, int code);

	void onStart();

	void onMatch(byte[] matchedBytes, String name, String folder, String path, boolean[] matched);

	void onMessage(String string);
}

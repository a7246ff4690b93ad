package LanneTro;

/**
 * Sink for messages, records and status output; writeBytes with notFlush true defers flushing.
 */
public interface ResultWriter2 {
	void writeMessage(int code, String message);

	void writeField(String field, int code, String message);

	void writeBytes(byte[] bytes, boolean notFlush);

	void writeWarning(int code, String message);

	void writeNotice(int code, String message);

	void flush();

	void writeRecord(byte[] record, String target, String source,
			String keyStyle, boolean[] keyParts);

	void writeTitle(String title);

}

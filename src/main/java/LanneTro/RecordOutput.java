package LanneTro;

import java.io.IOException;

/**
 * Byte target under an archive writer: bytes are written, flushed and finished; a target that
 * supports it can remember named positions and go back to them.
 */
interface RecordOutput
{
	void setFlush(boolean flush);

	void write(byte[] buf, int offset, int len) throws IOException;

	void writeByte(int b) throws IOException;

	void flush() throws IOException;

	void finish() throws IOException;

	/** Remembers the current position under the name. */
	void unsupportedWriteString(String name) throws IOException;

	/** Goes back to the position remembered under the name; false when there is none. */
	boolean unsupportedCheck(String name) throws IOException;

	/** Goes back to where the output stood before the last return to a mark. */
	void unsupportedReset() throws IOException;

	boolean markSupported();
}

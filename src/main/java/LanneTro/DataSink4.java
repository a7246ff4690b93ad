/*
 * Declares the calls a data sink accepts: byte writes, flushing and finishing, closing, writing to
 * a ZipEntryHeader2, and settings for chunk size, final flag, auto-flush, label and length.
 */
package LanneTro;

import java.io.IOException;

interface DataSink4 {
	void setChunkSize(int threshold);

	void setFinalFlag(boolean flag) throws IOException;

	void writeTo(ZipEntryHeader2 writer) throws IOException, ServiceException;

	void flushOutput() throws ServiceException, IOException;

	void setAutoFlush(boolean enabled);

	void write(byte[] buffer, int offset, int count) throws IOException;

	void write(int value) throws IOException;

	void finish() throws ServiceException, IOException;

	void close() throws IOException;

	void setLabel(String value);

	void setLength(long value);
}

package LanneTro;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes a ZIP archive to a stream: each entry is a local header, its stored or deflated data and
 * a data descriptor (sizes and CRC are known only after the data); finish writes the central
 * directory and the end record, with the ZIP64 forms where sizes, offsets or the entry count need
 * them.
 */
class CompressionStreamWriter implements ChunkedWriter {

	/** The sink all archive bytes go to. */
	BufferedRecordStream settings;

	private Deflater deflater;
	private String charset;
	private String comment = "";
	private boolean finalFlag = false;
	private boolean finished = false;

	/** Offset in the archive of the next byte written; starts after what the stream already holds. */
	private long position = 0;

	private Vector entries = new Vector();
	private ZipEntryHeader2 current = null;
	private CRC32 crc = new CRC32();
	private long uncompressedSize;
	private long compressedSize;
	private byte[] block = new byte[8192];

	public CompressionStreamWriter(BufferedRecordStream sink, String charset) {
		this(sink, new Deflater(Deflater.DEFAULT_COMPRESSION, true), charset);
	}

	/**
	 * The deflater must write raw deflate data (made with nowrap true), as ZIP entries hold it.
	 */
	public CompressionStreamWriter(BufferedRecordStream sink, Deflater deflater, String charset) {
		this.settings = sink;
		this.deflater = deflater;
		this.charset = (charset == null || charset.length() == 0) ? "UTF-8" : charset;
	}

	/** The deflate level (0 to 9, or -1 for the default) of the data written after this call. */
	@Override
	public void setChunkSize(int level) {
		deflater.setLevel(level);
	}

	/** Number of bytes the stream already holds before this writer's first byte. */
	public void setLength(long length) {
		position = length;
	}

	/** When set, each write is the last data of its entry, and the entry is closed after it. */
	public void setFinalFlag(boolean flag) {
		finalFlag = flag;
	}

	/** The archive comment, written in the end record. */
	public void setLabel(String label) {
		comment = label == null ? "" : label;
	}

	/**
	 * Closes the open entry and begins a new one with the given header; its data follows through
	 * write. Entries are stored (method 0) or deflated (method 8).
	 */
	public void writeTo(ZipEntryHeader2 header) throws IOException {
		if (finished)
			throw new IOException("The archive is already finished.");
		closeEntry();
		int method = header.getCompressionMethod();
		if (method != ZipEntryHeader2.METHOD_STORED && method != ZipEntryHeader2.METHOD_DEFLATED)
			throw new IOException("Compression method " + method + " is not supported for writing.");
		byte[] name = header.getName().getBytes(charset);
		// Sizes and CRC go in the data descriptor; bit 11 marks names in UTF-8.
		int flags = header.getGeneralFlags() | 0x08;
		if (charset.equalsIgnoreCase("UTF-8") || charset.equalsIgnoreCase("UTF8") || header.hasUtf8())
			flags |= 0x800;
		header.setGeneralFlags(flags);
		header.setDataDescriptorFlag(true);
		header.setLocalHeaderOffset(position);
		byte[] extra = header.getExtraData() == null ? new byte[0] : header.getExtraData();

		ByteArrayOutputStream rec = new ByteArrayOutputStream();
		writeInt(rec, ZipConstants.LOCAL_SIGNATURE);
		writeShort(rec, header.getVersionNeededToExtract());
		writeShort(rec, flags);
		writeShort(rec, method);
		writeInt(rec, header.getDosTime());
		writeInt(rec, 0);
		writeInt(rec, 0);
		writeInt(rec, 0);
		writeShort(rec, name.length);
		writeShort(rec, extra.length);
		rec.write(name);
		rec.write(extra);
		put(rec);

		current = header;
		crc.reset();
		deflater.reset();
		uncompressedSize = 0;
		compressedSize = 0;
	}

	/**
	 * Writes data of the open entry, stored or deflated as its header says.
	 */
	public void write(byte[] buf, int off, int len) throws IOException {
		if (current == null)
			throw new IOException("No zip entry is open for writing.");
		crc.update(buf, off, len);
		uncompressedSize += len;
		if (current.getCompressionMethod() == ZipEntryHeader2.METHOD_STORED) {
			settings.write(buf, off, len);
			position += len;
			compressedSize += len;
		} else if (len > 0) {
			deflater.setInput(buf, off, len);
			while (!deflater.needsInput())
				deflateBlock();
		}
		if (finalFlag)
			closeEntry();
	}

	public void flush() throws IOException {
		settings.flush();
	}

	/**
	 * Closes the open entry, writes the central directory and the end record, then finishes the
	 * sink.
	 */
	public void finish() throws IOException {
		if (finished)
			return;
		closeEntry();
		long directoryOffset = position;
		for (int i = 0; i < entries.size(); i++)
			writeCentralHeader((ZipEntryHeader2) entries.elementAt(i));
		long directorySize = position - directoryOffset;
		byte[] commentBytes = comment.getBytes(charset);

		ByteArrayOutputStream rec = new ByteArrayOutputStream();
		boolean zip64 = entries.size() > ZipConstants.MAX_ENTRIES
				|| directorySize > ZipConstants.MAX_OFFSET_ZIP64 || directoryOffset > ZipConstants.MAX_OFFSET_ZIP64;
		if (zip64) {
			// ZIP64 end record, then its locator, ahead of the end record.
			long endRecordOffset = position;
			writeInt(rec, ZipConstants.ZIP64_SIGNATURE);
			writeLong(rec, 44);
			writeShort(rec, ZipEntryHeader2.VERSION_ZIP64);
			writeShort(rec, ZipEntryHeader2.VERSION_ZIP64);
			writeInt(rec, 0);
			writeInt(rec, 0);
			writeLong(rec, entries.size());
			writeLong(rec, entries.size());
			writeLong(rec, directorySize);
			writeLong(rec, directoryOffset);
			writeInt(rec, ZipConstants.ZIP64_EOCD_SIGNATURE);
			writeInt(rec, 0);
			writeLong(rec, endRecordOffset);
			writeInt(rec, 1);
		}
		int count = zip64 ? 0xFFFF : entries.size();
		writeInt(rec, ZipConstants.EOCD_SIGNATURE);
		writeShort(rec, 0);
		writeShort(rec, 0);
		writeShort(rec, count);
		writeShort(rec, count);
		writeInt(rec, zip64 ? 0xFFFFFFFF : (int) directorySize);
		writeInt(rec, zip64 ? 0xFFFFFFFF : (int) directoryOffset);
		writeShort(rec, commentBytes.length);
		rec.write(commentBytes);
		put(rec);

		finished = true;
		settings.finish();
	}

	/**
	 * Finishes the archive if that has not been done, then closes the stream under it.
	 */
	public void close() throws IOException {
		try {
			if (!finished)
				finish();
		} finally {
			deflater.end();
			settings.close();
		}
	}

	// Ends the open entry's data and writes its data descriptor; the header keeps CRC, sizes and
	// offset for the central directory.
	private void closeEntry() throws IOException {
		if (current == null)
			return;
		if (current.getCompressionMethod() == ZipEntryHeader2.METHOD_DEFLATED) {
			deflater.finish();
			while (!deflater.finished())
				deflateBlock();
		}
		current.setCrc(crc.getValue());
		current.setCompressedSize(compressedSize);
		current.setUncompressedSize(uncompressedSize);
		boolean zip64 = compressedSize > ZipConstants.MAX_OFFSET_ZIP64 || uncompressedSize > ZipConstants.MAX_OFFSET_ZIP64;
		if (zip64)
			current.setZip64(true);

		ByteArrayOutputStream rec = new ByteArrayOutputStream();
		writeInt(rec, ZipConstants.DATA_DESCRIPTOR_SIGNATURE);
		writeInt(rec, (int) crc.getValue());
		if (zip64) {
			writeLong(rec, compressedSize);
			writeLong(rec, uncompressedSize);
		} else {
			writeInt(rec, (int) compressedSize);
			writeInt(rec, (int) uncompressedSize);
		}
		put(rec);
		entries.addElement(current);
		current = null;
	}

	private void writeCentralHeader(ZipEntryHeader2 header) throws IOException {
		byte[] name = header.getName().getBytes(charset);
		byte[] commentBytes = (header.getComment() == null ? "" : header.getComment()).getBytes(charset);
		byte[] extra = header.getExtraData() == null ? new byte[0] : header.getExtraData();
		long offset = header.getLocalHeaderOffset();
		boolean bigUncompressed = header.getUncompressedSize() > ZipConstants.MAX_OFFSET_ZIP64;
		boolean bigCompressed = header.getCompressedSize() > ZipConstants.MAX_OFFSET_ZIP64;
		boolean bigOffset = offset > ZipConstants.MAX_OFFSET_ZIP64;
		if (bigUncompressed || bigCompressed || bigOffset) {
			// ZIP64 extended information: only the values too big for their 32-bit fields, in
			// this order.
			ByteArrayOutputStream zip64 = new ByteArrayOutputStream();
			writeShort(zip64, 0x0001);
			writeShort(zip64, (bigUncompressed ? 8 : 0) + (bigCompressed ? 8 : 0) + (bigOffset ? 8 : 0));
			if (bigUncompressed)
				writeLong(zip64, header.getUncompressedSize());
			if (bigCompressed)
				writeLong(zip64, header.getCompressedSize());
			if (bigOffset)
				writeLong(zip64, offset);
			zip64.write(extra);
			extra = zip64.toByteArray();
		}

		ByteArrayOutputStream rec = new ByteArrayOutputStream();
		writeInt(rec, ZipConstants.CENTRAL_SIGNATURE);
		writeShort(rec, header.getVersionNeededToExtract());
		writeShort(rec, header.getVersionNeededToExtract());
		writeShort(rec, header.getGeneralFlags());
		writeShort(rec, header.getCompressionMethod());
		writeInt(rec, header.getDosTime());
		writeInt(rec, (int) header.getCrc());
		writeInt(rec, bigCompressed ? 0xFFFFFFFF : (int) header.getCompressedSize());
		writeInt(rec, bigUncompressed ? 0xFFFFFFFF : (int) header.getUncompressedSize());
		writeShort(rec, name.length);
		writeShort(rec, extra.length);
		writeShort(rec, commentBytes.length);
		writeShort(rec, 0);
		writeShort(rec, header.getInternalAttributes());
		writeInt(rec, header.getExternalAttributes() == -1 ? 0 : header.getExternalAttributes());
		writeInt(rec, bigOffset ? 0xFFFFFFFF : (int) offset);
		rec.write(name);
		rec.write(extra);
		rec.write(commentBytes);
		put(rec);
	}

	// Writes what the deflater gives for the input set so far.
	private void deflateBlock() throws IOException {
		int n = deflater.deflate(block, 0, block.length);
		if (n > 0) {
			settings.write(block, 0, n);
			position += n;
			compressedSize += n;
		}
	}

	private void put(ByteArrayOutputStream rec) throws IOException {
		byte[] bytes = rec.toByteArray();
		settings.write(bytes, 0, bytes.length);
		position += bytes.length;
	}

	/** Writes a 16-bit integer in little endian order. */
	private static void writeShort(ByteArrayOutputStream rec, int v) {
		rec.write(v);
		rec.write(v >> 8);
	}

	/** Writes a 32-bit integer in little endian order. */
	private static void writeInt(ByteArrayOutputStream rec, int v) {
		writeShort(rec, v);
		writeShort(rec, v >> 16);
	}

	/** Writes a 64-bit long in little endian order. */
	private static void writeLong(ByteArrayOutputStream rec, long v) {
		writeInt(rec, (int) v);
		writeInt(rec, (int) (v >> 32));
	}
}

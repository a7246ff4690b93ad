/*
 * Describes one tar archive entry: its name, source file or stream, owner and group, time, sizes,
 * type, link target and header bytes. setMode checks a three-digit octal permission string and
 * stores it through fillMode as an eight-byte header, and every constructor applies "644".
 * openDataStream serves the data array when it is non-empty and the input stream otherwise. clone
 * rebuilds the entry through setters, passing header through StringUtil4.copy and handing the
 * other arrays and the input stream over as they are.
 */
package LanneTro;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

public class TarEntry
extends CertificateBase {
	/**
	 * setEntryType sets directory to false for type 1 and true for types 2 and 3, and leaves it
	 * unchanged for type 0.
	 */
	public static final int ENTRY_TYPE_0 = 0;
	public static final int ENTRY_TYPE_1 = 1;
	public static final int ENTRY_TYPE_2 = 2;
	public static final int ENTRY_TYPE_3 = 3;
	private boolean directory = false;
	private boolean extended = false;
	private int userId = 0;
	private int groupId = -1;
	private int entryType = 0;

	private String userName = "";
	private String name = ""; private String file = "";
	private String linkName = "";
	private String groupName = "";
	private String magic = "";
	private long modTime = 0L;
	/**
	 * -1 means unset, and getRealSize uses it to choose between realSize and the file on disk.
	 */
	private long size = -1L;
	private long devMinor = 0L;
	private long realSize = -1L;
	private byte[] header = null;
	private byte[] extraHeader = null;
	private InputStream input = null;
	private byte[] data = CertificateBase.DEFAULT_DATA;
	private InputStream dataStream = null;
	private boolean preserved = false;
	private boolean fileFlag = true;
	private byte[] dataBlock = CertificateBase.DEFAULT_DATA;

	/**
	 * dataBlock must hold at least three bytes. For setMode("644") the result is the bytes
	 * '0','1','0','0','6','4','4',0.
	 */
	public static byte[] encodeMode(byte[] dataBlock) {
		byte[] block = new byte[8];
		fillMode(dataBlock, block);
		return block;
	}

	// writes "0100" followed by the three mode digits and a NUL terminator
	public static void fillMode(byte[] dataBlock, byte[] block) {
		block[0] = 48;
		block[1] = 49;
		block[2] = 48;
		block[3] = 48;
		block[4] = dataBlock[0];
		block[5] = dataBlock[1];
		block[6] = dataBlock[2];
		block[7] = 0;
	}

	public TarEntry(String name, String fileName) {
		this.name = name;
		this.file = fileName;
		setMode("644");
	}

	public TarEntry(String name, InputStream input) {
		this.name = name;
		this.input = input;
		setMode("644");
	}

	/**
	 * The entry name is the part after the last slash or backslash, so "dir\\sub/a.txt" gives
	 * "a.txt".
	 */
	public TarEntry(String fileName) {
		this.file = fileName;
		this.name = getBaseName(fileName);
		setMode("644");
	}

	public TarEntry() {
		setMode("644");
	}

	public boolean isFile() {
		return this.fileFlag;
	}

	public boolean isPreserved() {
		return this.preserved;
	}

	public boolean isDirectory() {
		return this.directory;
	}

	public int getUserId() {
		return this.userId;
	}

	public String getUserName() {
		return this.userName;
	}

	public long getModTime() {
		return this.modTime;
	}

	public String getName() {
		return this.name;
	}

	public long getSize() {
		return this.size;
	}

	public int getGroupId() {
		return this.groupId;
	}

	public long getDevMinor() {
		return this.devMinor;
	}

	public String getFile() {
		return this.file;
	}

	/**
	 * Once a size is set, realSize is returned, and it is still -1 if it was never set. Without a
	 * size, the result is the length of the named file if it exists, else -1; the default empty
	 * path does not exist, so it gives -1.
	 */
	public long getRealSize() {
		if (this.size != -1L) {
			return this.realSize;
		}
		if ((new File(this.file)).exists()) {
			return (new File(this.file)).length();
		}
		return -1L;
	}

	public int getEntryType() {
		return this.entryType;
	}

	public String getLinkName() {
		return this.linkName;
	}

	public InputStream getInput() {
		return this.input;
	}

	public String getGroupName() {
		return this.groupName;
	}

	public boolean isExtended() {
		return this.extended;
	}

	public String getMagic() {
		// In the header that setMode builds, positions 4 to 6 hold the three mode digits; the
		// magic field is returned by getMagicString instead.
		return StringUtil4.fromBytes(this.header, 4, 3);
	}

	public byte[] getHeader() {
		return this.header;
	}

	public byte[] getExtraHeader() {
		return this.extraHeader;
	}

	public String getMagicString() {
		return this.magic;
	}

	public byte[] getData() {
		return this.data;
	}

	public byte[] getDataBlock() {
		return this.dataBlock;
	}

	public void setFileFlag(boolean fileFlag) {
		this.fileFlag = fileFlag;
	}

	public void setPreserved(boolean preserved) {
		this.preserved = preserved;
	}

	public void setDirectory(boolean directory) {
		this.directory = directory;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setModTime(long modTime) {
		this.modTime = modTime;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public void setDevMinor(long devMinor) {
		this.devMinor = devMinor;
	}

	public void setFile(String fileName) {
		this.file = fileName;
	}

	public void setRealSize(long realSize) {
		this.realSize = realSize;
	}

	public void setEntryType(int c) {
		this.entryType = c;
		if (c == 1) this.directory = false;
		if (c == 2) this.directory = true;
		if (c == 3) this.directory = true;
	}

	public void setLinkName(String linkName) {
		this.linkName = linkName;
	}

	public void setInput(InputStream input) {
		this.input = input;
	}

	public void setGroupName(String groupName) {
		// null is stored as "", so getGroupName never returns null.
		this.groupName = (groupName == null) ? "" : groupName;
	}

	public void setExtended(boolean extended) {
		this.extended = extended;
	}

	public void setHeader(byte[] header) {
		this.header = header;
	}

	/**
	 * Each byte must lie between 48 and 55, the ASCII digits '0' to '7'. For example, "648" fails
	 * at '8' and "64" fails the length check. A new header replaces the old one, so anything
	 * stored by setHeader is discarded.
	 */
	public void setMode(String m) {
		byte[] bmode = StringUtil4.toBytes(m);
		if (bmode.length != 3) {
			throw new ServiceException(129, "Invalid tar permissions format. Must be three digits from 0 to 7.");
		}
		for (int i = 0; i < 3; i++) {
			if (bmode[i] < 48 || bmode[i] > 55) {
				throw new ServiceException(129, "Invalid tar permissions format. Must be three digits from 0 to 7.");
			}
		}
		this.header = encodeMode(bmode);
	}

	public void setExtraHeader(byte[] extraHeader) {
		this.extraHeader = extraHeader;
	}

	public void setMagic(String magic) {
		this.magic = magic;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public void setDataRange(byte[] data, int offset, int length) {
		// Copies length bytes starting at offset into a new array; a range outside data throws.
		this.data = new byte[length];
		System.arraycopy(data, offset, this.data, 0, length);
	}

	public void setDataBlock(byte[] dataBlock) {
		// A null argument is ignored and the previous block is kept.
		if (dataBlock != null) {
			this.dataBlock = dataBlock;
		}
	}

	public static String getBaseName(String name) {
		int index = lastSeparatorIndex(name);
		if (index == -1) return name;
		return name.substring(index + 1);
	}

	/**
	 * Returns -1 when the name has neither a slash nor a backslash.
	 */
	protected static int lastSeparatorIndex(String filename) {
		int lastUnixPos = filename.lastIndexOf('/');
		int lastWindowsPos = filename.lastIndexOf('\\');
		return Math.max(lastUnixPos, lastWindowsPos);
	}

	public String getOctalMode() {
		// This reads dataBlock, not the header that setMode fills, so it reflects whatever
		// setDataBlock last stored.
		return StringUtil4.toText(StringUtil4.fromRadix(8, this.dataBlock));
	}

	@Override
	public Object clone()
			throws CloneNotSupportedException {
		TarEntry tarEntry = new TarEntry();
		tarEntry.setUserId(this.userId);
		tarEntry.setUserName(this.userName);
		tarEntry.setModTime(this.modTime);
		tarEntry.setName(this.name);
		tarEntry.setSize(this.size);
		tarEntry.setFile(this.file);
		tarEntry.setRealSize(this.realSize);
		tarEntry.setInput(this.input);
		tarEntry.setHeader(StringUtil4.copy(this.header));
		tarEntry.setMagic(this.magic);
		tarEntry.setEntryType(this.entryType);
		tarEntry.setGroupName(this.groupName);
		tarEntry.setGroupId(this.groupId);
		tarEntry.setLinkName(this.linkName);
		tarEntry.setDevMinor(this.devMinor);
		tarEntry.setExtended(this.extended);
		tarEntry.setExtraHeader(this.extraHeader);
		// setDirectory runs after setEntryType so that the copied flag overrides the value
		// setEntryType derives from the type.
		tarEntry.setDirectory(this.directory);
		tarEntry.setData(this.data);
		tarEntry.setFileFlag(this.fileFlag);
		tarEntry.setPreserved(this.preserved);
		tarEntry.setDataBlock(this.dataBlock);
		return tarEntry;
	}

	/**
	 * The ByteArrayInputStream is created once and then reused, so bytes an earlier reader
	 * consumed are not replayed, and a later setData does not change the stream returned. The
	 * stream is not copied by clone, so a clone starts a new one.
	 */
	InputStream openDataStream()
	{
		if (this.data != null && this.data.length > 0) {
			if (this.dataStream == null) {
				this.dataStream = new ByteArrayInputStream(this.data);
			}
			return this.dataStream;
		}
		return getInput();
	}
}

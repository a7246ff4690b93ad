/*
 * Holds the header fields and data source of one tar entry. Entries to be written come from a file
 * path or an input stream; entries read from an archive also carry header and data offsets.
 * Permissions are kept as an eight-byte field that writeOctalField builds from three octal digits,
 * and every constructor sets them to 644. openContentStream serves the entry's content from the
 * content bytes when there are any, and otherwise from the source stream. clone copies every field
 * except the cached content stream.
 */
package GardeZa;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

public class TarEntry2 extends CertificateBase  
{
	public static final int TYPE_UNKNOWN = 0;
	public static final int TYPE_FILE = 1;
	public static final int TYPE_DIRECTORY = 2;
	public static final int TYPE_LINK = 3;
	private boolean directory = false;
	private boolean extended = false;
	private int userId = 0;
	/**
	 * -1 marks values not yet known. getRealSize treats a dataOffset of -1 as an entry not read
	 * from an archive.
	 */
	private int deviceMajor = -1;
	private int entryType = TYPE_UNKNOWN;
	private String userName = "";
	private String name = "";
	private String file = "";
	private String groupName = "";
	private String linkName = "";
	private String magic = "";
	private long size = 0;
	private long dataOffset = -1;
	private long headerOffset = 0;
	private long realSize = -1;
	private byte[] mode = null;
	private byte[] headerBytes = null;
	private InputStream source = null;
	/**
	 * Starts empty so that openContentStream falls back to source.
	 */
	private byte[] content = EMPTY_BYTES;
	private InputStream contentStream = null;
	private boolean sparse = false;
	private boolean strictMode = true;
	private byte[] checksum = EMPTY_BYTES;
	public static byte[] toOctalField(byte[] digits){
		// For "644" the bytes are '0','1','0','0','6','4','4' and a terminating 0.
		byte[] res = new byte[8];
		writeOctalField(digits, res);
		return res;
	}
	public static void writeOctalField(byte[] digits, byte[] res){
		// res must hold at least 8 bytes and digits at least 3. The first four bytes are fixed,
		// and the digits are copied unchecked.
		res[0] = '0';
		res[1] = '1';
		res[2] = '0';
		res[3] = '0';
		res[4] = digits[0];
		res[5] = digits[1];
		res[6] = digits[2];
		res[7] = 0;
	}
	public TarEntry2(String name, String file){
		this.name = name;
        this.file = file;
		setMode("644");
	}
	public TarEntry2(String name, InputStream stream){
		this.name = name;
        this.source = stream;
		setMode("644");
	}
    public TarEntry2(String file){
		this.file = file;
		// The entry name is the part of the path after the last separator.
		this.name = getBaseName(this.file);
        setMode("644");
	}
	public TarEntry2(){
		setMode("644");
	}
	public boolean isStrictMode()  {
        return this.strictMode;
    }
    public boolean isSparse() {
        return this.sparse;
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
	public long getSize() {
        return this.size;
    }
	public String getName(){
        return this.name;
    }
	public long getDataOffset() {
        return this.dataOffset;
    }
	public int getDeviceMajor() {
        return this.deviceMajor;
    }
	public long getHeaderOffset() {
        return this.headerOffset;
    }
	public String getFile() {
		return this.file;
    }
	public long getRealSize() {
        // An entry with a data offset reports the stored realSize. Otherwise it reports the size
        // of the file on disk, or -1 when that file does not exist, as for a stream-backed entry
        // whose file is still "".
        if ( this.dataOffset != -1) {
			return this.realSize;
        }
        if (new File(this.file).exists()) {
			return new File(this.file).length();
        }
        return -1L;
    }
	public int getEntryType() {
        return this.entryType;
    }
	public String getGroupName() {
        return this.groupName;
    }
	public InputStream getSource(){
		return this.source;
	}
	public String getLinkName() {
        return this.linkName;
    }
	public boolean isExtended() {
        return this.extended;
    }
	public String getModeString(){
		// The 4 and 3 match the position and count of the digits that writeOctalField stores.
		return ByteUtil.bytesToString(this.mode, 4, 3);
	}
	public byte[] getModeBytes() {
        return this.mode;
    }
	public byte[] getHeaderBytes() {
        return this.headerBytes;
    }
    public String getMagic(){
		return this.magic;
	}
	public byte[] getContent() {
        return this.content;
    }
    public byte[] getChecksum() {
        return this.checksum;
    }
	public void setStrictMode(boolean strictMode) {
        this.strictMode = strictMode;
    }
    public void setSparse(boolean sparse) {
        this.sparse = sparse;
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
    public void setSize(long size) {
        this.size = size;
    }
	public void setName(String name){
		this.name = name;
	}
	public void setDataOffset(long dataOffset){
		this.dataOffset = dataOffset;
	}
	public void setDeviceMajor(int deviceMajor){
		this.deviceMajor = deviceMajor;
	}
	public void setHeaderOffset(long headerOffset){
		this.headerOffset = headerOffset;
	}
	public void setFile(String file){
		this.file = file;
	}
	public void setRealSize(long realSize){
		this.realSize = realSize;
	}
	public void setEntryType(int entryType){
		this.entryType = entryType;
		// A file clears the directory flag, while a directory or a link sets it. TYPE_UNKNOWN or
		// any other value leaves the flag unchanged.
		if(entryType == TYPE_FILE){
			this.directory = false;
		}
		if(entryType == TYPE_DIRECTORY){
			this.directory = true;
		}
		if(entryType == TYPE_LINK){
			this.directory = true;
		}
	}
	public void setGroupName(String groupName){
		this.groupName = groupName;
	}
	public void setSource(InputStream source){
		this.source = source;
	}
	public void setLinkName(String linkName){
		// Null becomes "", so getLinkName never returns null.
		this.linkName = linkName == null ? "" : linkName;
	}
	public void setExtended(boolean extended){
		this.extended = extended;
	}
	public void setModeBytes(byte[] mode){
		this.mode = mode;
	}
	public void setHeaderBytes(byte[] headerBytes){
		this.headerBytes = headerBytes;
	}
	public void setMagic(String magic){
		this.magic = magic;
	}
	public void setContent(byte[] content){
		this.content = content;
	}
	public void setContentRange(byte[] bytes, int offset, int count) {
        // Copies the range, so later changes to bytes do not reach this entry.
        this.content = new byte[count];
        System.arraycopy(bytes, offset, this.content, 0, count);
    }
	public void setChecksum(byte[] checksum) {
        // A null checksum is ignored and the previous one is kept.
        if(checksum != null){
			this.checksum = checksum;
        }
    }
	public void setMode(String permission){
		byte[] bytes = ByteUtil.stringToBytes(permission);
		// The converted bytes must be exactly three, each ASCII '0' to '7' (48 to 55). "755"
		// passes, while "648" throws ErrorUtil with code 129.
		if (bytes.length != 3) {
            throw new ErrorUtil(129,"Invalid tar permissions format. Must be three digits from 0 to 7.");
        }
        for (int i = 0; i < 3; ++i) {
            if (bytes[i] < 48 || bytes[i] > 55) {
                throw new ErrorUtil(129,"Invalid tar permissions format. Must be three digits from 0 to 7.");
            }
        }
        this.mode = toOctalField(bytes);
	}
	public static String getBaseName(String filePath){
		int pathChar = indexOfSeparator(filePath);
        // "dir\\sub/a.txt" yields "a.txt"; a path without separators is returned whole.
        return (pathChar == -1) ? filePath : filePath.substring(pathChar + 1);
	}
	protected static int indexOfSeparator(String filePath) {
		int slashIdx = filePath.lastIndexOf('\\');
        int forSlashIdx = filePath.lastIndexOf('/');
        // Either separator counts and whichever comes last wins; the result is -1 when neither is
        // present.
        return Math.max(forSlashIdx, slashIdx);
    }
	public String formatChecksum() {
        return ByteUtil.formatValue(ByteUtil.readNumber(8, this.checksum));
    }
	@Override
	public Object clone() throws CloneNotSupportedException {
		TarEntry2 entry = new TarEntry2();
		entry.setUserId(this.userId);
		entry.setUserName(this.userName);
		entry.setSize(this.size);
		entry.setName(this.name);
		entry.setDataOffset(this.dataOffset);
		entry.setHeaderOffset(this.headerOffset);
		entry.setFile(this.file);
		entry.setRealSize(this.realSize);
		entry.setSource(this.source);
		// Only mode is copied into a new array. Header bytes, content, checksum and source are the
		// same objects as in this entry.
		entry.setModeBytes(ByteUtil.copy(this.mode));
		entry.setHeaderBytes(this.headerBytes);
		entry.setMagic(this.magic);
		entry.setEntryType(this.entryType);
		entry.setLinkName(this.linkName);
		entry.setGroupName(this.groupName);
		entry.setExtended(this.extended);
		entry.setDeviceMajor(this.deviceMajor);
		// Set after setEntryType, so the copied flag wins over the one setEntryType derives.
		entry.setDirectory(this.directory);	
		entry.setContent(this.content);
		entry.setStrictMode(this.strictMode);
        entry.setSparse(this.sparse);
        entry.setChecksum(this.checksum);
		return entry;
	}
    InputStream openContentStream() {
		// The stream is made once and reused, so each call continues reading where the last
		// stopped, and a later setContent does not replace a stream already made. Otherwise source
		// is returned, which may be null.
		if (this.content != null && this.content.length > 0) {
            if (this.contentStream == null) {
                this.contentStream = new ByteArrayInputStream(this.content);
            }
            return this.contentStream;
        }
        return getSource();
	}
}

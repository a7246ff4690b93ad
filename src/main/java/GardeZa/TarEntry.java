/*
 * Holds the metadata and content source for one tar entry: names, ownership, sizes, type and link
 * flags, a mode header field and optional extended or pax bytes. The permissions live in
 * headerBytes, an 8-byte field that setModeString builds from three octal digit characters and
 * getModeString reads back. The int mode field is set separately. openStream serves content from
 * extendedBytes when they are non-empty, otherwise from the assigned stream. clone builds a new
 * entry and copies most fields through the setters.
 */
package GardeZa;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

public class TarEntry extends MimeBodyBase
{

	/**
	 * Shared zero-length default for extendedBytes and paxBytes, so openStream sees an empty array
	 * rather than null unless null is set explicitly.
	 */
	static final byte[] EMPTY_BYTES = new byte[0];

	private boolean linkFlag = false;
	private boolean dirFlag = false;
	private int mode = 0;
	private int uid = -1;
	private int typeFlag = 0;
	private String name = "";
	private String userName = "";
	private String fileName = "";
	private String groupName = "";
	private String linkName = "";
	private String magic = "";
	private long size = 0;
	/**
	 * -1 means no size was declared. getEffectiveSize branches on this value.
	 */
	private long declaredSize = -1;
	private long modTime = 0;
	private long actualSize = -1;
	private byte[] headerBytes = null;
	private byte[] extraBytes = null;
	private InputStream stream = null;
	private byte[] extendedBytes = TarEntry.EMPTY_BYTES;
	/**
	 * Created lazily by openStream and reused, so repeated calls return the same stream with its
	 * current read position.
	 */
	private InputStream cachedStream = null;
	private boolean sparseFlag = false;
	private boolean writeHeader = true;
	private byte[] paxBytes = TarEntry.EMPTY_BYTES;

	/**
	 * Builds the 8-byte mode field from three octal digit characters.
	 */
	public static byte[] encodeMode(byte[] encode)
	{
		byte[] result = new byte[8];

		writeMode(encode, result);

		return result;
	}

	/**
	 * Fills output[0..7]: four fixed ASCII characters, the three digit bytes from data, then a NUL
	 * terminator. For "644" the result is '0','1','0','0','6','4','4',0. output needs at least 8
	 * bytes and data at least 3.
	 */
	public static void writeMode(byte[] data, byte[] output)
	{
		// zero left most and octal pad
		output[0] = (byte) '0';
		output[1] = (byte) '1';
		output[2] = (byte) '0';
		output[3] = (byte) '0';
		output[4] = data[0];
		output[5] = data[1];
		output[6] = data[2];
		output[7] = 0;
	}

	/**
	 * Constructs an entry with the default permissions "644".
	 */
	public TarEntry()
	{
		super();
		// Only headerBytes receives the "644" encoding. The int mode field stays 0.
		this.setModeString("644");
	}

	public int getMode()
	{
		return mode;
	}

	public long getSize()
	{
		return size;
	}

	public String getUserName()
	{
		return userName;
	}

	public long getDeclaredSize()
	{
		return declaredSize;
	}

	public String getFileName()
	{
		return fileName;
	}

	/**
	 * When a declared size is set, this returns actualSize, which may still be -1. Otherwise it
	 * falls back to the length of fileName on disk, or -1 when that file does not exist.
	 */
	public long getEffectiveSize()
	{
		if (declaredSize != -1) return actualSize;

		if (new File(fileName).exists())
		{
			return new File(fileName).length();
		}
		else
		{
			return -1;
		}
	}

	public String getGroupName()
	{
		return groupName;
	}

	public InputStream getStream()
	{
		return stream;
	}

	public String getModeString()
	{
		// Reads back the three digit bytes that writeMode placed at offsets 4 to 6.
		return ByteUtil.decode(this.headerBytes, 4, 3);
	}

	public byte[] getHeaderBytes()
	{
		return this.headerBytes;
	}

	public String getMagic()
	{
		return magic;
	}

	public void setWriteHeader(boolean value)
	{
		this.writeHeader = value;
	}

	public void setSparseFlag(boolean value)
	{
		this.sparseFlag = value;
	}

	/**
	 * Set the link flag for this entry
	 */
	public void setLinkFlag(boolean value)
	{
		linkFlag = value;
	}

	/**
	 * Set the mode for this entry
	 */
	public void setMode(int mode)
	{
		this.mode = mode;
	}

	/**
	 * Set the name for this entry
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Set the size for this entry
	 */
	public void setSize(long size)
	{
		this.size = size;
	}

	/**
	 * Set the user name for this entry
	 */
	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public void setDeclaredSize(long value)
	{
		this.declaredSize = value;
	}

	public void setFileName(String value)
	{
		this.fileName = value;
	}

	public void setActualSize(long value)
	{
		this.actualSize = value;
	}

	/**
	 * Type 1 clears linkFlag and types 2 and 3 set it. Any other value leaves linkFlag as it was.
	 */
	public void setTypeFlag(int type)
	{
		typeFlag = type;
		if (type == 1) linkFlag = false;
		if (type == 2) linkFlag = true;
		if (type == 3) linkFlag = true;
	}

	/**
	 * Set the group name for this entry
	 */
	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}

	public void setStream(InputStream value)
	{
		this.stream = value;
	}

	/**
	 * Sets the link name of this entry; null is stored as an empty string.
	 */
	public void setLinkName(String link)
	{
		this.linkName = ((link == null) ? "" : link);
	}

	public void setHeaderBytes(byte[] value)
	{
		this.headerBytes = value;
	}

	/**
	 * The encoded value must be exactly three bytes, each from '0' to '7'. Otherwise
	 * CodedException2 with code 129 is thrown and headerBytes is left unchanged.
	 */
	public void setModeString(String modeValue)
	{
		byte[] mode = ByteUtil.encode(modeValue);

		if (mode.length != 3)
		{
			throw new CodedException2(
					129,
					"Invalid tar permissions format. Must be three digits from 0 to 7.");
		}

		for (int i = 0; i < 3; i++)
		{
			if (((mode[i] < '0') || (mode[i] > '7')))
			{
				throw new CodedException2(129,
						"Invalid tar permissions format. Must be three digits from 0 to 7.");
			}
		}
		this.headerBytes = encodeMode(mode);
	}

	public void setMagic(String value)
	{
		magic = value;
	}
	
	public void setExtendedBytes(byte[] value)
	{
		extendedBytes = value;
	}
	
	public void setPaxBytes(byte[] value)
	{
		// Null is ignored, so paxBytes keeps its previous array, unlike setExtendedBytes, which
		// stores null as given.
		if (value != null) paxBytes = value;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// The constructor sets the default "644" header, which setHeaderBytes below then replaces.
		TarEntry result = new TarEntry();
		result.setMode(this.mode);
		result.setName(this.name);
		result.setSize(this.size);
		result.setUserName(this.userName);
		result.setGroupName(this.groupName);
		result.setDeclaredSize(this.declaredSize);
		result.setFileName(this.fileName);
		result.setActualSize(this.actualSize);
		// The stream, extendedBytes and paxBytes references are shared with this entry. dirFlag,
		// uid and modTime keep their defaults, and cachedStream starts as null, so the clone
		// builds its own stream on first openStream.
		result.setStream(this.stream);
		result.setHeaderBytes(ByteUtil.copy(this.headerBytes));
		result.setMagic(this.magic);
		result.setTypeFlag(this.typeFlag);
		result.setLinkName(this.linkName);
		// This runs after setTypeFlag, so the copied linkFlag overrides whatever the type flag
		// implied.
		result.setLinkFlag(this.linkFlag);
		result.setExtendedBytes(this.extendedBytes);
		result.setWriteHeader(this.writeHeader);
		result.setSparseFlag(this.sparseFlag);
		result.setPaxBytes(this.paxBytes);
		
		return result;
    }

	/**
	 * Returns the assigned stream, which may be null, when extendedBytes is null or empty.
	 * Otherwise it returns a byte stream over extendedBytes, created once and cached.
	 */
	InputStream openStream()
	{
		InputStream result;

		if (extendedBytes == null || extendedBytes.length <= 0)
		{
			result = getStream();
		}
		else
		{
			if (cachedStream == null)
			{
				cachedStream = new ByteArrayInputStream(extendedBytes);
			}
			
			result = cachedStream;
		}
		
		return result;
	}
}

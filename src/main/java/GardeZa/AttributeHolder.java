/*
 * Holds ZIP archive layout constants: record signatures, fixed header sizes, byte offsets of
 * fields inside those headers, one flag bit, and size and entry-count limits. It has no methods,
 * so other code reads these values by name.
 */
package GardeZa;

public class AttributeHolder {

	public static final int LOCAL_HEADER_SIZE = 30;
	public static final int LOCAL_SIGNATURE = 0x04034B50;
	public static final int LOCAL_VERSION_OFFSET = 4;
	public static final int LOCAL_FLAGS_OFFSET = 6;
	public static final int LOCAL_CRC_OFFSET = 14;
	/**
	 * Offset of the two-byte file name length inside the fixed 30-byte local header.
	 */
	public static final int LOCAL_NAME_LENGTH_OFFSET = 26;
	public static final int EXTRA_HEADER_SIZE = 30;
	/**
	 * Bit 0 of the general-purpose flag field, set on encrypted entries.
	 */
	public static final int ENCRYPTED_FLAG = 1;
	public static final int AES_EXTRA_ID = 0x9901;
	public static final int LOCAL_EXTRA_OFFSET = 23;
	public static final int CENTRAL_SIGNATURE = 0x08074B50;
	public static final int CENTRAL_VERSION_OFFSET = 16;
	public static final int DIRECTORY_SIGNATURE = 0x06064B50;
	public static final int ARCHIVE_SIGNATURE = 0x07064b50;
	public static final int END_HEADER_SIZE = 20;
	public static final int CENTRAL_HEADER_SIGNATURE = 0x02014B50;
	public static final int CENTRAL_HEADER_SIZE = 46;
	public static final int CENTRAL_FLAGS_OFFSET = 6;
	public static final int CENTRAL_METHOD_OFFSET = 8;
	public static final int CENTRAL_TIME_OFFSET = 10;
	public static final int CENTRAL_CRC_OFFSET = 28;
	public static final int CENTRAL_SIZE_OFFSET = 30;
	public static final int CENTRAL_NAME_OFFSET = 32;
	public static final int CENTRAL_EXTRA_OFFSET = 42;
	public static final int END_SIGNATURE = 0x6054B50;
	public static final int END_HEADER_OFFSET = 22;
	public static final int END_DISK_OFFSET = 10;
	public static final int END_COMMENT_OFFSET = 16;
	public static final int END_ENTRIES_OFFSET = 20;
	public static final int ZIP64_MAX_ENTRIES = 65557;
	public static final long ZIP64_MAX_SIZE = 4200000000L;
	/**
	 * Two below 2^32, that is 4294967296 minus 2.
	 */
	public static final long ZIP32_MAX_SIZE = 4294967294L;
	/**
	 * Two below 2^16, that is 65536 minus 2.
	 */
	public static final int ZIP_MAX_ENTRIES = 65534;
}

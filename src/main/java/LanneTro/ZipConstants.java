/*
 * Sizes, signatures and field offsets of ZIP records for code that reads or writes archives: local
 * file headers, data descriptors, ZIP64 records, central directory headers and the
 * end-of-central-directory record. Size and count limits are included too.
 */
package LanneTro;

public class ZipConstants {


    public static final int LOCAL_HEADER_SIZE     = 30;
    public static final int LOCAL_SIGNATURE       = 0x04034b50;
    public static final int VERSION_LENGTH        = 4;
    public static final int FLAGS_OFFSET          = 6;
    public static final int CRC_OFFSET            = 14;
    public static final int NAME_LENGTH_OFFSET    = 26;
    public static final int DATA_OFFSET           = 30;
    public static final int VERSION_MADE          = 1;
    public static final int AES_EXTRA_ID          = 0x9901;
    public static final int EXTRA_RECORD_SIZE     = 23;

    public static final int DATA_DESCRIPTOR_SIGNATURE     = 0x08074b50;
    public static final int DATA_DESCRIPTOR_LENGTH        = 16;
    public static final int ZIP64_SIGNATURE               = 0x06064b50;
    public static final int ZIP64_EOCD_SIGNATURE          = 0x07064b50;
    public static final int ZIP64_LOCATOR_SIZE            = 20;

    public static final int CENTRAL_SIGNATURE                  = 0x02014b50;
    public static final int CENTRAL_HEADER_SIZE                = 46;
    public static final int CENTRAL_VERSION_OFFSET             = 6;
    public static final int CENTRAL_FLAGS_OFFSET               = 8;
    public static final int CENTRAL_METHOD_OFFSET              = 10;
    public static final int CENTRAL_NAME_LENGTH_OFFSET         = 28;
    public static final int CENTRAL_EXTRA_LENGTH_OFFSET        = 30;
    public static final int CENTRAL_COMMENT_LENGTH_OFFSET      = 32;
    public static final int CENTRAL_LOCAL_OFFSET_OFFSET        = 42;

    public static final int EOCD_SIGNATURE        = 0x06054b50;
    public static final int EOCD_SIZE             = 22;
    /**
     * Offsets within the end record; the comment length at 20 takes its last two bytes.
     */
    public static final int EOCD_TOTAL_OFFSET         = 10;
    public static final int EOCD_CENTRAL_OFFSET_OFFSET = 16;
    public static final int EOCD_COMMENT_OFFSET       = 20;

    /**
     * The end record is 22 bytes plus a comment of up to 0xffff bytes, so a search back from the
     * end of the file needs to cover at most 65557 bytes.
     */
    public static final int MAX_EOCD_SEARCH       = 0xffff + 22;
    public static final long MAX_SIZE_ZIP64       = 4200000000L;
    /**
     * One below 0xffffffff, the value ZIP uses in 32-bit fields to mark a ZIP64 value, so
     * 4294967294. MAX_ENTRIES is likewise 65534.
     */
    public static final long MAX_OFFSET_ZIP64     = 0xffffffffL - 1;
    public static final int MAX_ENTRIES           = 0xffff - 1;

}

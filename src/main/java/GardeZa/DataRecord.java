package GardeZa;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Header fields for one zip entry, as RecordWriter writes them: name, method and time come from
 * the caller; the writer fills in the flags, CRC, sizes and local header offset. Fields left at
 * -1 have not been set yet.
 */
public class DataRecord
{
    public static final int METHOD_STORED = 0x00;
    public static final int METHOD_DEFLATED = 0x08;

    public static final int FLAG_DATA_DESCRIPTOR = 0x08;
    public static final int FLAG_UTF8 = 0x800;

    private String name;
    private int compressionMethod = METHOD_DEFLATED;
    private int generalFlags = 0;
    private long crc = -1;
    private long compressedSize = -1;
    private long uncompressedSize = -1;
    private long lastModifiedMillis = new Date().getTime();
    private long localHeaderOffset = -1;

    public DataRecord(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public int getCompressionMethod() {
        return this.compressionMethod;
    }

    public void setCompressionMethod(int method) {
        this.compressionMethod = method;
    }

    public int getGeneralFlags() {
        return generalFlags;
    }

    public void addGeneralFlags(int flags) {
        this.generalFlags |= flags;
    }

    public long getCrc() {
        return this.crc;
    }

    public void setCrc(long crc) {
        this.crc = crc;
    }

    public long getCompressedSize() {
        return this.compressedSize;
    }

    public void setCompressedSize(long size) {
        this.compressedSize = size;
    }

    public long getUncompressedSize() {
        return this.uncompressedSize;
    }

    public void setUncompressedSize(long size) {
        this.uncompressedSize = size;
    }

    public long getLocalHeaderOffset() {
        return localHeaderOffset;
    }

    public void setLocalHeaderOffset(long localHeaderOffset) {
        this.localHeaderOffset = localHeaderOffset;
    }

    public void setLastModifiedMillis(long millis) {
        lastModifiedMillis = millis;
    }

    /**
     * The modification time in local time, packed as DOS date (high 16 bits) and time (low 16
     * bits); years before 1980 give 0.
     */
    public int getDosTime() {
        Calendar cal = new GregorianCalendar();
        cal.setTime(new Date(lastModifiedMillis));
        if (cal.get(Calendar.YEAR) < 1980) {
            return 0;
        }
        return ((cal.get(Calendar.YEAR) - 1980 & 0x7F) << 25) | ((cal.get(Calendar.MONTH) + 1) << 21) |
                (cal.get(Calendar.DAY_OF_MONTH) << 16) | (cal.get(Calendar.HOUR_OF_DAY) << 11) | (cal.get(Calendar.MINUTE) << 5) |
                (cal.get(Calendar.SECOND) >> 1);
    }
}

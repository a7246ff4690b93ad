/*
 * Holds the metadata of one ZIP archive entry: name, compression and encryption settings, CRC and
 * sizes, flags, extra field bytes, timestamps and offsets. Encryption is kept as a single method
 * code set by setEncrypted, setAesEncryption or the two parse methods, and queries such as
 * isAesEncrypted and getEffectiveMethod derive their answers from it. Time lives in two fields, a
 * packed DOS value and milliseconds, and a nonzero DOS value wins on every read. The offset setter
 * and the zip64 flag are linked: large offsets switch zip64 on, and zip64 in turn raises the
 * version needed to extract.
 */
package LanneTro;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ZipEntryHeader2 
{
    /**
     * Compression method codes of an entry header. getEffectiveMethod reports METHOD_AES in place
     * of the real method for AES entries.
     */
    public static final int METHOD_STORED = 0x00;
    public static final int METHOD_DEFLATED = 0x08;
    public static final int METHOD_DEFLATED64 = 0x09;
    public static final int METHOD_PPMD = 0x62;
    public static final int METHOD_BZIP2 = 0x0c;
    public static final int METHOD_AES = 0x63;

    /**
     * Bit masks for the general purpose flag word, merged into generalFlags by addGeneralFlags.
     */
    public static final int FLAG_ENCRYPTED = 0x01;
    public static final int FLAG_DATA_DESCRIPTOR = 0x02;
    public static final int FLAG_STRONG_ENCRYPTION = 0x04;
    public static final int FLAG_RESERVED_16 = 0x10;
    public static final int FLAG_PATCHED = 0x20;
    /**
     * FLAG_UTF8 is bit 11 (0x800), distinct from FLAG_PATCHED (0x20).
     */
    public static final int FLAG_UTF8 = 0x800;

    /**
     * Equals the -1 that a new entry starts with for CRC, sizes, disk number, offset and external
     * attributes.
     */
    public static final int NO_VALUE = -1;
    public static final int VERSION_DEFAULT = 0x0A;
    public static final int VERSION_20 = 0x14;
    /**
     * getVersionNeededToExtract returns VERSION_ZIP64 whenever zip64 is set, ignoring the stored
     * raw value.
     */
    public static final int VERSION_ZIP64 = 0x2D;

    /**
     * Strength codes kept in aesStrength and written as one byte by appendAesExtra.
     * parseCentralExtra maps algorithm codes onto them.
     */
    public static final int AES_STRENGTH_128 = 0x01;
    public static final int AES_STRENGTH_192 = 0x02;
    public static final int AES_STRENGTH_256 = 0x03;

    /**
     * Values of encryptionMethod. setEncrypted can set only AES or NONE; TRADITIONAL comes only
     * from parseCentralExtra.
     */
    public static final int ENCRYPTION_NONE = 0x00;
    public static final int ENCRYPTION_TRADITIONAL = 0x01;
    public static final int ENCRYPTION_AES = 0x2;

    /**
     * The only aesVersion values parseAesExtra accepts; any other throws an IOException.
     */
    public static final int AES_VERSION_1 = 0x01;
    public static final int AES_VERSION_2 = 0x02;

    /**
     * While empty, getPlainData decodes rather than decrypts.
     */
    private String password = "";

    private String name;
    /**
     * While empty, getPlainData returns an empty array without looking at the password.
     */
    private String encodedData = "";
    private int aesStrength = 0;
    private int generalFlags = 0;

    /**
     * One of the ENCRYPTION_ codes; every encryption query is derived from it.
     */
    private int encryptionMethod = 0x00;
    /**
     * For AES entries this keeps the inner compression method, which parseAesExtra reads and
     * appendAesExtra writes.
     */
    private int compressionMethod = METHOD_DEFLATED;

    private int versionNeeded = 0x04;
    private int internalAttributes = 0x00;
    private long crc = -1;
    private long compressedSize = -1;
    private long uncompressedSize = -1;
    private boolean hasDataDescriptor = false;
    private boolean hasUtf8Flag = false;

    private boolean isSplit = false;
    private boolean stored = false;
    /**
     * Used only while dosTime is 0. The default 0 lies before 1980 in any time zone, so getDosTime
     * returns 0 for a fresh entry.
     */
    private long lastModifiedMillis = 0;

    /**
     * Packed DOS date and time. 0 means unset, so getDosTime and getLastModifiedMillis fall back
     * to lastModifiedMillis.
     */
    private int dosTime = 0;
    private int diskNumber = -1;
    /**
     * Returned by getVersionNeededToExtract only while zip64 is false.
     */
    private int versionNeededToExtractRaw = VERSION_20;
    private boolean zip64 = false;
    /**
     * Starts as an empty array so appendAesExtra can always copy from it.
     */
    private byte[] extraData = new byte[0];
    private byte[] rawData = null;
    private String comment = "";

    public long getLocalHeaderOffset() {
        return localHeaderOffset;
    }

    /**
     * Writing this field directly skips the zip64 switch done by setLocalHeaderOffset.
     */
    public long localHeaderOffset = -1;
    private int externalAttributes = -1;
    /**
     * Set only by parseAesExtra and read by isAesVersion2.
     */
    private int aesVersion = 0;

    private byte[] encryptionKey = PlatformConstants.EMPTY_BYTES;

    public ZipEntryHeader2() {
    }

    public ZipEntryHeader2(String name) {
        this.name = name;
    }

    public boolean isZip64() {
        return zip64;
    }

    public void setZip64(boolean zip64) {
        this.zip64 = zip64;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCompressionMethod() {
        return this.compressionMethod;
    }

    public void setCompressionMethod(int method) {
        this.compressionMethod = method;
    }

    public int getVersionNeeded() {
        return this.versionNeeded;
    }

    public void setVersionNeeded(int version) {
        this.versionNeeded = version;
    }

    /**
     * AES entries report METHOD_AES here, while getCompressionMethod still returns the method
     * stored for the data.
     */
    public int getEffectiveMethod() {
        if (!isAesEncrypted()) {
            return this.compressionMethod;
        } else {
            return METHOD_AES;
        }

    }

    public byte[] getEncryptionKey() {
        return encryptionKey;
    }

    public void setEncryptionKey(byte[] encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    public long getCrc() {
        return this.crc;
    }

    public void setCrc(long crc) {
        this.crc = crc;
    }

    public boolean isStored() {
        return stored;
    }

    public void setStored(boolean stored) {
        this.stored = stored;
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

    public boolean hasUtf8() {
        return hasUtf8Flag;
    }

    public void setUtf8(boolean hasUtf8Flag) {
        this.hasUtf8Flag = hasUtf8Flag;
    }

    public boolean isAesEncrypted() {
        return encryptionMethod == ENCRYPTION_AES;
    }

    /**
     * Needs the AES method and aesVersion 2 from parseAesExtra. An entry made AES through
     * setEncrypted keeps aesVersion 0 and gives false.
     */
    public boolean isAesVersion2() {
        return (encryptionMethod == ENCRYPTION_AES) && (aesVersion == AES_VERSION_2);
    }

    /**
     * True only when the UTF-8 flag is set and the entry has no encryption. Traditional or AES
     * entries give false.
     */
    public boolean isUnencryptedFlagged() {
        return hasUtf8Flag && (encryptionMethod == ENCRYPTION_NONE);
    }

    /**
     * false clears any encryption, including TRADITIONAL. true always selects AES and leaves
     * aesStrength as it was.
     */
    public void setEncrypted(boolean encrypted) {
        encryptionMethod = encrypted ? ENCRYPTION_AES : ENCRYPTION_NONE;
    }

    public boolean isAnyEncrypted() {
        return isAesEncrypted() || isTraditionalEncrypted();
    }

    /**
     * Needs both the TRADITIONAL method and an aesStrength of 1, 2 or 3, as parseCentralExtra sets
     * them together. TRADITIONAL with strength 0 gives false.
     */
    public boolean isTraditionalEncrypted() {
        return (encryptionMethod == ENCRYPTION_TRADITIONAL) &&
                ((aesStrength == AES_STRENGTH_128) || (aesStrength == AES_STRENGTH_192) || (aesStrength == AES_STRENGTH_256));
    }

    /**
     * Switches to AES even when the argument is none of the three codes. In that case aesStrength
     * keeps its old value.
     */
    public void setAesEncryption(int aesStrength) {
        encryptionMethod = ENCRYPTION_AES;
        if (aesStrength == AES_STRENGTH_128) {
            this.aesStrength = AES_STRENGTH_128;
        } else if (aesStrength == AES_STRENGTH_192) {
            this.aesStrength = AES_STRENGTH_192;
        } else if (aesStrength == AES_STRENGTH_256) {
            this.aesStrength = AES_STRENGTH_256;
        }
    }

    public int getAesStrength() {
        return this.aesStrength;
    }

    public void setAesStrength(int aesStrength) {
        this.aesStrength = aesStrength;
    }

    public boolean hasDataDescriptorFlag() {
        return hasDataDescriptor;
    }

    public void setDataDescriptorFlag(boolean hasDataDescriptor) {
        this.hasDataDescriptor = hasDataDescriptor;
    }

    public byte[] getRawData() {
        return this.rawData;
    }

    public void setRawData(byte[] rawData) {
        this.rawData = rawData;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setEncodedData(String encodedData) {
        this.encodedData = encodedData;
    }

    /**
     * An empty encodedData yields a new empty array. Otherwise an empty password selects
     * StringUtil4.decode, and any other password is passed to StringUtil4.decrypt.
     */
    public byte[] getPlainData() throws ServiceException {
        if (encodedData.equals("")) {
            return new byte[0];
        }
        if (password.equals("")) {
            return StringUtil4.decode(encodedData);
        } else {
            return StringUtil4.decrypt(encodedData, password);
        }

    }

    public void setDiskNumber(int diskNumber) {
        this.diskNumber = diskNumber;
    }

    public int getDiskNumber() {
        return diskNumber;
    }

    public byte[] getExtraData() {
        return extraData;
    }

    public void setExtraData(byte[] extraData) {
        this.extraData = extraData;
    }

    public int getExternalAttributes() {
        return externalAttributes;
    }

    public void setExternalAttributes(int externalAttributes) {
        this.externalAttributes = externalAttributes;
    }

    /**
     * An offset of 0xffffffff or more switches zip64 on. Smaller offsets never switch it back off.
     */
    public void setLocalHeaderOffset(long localHeaderOffset) {
        this.localHeaderOffset = localHeaderOffset;
        if (this.localHeaderOffset > 0xfffffffeL) {
            setZip64(true);
        }
    }

    public int getGeneralFlags() {
        return generalFlags;
    }

    public void setGeneralFlags(int generalFlags) {
        this.generalFlags = generalFlags;
    }

    /**
     * ORs the bits in, so flags accumulate and none are cleared; setGeneralFlags replaces the
     * whole word.
     */
    public void addGeneralFlags(int flags) {
        this.generalFlags |= flags;
    }

    public boolean isSplitEntry() {
        return isSplit;
    }

    public void setSplitEntry(boolean split) {
        this.isSplit = split;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Once zip64 is on, 0x2D is returned even if the raw value is VERSION_20.
     */
    public int getVersionNeededToExtract() {
        if (zip64) {
            return VERSION_ZIP64;
        }
        return versionNeededToExtractRaw;
    }

    public void setVersionNeededToExtract(int version) {
        this.versionNeededToExtractRaw = version;
    }

    public int getInternalAttributes() {
        return internalAttributes;
    }

    public void setInternalAttributes(int internalAttributes) {
        this.internalAttributes = internalAttributes;
    }

    /**
     * Expects exactly the 7 data bytes of an AES extra field, without its id and length. It throws
     * when the size differs or the version is neither 1 nor 2.
     */
    public void parseAesExtra(byte[] extra) throws IOException {
        if (extra.length != 7) {
            throw new IOException("AES: Unrecognized format for extra data.");
        }

        aesVersion = BinaryUtil.readShort(extra, 0);
        if ((aesVersion != AES_VERSION_1) && (aesVersion != AES_VERSION_2)) {
            throw new IOException("AES: Unknown specification. [" + aesVersion + "]");
        }

        // Bytes 2 and 3 are read but their value is not kept.
        BinaryUtil.readShort(extra, 2);
        // Byte 4 is the strength code. Bytes 5 and 6 carry the real compression method, which
        // replaces the stored one.
        aesStrength = extra[4];
        int method = BinaryUtil.readShort(extra, 5);
        this.setCompressionMethod(method);
    }

    /**
     * Reads 16-bit values at offsets 0, 2, 4 and 6, so the array needs at least 8 bytes; only the
     * first two values are used.
     */
    public void parseCentralExtra(byte[] extra) throws IOException {
        int aesVersion = BinaryUtil.readShort(extra, 0);
        int algorithm = BinaryUtil.readShort(extra, 2);
        BinaryUtil.readShort(extra, 4);
        BinaryUtil.readShort(extra, 6);
        // Only version 2 changes state. The method becomes TRADITIONAL, and algorithm codes
        // 0x660e, 0x660f and 0x6610 set strengths 128, 192 and 256. Other codes leave the strength
        // as it was.
        if (aesVersion == AES_VERSION_2) {
            encryptionMethod = ENCRYPTION_TRADITIONAL;
            if (algorithm == 0x660e) {
                aesStrength = AES_STRENGTH_128;
            } else if (algorithm == 0x660f) {
                aesStrength = AES_STRENGTH_192;
            } else if (algorithm == 0x6610) {
                aesStrength = AES_STRENGTH_256;
            }
        }
    }

    /**
     * Each call appends another 11-byte record after the existing extra bytes, so two calls leave
     * two records.
     */
    public void appendAesExtra() throws IOException {
        // AES extra field: id 0x9901, 7 data bytes, version 2, vendor "AE", strength, method
        byte[] newextra = new byte[11];
        newextra[0] = 0x01;
        newextra[1] = (byte) 0x99;
        newextra[2] = 0x07;
        newextra[3] = 0x00;
        newextra[4] = 0x02;
        newextra[5] = 0x00;
        newextra[6] = 'A';
        newextra[7] = 'E';
        newextra[8] = (byte) aesStrength;
        // The method is written low byte first; METHOD_DEFLATED, 8, gives 0x08 then 0x00.
        newextra[9] = (byte) (compressionMethod & 0xFF);
        newextra[10] = (byte) ((compressionMethod >> 8) & 0xFF);
        byte[] combined = new byte[extraData.length + newextra.length];
        System.arraycopy(extraData, 0, combined, 0, extraData.length);
        System.arraycopy(newextra, 0, combined, extraData.length, newextra.length);
        extraData = combined;
    }

    /**
     * A nonzero dosTime is returned as set. Otherwise the value is packed from lastModifiedMillis
     * in the default time zone, and any year before 1980 yields 0.
     */
    public int getDosTime() {
        if (dosTime != 0) {
            return dosTime;
        }
        Date date = new Date(lastModifiedMillis);
        Calendar cal = new GregorianCalendar();
        cal.setTime(date);
        if (cal.get(Calendar.YEAR) < 1980) {
            return 0;
        }
        // Year minus 1980 goes in bits 25-31, month 1-12 at bit 21, day at 16, hour at 11, minute
        // at 5 and halved seconds in bits 0-4. For example, 43 seconds packs as 21 and reads back
        // as 42.
        return ((cal.get(Calendar.YEAR) - 1980 & 0x7F) << 25) | ((cal.get(Calendar.MONTH) + 1) << 21) |
                (cal.get(Calendar.DAY_OF_MONTH) << 16) | (cal.get(Calendar.HOUR_OF_DAY) << 11) | (cal.get(Calendar.MINUTE) << 5) |
                (cal.get(Calendar.SECOND) >> 1);
    }

    /**
     * Clears dosTime so the new millisecond value wins on later reads.
     */
    public void updateModifiedTimeToNow() {
        dosTime = 0;
        lastModifiedMillis = new Date().getTime();
    }

    public void setLastModifiedMillis(long millis) {
        dosTime = 0;
        lastModifiedMillis = millis;
    }

    /**
     * Setting 0 marks it unset and sends reads back to lastModifiedMillis.
     */
    public void setDosTime(int dosTime) {
        this.dosTime = dosTime;
    }

    /**
     * A nonzero dosTime is converted, so precision drops to two seconds; otherwise the raw
     * milliseconds are returned.
     */
    public long getLastModifiedMillis() {
        if (dosTime != 0) {
            return dosTimeToMillis(dosTime);
        }
        return lastModifiedMillis;
    }

    /**
     * Reverses the packing of getDosTime. The month is reduced by 1 because GregorianCalendar
     * months start at 0, and the fields are read in the default time zone.
     */
    public long dosTimeToMillis(int dostime) {
        int mSeconds = (dostime & 0x1f) * 2;
        int mMinutes = (dostime >>> 5) & 0x3f;
        int mHours = (dostime >>> 11) & 0x1f;
        int mDay = (dostime >>> 16) & 0x1f;
        int mMonth = ((dostime >>> 21) & 0xf) - 1;
        int mYear = ((dostime >>> 25) & 0x7f) + 1980;
        return new GregorianCalendar(mYear, mMonth, mDay, mHours, mMinutes, mSeconds).getTime().getTime();
    }

    /**
     * Builds the copy through the runtime class's no-argument constructor, so a subclass needs
     * one. The three byte arrays are shared with this entry rather than duplicated. Any failure
     * becomes a ServiceException.
     */
    @Override
    public Object clone() {
        try {
            ZipEntryHeader2 newEntry = (ZipEntryHeader2) this.getClass().newInstance();
            newEntry.password = password;
            newEntry.name = name;
            newEntry.encodedData = encodedData;
            newEntry.aesStrength = aesStrength;
            newEntry.generalFlags = generalFlags;
            newEntry.encryptionMethod = encryptionMethod;
            newEntry.compressionMethod = compressionMethod;
            newEntry.versionNeeded = versionNeeded;
            newEntry.internalAttributes = internalAttributes;
            newEntry.crc = crc;
            newEntry.compressedSize = compressedSize;
            newEntry.uncompressedSize = uncompressedSize;
            newEntry.hasDataDescriptor = hasDataDescriptor;
            newEntry.hasUtf8Flag = hasUtf8Flag;
            newEntry.isSplit = isSplit;
            newEntry.stored = stored;
            newEntry.lastModifiedMillis = lastModifiedMillis;
            newEntry.dosTime = dosTime;
            newEntry.diskNumber = diskNumber;
            newEntry.versionNeededToExtractRaw = versionNeededToExtractRaw;
            newEntry.zip64 = zip64;
            newEntry.extraData = extraData;
            newEntry.rawData = rawData;
            newEntry.comment = comment;
            newEntry.localHeaderOffset = localHeaderOffset;
            newEntry.externalAttributes = externalAttributes;
            newEntry.aesVersion = aesVersion;
            newEntry.encryptionKey = encryptionKey;

            return newEntry;
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }
}

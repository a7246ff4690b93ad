package LanneTro;

import java.io.File;
import java.io.InputStream;

/**
 * One entry of an archive task: the name it has in the archive, the file it is read from (or a
 * stream in its place), its file attribute flags, and where its header and data stand in the
 * archive (-1 when not yet written).
 */
class ArchiveEntry {
    private String name = "";
    private String filePath = "";
    private InputStream inputStream = null;
    private int flags = 0;
    private long headerOffset = -1L;
    private long dataOffset = -1L;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = (name == null) ? "" : name;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = (filePath == null) ? "" : filePath;
    }

    /**
     * The stream the entry is read from instead of its file, or null for a file entry.
     */
    public InputStream getInputStream() {
        return inputStream;
    }

    /**
     * The length of the entry's file; 0 for a directory or an entry without a file.
     */
    public long getSize() {
        File file = new File(filePath);
        return (filePath.length() == 0 || file.isDirectory()) ? 0L : file.length();
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setHeaderOffset(long headerOffset) {
        this.headerOffset = headerOffset;
    }

    public void setDataOffset(long dataOffset) {
        this.dataOffset = dataOffset;
    }
}

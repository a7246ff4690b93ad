/*
 * Holds the descriptive fields and content bytes of one item behind plain getters and setters.
 * getData is the only method with logic: when no bytes have been set, it loads them from filePath
 * the first time they are asked for.
 */
package LanneTro;

import java.io.FileInputStream;

public class EcKeyData {
    public final static int KIND_ZERO = 0;
    public final static int KIND_ONE = 1;
    public final static int KIND_TWO = 2;
    public final static int KIND_THREE = 3;
    public final static int KIND_FOUR = 4;

    private String name;
    private String mimeType;
    private String description;
    private String encoding;
    private String disposition;
    private int size;
    private String filePath;
    private byte[] data;
    private int dataType;
    private String url;
    private String label;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDisposition() {
        return disposition;
    }

    public void setDisposition(String disposition) {
        this.disposition = disposition;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getFilePath()
    {
        return filePath;
    }

    /**
     * Changing the path after the bytes were loaded does not reload them, because getData returns
     * the cached bytes whenever data is not null.
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public byte[] getData() {

       // The file is read only when no bytes are held, the path is non-empty and the file exists.
       // The loaded bytes stay in data, so later calls do not touch the file.
       if (data == null && !StringUtil.isEmpty(filePath) && StringUtil.fileExists(filePath))
       {
          try
          {
             // Any failure while reading is swallowed and data stays null. The caller then gets
             // null, and the next call tries the file again.
             data = StringUtil.readAll(new FileInputStream(filePath));
          }
          catch (Throwable ex) { }
       }

        return data;
    }

    /**
     * Setting null here makes the next getData fall back to loading from filePath.
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}

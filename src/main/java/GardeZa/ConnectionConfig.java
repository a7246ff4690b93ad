package GardeZa;

import java.io.FileInputStream;

public class ConnectionConfig {

    public static final int MODE_ZERO = 0;
    public static final int MODE_ONE = 1;
    public static final int MODE_TWO = 2;
    public static final int MODE_THREE = 3;
    public static final int MODE_FOUR = 4;


    private String name;
    private String mimeType;
    private String description;
    private String url;
    private String sharedKey;
    private int port;
    private String filePath;
    private byte[] content;
    private int length;
    private String fileName;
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


    public String getUrl() {
        return url;
    }


    public void setUrl(String url) {
        this.url = url;
    }


    public String getDescription() {
        return description;
    }


    public void setDescription(String description) {
        this.description = description;
    }


    public String getSharedKey() {
        return sharedKey;
    }


    public void setSharedKey(String sharedKey) {
        this.sharedKey = sharedKey;
    }


    public int getPort() {
        return port;
    }


    public void setPort(int port) {
        this.port = port;
    }


    /**
     * Gets the value of the filePath property.
     *
     * @return possible object is
     *         {@link String }
     *
     */
    public String getFilePath() {
        return filePath;
    }

    /**
     * Sets the value of the filePath property.
     *
     * @param value allowed object is
     *              {@link String }
     *
     */
    public void setFilePath(String value) {
        this.filePath = value;
    }

    /**
     * Gets the value of the content property, reading it from filePath
     * when it has not been set.
     *
     * @return possible object is
     *         byte[]
     */
    public byte[] getContent() {
        // Content loads from filePath once, on the first read; a read failure is ignored and null
        // is returned, so the next call tries again.
        if ((content == null) && (!StringUtil.isEmpty(filePath)) && StringUtil.fileExists(filePath)) {
            try {
                // The input stream is not closed here.
                content = StringUtil.readFully(new FileInputStream(filePath));
            }
            catch (Throwable t) {
                ;
            }
        }
        return content;
    }

    /**
     * Sets the value of the content property.
     *
     * @param value allowed object is
     *              byte[]
     */
    public void setContent(byte[] value) {
        this.content = value;
    }

    /**
     * Gets the value of the length property.
     *
     * @return possible object is
     *         int
     */
    public int getLength() {
        return length;
    }

    /**
     * Sets the value of the length property.
     *
     * @param value allowed object is
     *              int
     */
    public void setLength(int value) {
        this.length = value;
    }

    /**
     * Gets the value of the fileName property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Sets the value of the fileName property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setFileName(String value) {
        this.fileName = value;
    }

    /**
     * Gets the value of the label property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getLabel() {
        return label;
    }

    /**
     * Sets the value of the label property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setLabel(String value) {
        this.label = value;
    }
}

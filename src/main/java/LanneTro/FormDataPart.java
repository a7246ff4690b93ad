/*
 * Describes one form-data part of a multipart body, whose content comes from a file path, a stream
 * or a byte array. Every constructor funnels into the four-argument one, which applies whichever
 * sources are given and sets the disposition to form-data. A byte array is wrapped in an internal
 * stream that is closed whenever it is replaced.
 */
package LanneTro;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

public class FormDataPart extends MimePart2 {

    private ByteArrayInputStream streamBuffer = null;

    public FormDataPart() {
        this("", "", null, null);
    }

    public FormDataPart(String name, String filePath) {
        this(name, filePath, null, null);
    }

    public FormDataPart(String fieldName, InputStream stream) {
        this(fieldName, "", stream, null);
    }

    public FormDataPart(String fieldName, byte[] value) {
        this(fieldName, "", null, value);
    }

    public FormDataPart(String fieldName, String filePath, InputStream stream, byte[] array) {
        // fieldName and filePath must be non-null because their lengths are read; empty values
        // leave the name and path unset.
        if (filePath.length() > 0) setFilePath(filePath);
        if (fieldName.length() > 0) this.setName(fieldName);

        // A non-empty byte array wins over a stream when both are given.
        if (array != null && array.length > 0)
            this.setBytes(array);
        else if (stream != null) {
            setStream(stream);
        }

        setDisposition("form-data");
    }

    @Override
    protected String getTransferEncoding() {
        return "";
    }

    public String getFileName() {
        return this.getFile();
    }

    public InputStream getContentStream() {
        return streamBuffer != null ? null : this.getInputStream();
    }

    public void setFilePath(String filePath) {
        setPath(filePath);
        setFileName(new File(filePath).getName());

        setDisposition("form-data");
    }

    public void setStream(InputStream stream) {
        this.setInputStream(stream);
    }

    public void setBytes(byte[] array) {
        this.setByteRange(array, 0, array != null ? array.length : 0);
    }

    public void setByteRange(byte bytes[], int ofs, int len) {
        closeBuffer();
        // The previous buffer is closed first even when the new range is null or empty, in which
        // case no new input stream is set. Example: ofs 2 and len 3 expose bytes 2 to 4.
        if (bytes != null && len > 0) {
            this.streamBuffer = new ByteArrayInputStream(bytes, ofs, len);
            setInputStream(this.streamBuffer);
        }
    }

    private void closeBuffer() {
        if (streamBuffer != null) {
            try {
                streamBuffer.close();
            } catch (Exception ex) {
            }
            streamBuffer = null;
        }
    }

    // get - set content id
    private String contentId = "";
    public String getContentId() {
        return contentId;
    }

    public void setContentId(String value) {
        if (value == null) {
            contentId = "";
        } else {
            contentId = value;
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

}

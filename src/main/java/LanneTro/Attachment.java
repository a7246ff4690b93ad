/*
 * Represents a MIME part whose disposition is set to attachment. Its file name and stream
 * accessors map onto the parent's file and input-stream properties. While a stream is present, the
 * part name is mirrored into the attachment name.
 */
package LanneTro;

import java.io.InputStream;

public class Attachment extends MimePart2 {
    public Attachment() {
        this("", "", (InputStream)null, "");
    }

    public Attachment(String fileName) {
        this(fileName, "", (InputStream)null, "");
    }

    /**
     * Argument order differs here: name comes first, but it is the second argument of the full
     * constructor.
     */
    public Attachment(String name, String fileName) {
        this(fileName, name, (InputStream)null, "");
    }

    public Attachment(String name, InputStream stream) {
        this("", name, stream, "");
    }

    public Attachment(String name, InputStream stream, String contentType) {
        this("", name, stream, contentType);
    }

    /**
     * Empty strings and a null stream mean "leave unset", and the string arguments must be
     * non-null because length() is called on them. The name is applied before the stream so that
     * setStream can copy it.
     */
    public Attachment(String fileName, String name, InputStream stream, String contentType) {
        super();
        if (contentType.length() > 0)
            this.setContentType(contentType);

        if (fileName.length() > 0)
            this.setFileName(fileName);

        if (name.length() > 0)
            this.setName(name);

        if (stream != null)
            this.setStream(stream);

        this.setDisposition("attachment");
    }

    public String getFileName() {
        return this.getFile();
    }

    public InputStream getStream() {
        return this.getInputStream();
    }

    @Override
    public void setName(String name) {
        super.setName(name);
        if (this.getStream() != null)
            this.setAttachmentName(name);

    }

    public void setFileName(String fileName) {
        this.setFile(fileName);
    }

    /**
     * Copies the current name into the attachment name before storing the stream, and only for a
     * non-null stream.
     */
    public void setStream(InputStream stream) {
        if (stream != null)
            this.setAttachmentName(this.getName());

        this.setInputStream(stream);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}

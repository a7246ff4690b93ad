/*
 * Message part that always carries an "attachment" disposition, built from any mix of file name,
 * content type, input stream and description. The constructors funnel into the four-argument one,
 * which sets only non-empty values. The content type is applied to the stream whenever both are
 * present, whichever is set last.
 */
package GardeZa;

import java.io.InputStream;

public class AttachmentResponse extends MessagePart {
    public AttachmentResponse() {
        this("", "", null, "");
    }

    public AttachmentResponse(final String fileName) {
        this(fileName, "", null, "");
    }

    public AttachmentResponse(final String ct, final String fileName) {
        this(fileName, ct, null, "");
    }

    public AttachmentResponse(final String ct, final InputStream inputStream) {
        this("", ct, inputStream, "");
    }

    public AttachmentResponse(final String ct, final InputStream inputStream, final String description) {
        this("", ct, inputStream, description);
    }

    /**
     * Every string argument must be non-null because length() is called on each; an empty string
     * means "leave unset".
     */
    public AttachmentResponse(final String fileName, final String ct, final InputStream inputStream, final String description) {
        if (description.length() > 0) {
            setDescription(description);
        }
        if (fileName.length() > 0) {
            setFileName(fileName);
        }
        // The content type is set before the stream, so setContentType finds no stream yet and
        // setStream applies it once.
        if (ct.length() > 0) {
            setContentType(ct);
        }
        if (inputStream != null) {
            setStream(inputStream);
        }
        setDisposition("attachment");
    }

    public String getFileName() {
        return getName();
    }

    public InputStream getStream() {
        return getInputStream();
    }

    @Override
    public void setContentType(final String contentType) {
        super.setContentType(contentType);
        // Without a stream there is nothing to apply the type to; setStream applies it later.
        if (getStream() != null) {
            applyContentType(contentType);
        }
    }

    public void setFileName(final String fileName) {
        setName(fileName);
    }

    public void setStream(final InputStream stream) {
        if (stream != null) {
            // The current content type is applied before the stream is stored, so a null stream
            // applies nothing and clears the part's stream.
            applyContentType(getContentType());
        }
        setInputStream(stream);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}

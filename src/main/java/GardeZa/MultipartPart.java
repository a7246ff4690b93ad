package GardeZa;

import java.util.Vector;

/**
 * A part of a multipart MIME document, under the names the document and its callers use;
 * MimePart holds the headers and the content. A parsed part is not loaded: its content is the
 * window of length bytes at offset in the parsed source, which the document decodes on demand.
 */
public class MultipartPart extends MimePart
{
    public long offset = -1;
    public long length = -1;

    public MultipartPart()
    {
        super();
    }

    public MultipartPart(boolean loaded, MimeDocument document)
    {
        super(loaded, null);
    }

    /**
     * The size of a parsed part is the length of its window in the source.
     */
    @Override
    public int getSize()
    {
        if (!loaded)
            return (int) length;
        return super.getSize();
    }

    /** The file that holds the part's content, or "" when the content is in memory. */
    public String getFileName()
    {
        return sourceName;
    }

    public void setFileName(String value)
    {
        sourceName = value;
    }

    public int getEncoding()
    {
        return getEncodingIndex();
    }

    /** The Content-Type header value: the type followed by its parameters. */
    public String getContentTypeHeader()
    {
        String params = getContentTypeValue();
        return params.length() > 0 ? getContentType() + "; " + params : getContentType();
    }

    public void parseHeaders(Vector headers, boolean doParse, boolean keepMimeVersion)
    {
        setHeaderListFlags(headers, doParse, keepMimeVersion);
    }

    public void setHeaders(String text)
    {
        parseHeaders(text);
    }

    /** The part's transfer encoding by index, as the S/MIME message sets it. */
    public void setPartKind(int kind)
    {
        setEncodingIndex(kind);
    }
}

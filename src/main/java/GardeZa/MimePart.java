/*
 * Holds one MIME body part: content type, disposition, transfer encoding, file and field names,
 * charset and boundary, plus in-memory data, a source file name, or an undecoded part of a parent
 * MimeDocument. Content-Type and Content-Disposition setters split at the first semicolon and
 * parse parameters, pulling name, filename, boundary and charset into fields and keeping the rest
 * as text; buildHeaders reassembles them into header lines. A part created with loaded false is
 * decoded from its document on the first getData call. setSource derives encoding and content type
 * from the file extension through a static table.
 */
package GardeZa;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

// Single MIME body part in a multipart message: headers + body content.
public class MimePart extends MimeBodyBase
{
    /**
     * Indexes into this table are the encodingIndex values; MIME_TYPES uses index 1
     * (quoted-printable) for text types and 2 (base64) for the rest.
     */
    private static final String[] TRANSFER_ENCODINGS = new String[] {
        "7bit",
        "quoted-printable",
        "base64",
        "8bit",
        "binary",
        "uuencode"
    };

    /**
     * Characters replaced by '_' in sanitizeFileName, in addition to control characters.
     */
    private static final char[] ILLEGAL_FILENAME_CHARS = new char[] {
        0x005c, 0x002f, 0x0022, 0x003a, 0x003f, 0x002a, 0x003c, 0x003e, 0x007c
    };

    /**
     * Maps a lowercase file extension to a two-element array of content type and transfer
     * encoding; read by inferContentType.
     */
    private static final Hashtable MIME_TYPES = new Hashtable();

    protected Vector headers = new Vector();
    protected Vector otherHeaders = new Vector();
    protected String contentType = "";
    protected String contentTypeParams = "";
    protected String contentId = "";
    protected String disposition = "";
    protected String dispositionParams = "";
    protected String transferEncoding = "";
    protected String fileName = "";
    protected String fieldName = "";
    protected String sourceName = "";
    protected String boundary = "";
    protected String charset = "";
    protected InputStream inputStream = null;
    protected OutputStream outputStream = null;
    public static final byte[] EMPTY_DATA = new byte[0];
    /**
     * Holds the shared EMPTY_DATA array when no in-memory content is set; setSource resets it to
     * that array.
     */
    public byte[] data = MimePart.EMPTY_DATA;
    /**
     * Position of transferEncoding in TRANSFER_ENCODINGS, or -1 when the name is not in that
     * table.
     */
    public int encodingIndex = -1;
    /**
     * False means the content still sits in source and loadSource must decode it.
     */
    protected boolean loaded = true;
    private MimeDocument source = null;
    /**
     * Offset and length of the content; -1 until known, then set to 0 and data.length once
     * loadSource decodes the part.
     */
    public long dataStart = -1;
    public long dataLength = -1;
    private boolean useFlag = false;

    static
    {
        ArrayUtil.put(MIME_TYPES, "avi", new String[] {
            "video/avi", TRANSFER_ENCODINGS[2]});
        ArrayUtil.put(MIME_TYPES, "bmp", new String[] {
            "image/bmp", TRANSFER_ENCODINGS[2]});
        ArrayUtil.put(MIME_TYPES, "com", new String[] {
            "application/octet-stream", TRANSFER_ENCODINGS[2]});
        ArrayUtil.put(MIME_TYPES, "css", new String[] {
            "text/css", TRANSFER_ENCODINGS[1]});
        ArrayUtil.put(MIME_TYPES, "doc", new String[] {
            "application/msword", TRANSFER_ENCODINGS[2]});
        ArrayUtil.put(MIME_TYPES, "exe", new String[] {
            "application/octet-stream", TRANSFER_ENCODINGS[2]});
        ArrayUtil.put(MIME_TYPES, "gif", new String[] {
            "image/gif", TRANSFER_ENCODINGS[2]});
        ArrayUtil.put(MIME_TYPES, "htm", new String[] {
            "text/html", TRANSFER_ENCODINGS[1]});
        ArrayUtil.put(MIME_TYPES, "html", new String[] {
            "text/html", TRANSFER_ENCODINGS[1]});
        ArrayUtil.put(MIME_TYPES, "jpg", new String[] {
            "image/jpeg", TRANSFER_ENCODINGS[2]});
        ArrayUtil.put(MIME_TYPES, "jpeg", new String[] {
            "image/jpeg", TRANSFER_ENCODINGS[2]});
        ArrayUtil.put(MIME_TYPES, "mid", new String[] {
            "audio/midi", TRANSFER_ENCODINGS[2]});
        ArrayUtil.put(MIME_TYPES, "midi", new String[] {
            "audio/midi", TRANSFER_ENCODINGS[2]});
        ArrayUtil.put(MIME_TYPES, "mjpg", new String[] {
            "video/x-motion-jpeg", TRANSFER_ENCODINGS[2]});
        ArrayUtil.put(MIME_TYPES, "mov", new String[] {
            "video/quicktime", TRANSFER_ENCODINGS[2]});
        ArrayUtil.put(MIME_TYPES, "mp2", new String[] {
            "audio/mpeg", TRANSFER_ENCODINGS[2]});
        ArrayUtil.put(MIME_TYPES, "mp3", new String[] {
            "audio/mpeg", TRANSFER_ENCODINGS[2]});
        ArrayUtil.put(MIME_TYPES, "mpeg", new String[] {
            "video/mpeg", TRANSFER_ENCODINGS[2]});
        ArrayUtil.put(MIME_TYPES, "mpg", new String[] {
            "video/mpeg", TRANSFER_ENCODINGS[2]});
        ArrayUtil.put(MIME_TYPES, "pdf", new String[] {
            "application/pdf", TRANSFER_ENCODINGS[2]});
        ArrayUtil.put(MIME_TYPES, "png", new String[] {
            "image/png", TRANSFER_ENCODINGS[2]});
        ArrayUtil.put(MIME_TYPES, "ppt", new String[] {
            "application/mspowerpoint", TRANSFER_ENCODINGS[2]});
        ArrayUtil.put(MIME_TYPES, "sgm", new String[] {
            "text/sgml", TRANSFER_ENCODINGS[1]});
        ArrayUtil.put(MIME_TYPES, "sgml", new String[] {
            "text/sgml", TRANSFER_ENCODINGS[1]});
        ArrayUtil.put(MIME_TYPES, "swf", new String[] {
            "application/x-shockwave-flash", TRANSFER_ENCODINGS[2]});
        ArrayUtil.put(MIME_TYPES, "tar", new String[] {
            "application/x-tar", TRANSFER_ENCODINGS[2]});
        ArrayUtil.put(MIME_TYPES, "tif", new String[] {
            "image/tiff", TRANSFER_ENCODINGS[2]});
        ArrayUtil.put(MIME_TYPES, "tiff", new String[] {
            "image/tiff", TRANSFER_ENCODINGS[2]});
        ArrayUtil.put(MIME_TYPES, "txt", new String[] {
            "text/plain", TRANSFER_ENCODINGS[1]});
        ArrayUtil.put(MIME_TYPES, "wav", new String[] {
            "audio/wav", TRANSFER_ENCODINGS[2]});
        ArrayUtil.put(MIME_TYPES, "wma", new String[] {
            "audio/x-ms-wma", TRANSFER_ENCODINGS[2]});
        ArrayUtil.put(MIME_TYPES, "wmv", new String[] {
            "video/x-ms-wmv", TRANSFER_ENCODINGS[2]});
        ArrayUtil.put(MIME_TYPES, "xml", new String[] {
            "text/xml", TRANSFER_ENCODINGS[1]});
        ArrayUtil.put(MIME_TYPES, "zip", new String[] {
            "application/x-compressed", TRANSFER_ENCODINGS[2]});
    }

    public MimePart()
    {
        this(true, null);
    }

    /**
     * A part belonging to a parsed document takes the document's boundary and charset as defaults;
     * later content type parameters can replace them.
     */
    public MimePart(boolean loaded, MimeDocument source)
    {
        this.loaded = loaded;
        this.source = source;
        if (source != null)
        {
            setBoundary(source.getBoundary());
            charset = source.getCharset();
        }
    }

    public void setUseFlag(boolean value)
    {
        useFlag = value;
    }

    public String getBoundary()
    {
        return boundary;
    }

    public void setBoundary(String value)
    {
        boundary = (value != null) ? value : "";
    }

    public void setDisposition(String disposition)
    {
        // Example: "attachment; filename=\"a.txt\"" sets disposition to "attachment" and parses
        // the rest; a value with no semicolon, or one at index 0, is kept whole, and a null value
        // throws NullPointerException.
        int pos = disposition.indexOf(";");
        if (pos > 0)
        {
            this.disposition = disposition.substring(0, pos);
            setDispositionParams(disposition.substring(pos + 1));
        }
        else
        {
            this.disposition = disposition;
        }
    }

    public String getDisposition()
    {
        return disposition;
    }

    public void setDispositionParams(String params)
    {
        // Only the leftover parameter text is reset; fileName and fieldName keep their earlier
        // values unless this value holds filename or name.
        dispositionParams = "";
        Vector v = HeaderParam.parseParams(params);

        for (int i = 0; i < v.size(); i++)
        {
            HeaderParam p = (HeaderParam)v.elementAt(i);

            if (p.matchesName("filename"))
            {
                fileName = MimeHeaderParser.unfoldLines(p.getValue());
                // Folded lines are joined first, then the name is sanitized only when the parent
                // document asks for it.
                fileName = decodeFileName(fileName);
            }
            else if (p.matchesName("name"))
            {
                fieldName = MimeHeaderParser.unfoldLines(p.getValue());
            }
            else
            {
                if (dispositionParams.length() > 0)
                    dispositionParams += "; ";
                dispositionParams += p.toString();
            }
        }
    }

    private String decodeFileName(String mfileName)
    {
        if (source != null && source.isSanitizeFileNames())
        {
            return sanitizeFileName(mfileName);
        }
        return mfileName;
    }

    public static String sanitizeFileName(String in)
    {
        StringBuffer out = new StringBuffer(in);
        for (int i = 0; i < out.length(); ++i)
        {
            char c = out.charAt(i);
            boolean isIllegal = false;
            // Control characters and characters not allowed in file names become '_'
            if (c >= 0x0000 && c <= 0x001f)
            {
                isIllegal = true;
            }
            if (!isIllegal)
            {
                for (int j = 0; j < ILLEGAL_FILENAME_CHARS.length; j++)
                {
                    if (ILLEGAL_FILENAME_CHARS[j] == c) {
                        isIllegal = true;
                        break;
                    }
                }
            }
            if (isIllegal)
            {
                out.setCharAt(i, '_');
            }
        }
        return out.toString();
    }

    public String getDispositionValue()
    {
        return buildDispositionParams();
    }

    public void setContentId(String value)
    {
        contentId = value;
    }

    public String getContentId()
    {
        return contentId;
    }

    public void setContentType(String type)
    {
        int pos = type.indexOf(";");
        if (pos > 0)
        {
            contentType = type.substring(0, pos);
            setContentTypeParams(type.substring(pos + 1));
        }
        else
        {
            contentType = type;
        }
    }

    public String getContentType()
    {
        return contentType;
    }

    public String getContentTypeValue()
    {
        return buildContentTypeValue();
    }

    public void setContentTypeParams(String params)
    {
        // charset is cleared too, so a Content-Type without a charset parameter drops any charset
        // taken from the parent document.
        contentTypeParams = "";
        charset = "";
        Vector v = HeaderParam.parseParams(params);

        for (int i = 0; i < v.size(); i++)
        {
            HeaderParam p = (HeaderParam)v.elementAt(i);

            if (p.matchesName("name"))
            {
                fieldName = MimeHeaderParser.unfoldLines(p.getValue());
            }
            else if (p.matchesName("boundary"))
            {
                // The boundary is stored as given, without going through setBoundary.
                boundary = p.getValue();
            }
            else
            {
                if (contentTypeParams.length() > 0)
                    contentTypeParams += "; ";
                contentTypeParams += p.toString();
                // A charset parameter stays in contentTypeParams and is also copied into charset.
                if (p.matchesName("charset"))
                {
                    charset = p.getValue();
                }
            }
        }
    }

    public void setEncodingIndex(int index)
    {
        encodingIndex = index;
        // An index outside 0 to 5 leaves transferEncoding empty while still storing the index.
        transferEncoding = (index >= 0 && index < TRANSFER_ENCODINGS.length) ? TRANSFER_ENCODINGS[index] : "";
    }

    public int getEncodingIndex()
    {
        return encodingIndex;
    }

    public void setTransferEncoding(String pTransferEncoding)
    {
        transferEncoding = pTransferEncoding;
        // A name not in TRANSFER_ENCODINGS keeps its text with encodingIndex -1; matching uses
        // ByteUtil2.textEquals.
        encodingIndex = -1;
        for (int i = 0; i < TRANSFER_ENCODINGS.length; i++)
        {
            if (ByteUtil2.textEquals(TRANSFER_ENCODINGS[i], pTransferEncoding) == true)
            {
                encodingIndex = i;
                break;
            }
        }
    }

    public String getTransferEncodingName()
    {
        return transferEncoding;
    }

    private void inferContentType(String filename)
    {
        fileName = filename;
        int extpos = filename.lastIndexOf('.');
        // The extension only applies when no content type is set yet; an unknown extension gives
        // application/octet-stream and leaves the transfer encoding alone, while "report.PDF" is
        // lowercased and gives application/pdf with base64.
        if ((contentType.length() == 0) && (extpos > -1))
        {
            try
            {
                String extension = filename.substring(extpos + 1).toLowerCase();
                String[] mimeinfo = (String[])ArrayUtil.get(MIME_TYPES, extension);
                if (mimeinfo != null)
                {
                    setContentType(mimeinfo[0]);
                    setTransferEncoding(mimeinfo[1]);
                }
                else
                {
                    setContentType("application/octet-stream");
                }
            }
            catch (Exception x)
            {
            }
        }
        // Disposition parameters are cleared even when a content type was already set.
        dispositionParams = "";
    }

    public void setFieldName(String value)
    {
        fieldName = value;
    }

    public void setHeaderList(Vector headers)
    {
        setHeaderListWithFlag(headers, true);
    }

    public void setHeaderListWithFlag(Vector headers, boolean doParse)
    {
        setHeaderListFlags(headers, doParse, false);
    }

    public void setHeaderListFlags(Vector headers, boolean doParse, boolean keepMimeVersion)
    {
        // Each header is appended to headers in the given order; Content-Type, Content-ID,
        // Content-Disposition and Content-Transfer-Encoding are also parsed into fields when
        // doParse is true.
        otherHeaders.clear();
        this.headers.clear();
        for (int i = 0; i < headers.size(); i++)
        {
            PrefixedText h = (PrefixedText)headers.elementAt(i);
            boolean addOther = true;
            if (h.hasPrefix("Content-Type"))
            {
                if (doParse)
                    setContentType(h.getText());
            }
            else if (h.hasPrefix("Content-ID"))
            {
                if (doParse)
                    setContentId(h.getText());
            }
            else if (h.hasPrefix("Content-Disposition"))
            {
                if (doParse)
                    setDisposition(h.getText());
            }
            else if (h.hasPrefix("Content-Transfer-Encoding"))
            {
                if (doParse)
                    setTransferEncoding(h.getText());
            }
            else if (!h.hasPrefix("MIME-Version") || keepMimeVersion)
            {
                addOther = true;
            }
            if (addOther)
            {
                this.headers.add(h);
            }
            else
            {
                otherHeaders.addElement(h);
            }
        }
    }

    public Vector getHeaders()
    {
        // Headers are built from the fields only when the list is empty, so after setHeaderList or
        // a first build, later field changes do not show up here.
        if (headers.size() == 0)
        {
            buildHeaders();
        }
        return headers;
    }

    public void parseHeaders(String text)
    {
        Vector tempHeaders = new Vector();
        MimeHeaderParser.parseHeaders(tempHeaders, text);
        setHeaderList(tempHeaders);
    }

    public String getHeaderString()
    {
        return MimeHeaderParser.formatHeaders(getHeaders());
    }

    public void setSourceName(String value)
    {
        setSource(value, false);
    }

    public void setSource(String value, boolean replaceHeaders)
    {
        if (value == null)
        {
            sourceName = "";
            return;
        }
        sourceName = value;
        // Pointing at a file discards any in-memory data and clears its encoding and content type,
        // so the defaults below are applied again.
        if (data.length != 0)
        {
            data = EMPTY_DATA;
            transferEncoding = "";
            contentType = "";
        }
        // Example: setSource("docs/a.pdf", false) on a fresh part gives field name "a.pdf",
        // disposition "attachment", content type application/pdf and transfer encoding base64;
        // with replaceHeaders true and a content type already set, that content type is kept.
        if (replaceHeaders || (transferEncoding.length() == 0 && contentType.length() == 0))
        {
            File file = new File(value);
            String filename = file.getName();

            setEncodingIndex(2);
            setFieldName(filename);
            setDisposition("attachment");
            inferContentType(filename);
        }
    }

    public String getData()
    {
        // The part is decoded before returning, though the value returned is the source name,
        // which is empty for a part without one.
        loadSource(true);
        return sourceName;
    }

    private void loadSource(boolean pLoadBinaries)
    {
        if ((!loaded) && (source != null))
        {
            // Only a parsed part (a MultipartPart) has a source; its content is decoded into memory.
            source.decodePart((MultipartPart) this, !pLoadBinaries);
            loaded = true;
            if (ByteUtil2.isEmpty(charset))
                charset = source.getCharset();
            source = null;

            dataStart = 0;
            dataLength = data.length;
        }
    }

    public int getSize()
    {
        // Size comes from the first available source in this order: the recorded length of an
        // undecoded part, bytes available on the input stream (0 if that throws), the file's
        // length, the in-memory data, then a positive dataLength.
        if (!loaded)
        {
            return (int)dataLength;
        }
        else if (inputStream != null)
        {
            try
            {
                return inputStream.available();
            }
            catch (Exception x)
            {
                return 0;
            }
        }
        else if (sourceName.length() > 0)
        {
            File file = new File(sourceName);
            return (int)file.length();
        }
        else if (data != null && data.length > 0)
        {
            return data.length;
        }
        else if (dataLength > 0)
        {
            return (int)dataLength;
        }
        else
        {
            return 0;
        }
    }

    protected String buildContentTypeValue()
    {
        // Builds only the parameters, not the type itself; boundary "b1" and field name "x" give
        // boundary="b1"; name="x", with the boundary left unquoted when the document asks for it.
        StringBuffer line = new StringBuffer();

        if (boundary.length() > 0)
        {
            if (source != null && source.isUnquotedBoundary())
            {
                line.append("boundary=" + boundary);
            }
            else
            {
                line.append("boundary=\"" + boundary + "\"");
            }
        }
        if (fieldName.length() > 0)
        {
            if (line.length() > 0)
            {
                line.append("; ");
            }
            line.append("name=\"" + fieldName + "\"");
        }
        if (contentTypeParams.length() > 0)
        {
            if (line.length() > 0)
            {
                line.append("; ");
            }
            line.append(contentTypeParams);
        }
        return line.toString();
    }

    protected String buildDispositionParams()
    {
        // Parameters are joined with "; " in the order name, filename, then the leftover
        // disposition parameters.
        String cFieldName = fieldName;
        String cFileName = fileName;

        StringBuffer line = new StringBuffer();
        if (cFieldName.length() > 0)
            line.append("name=\"" + cFieldName + "\"");
        if (cFileName.length() > 0)
        {
            if (line.length() > 0)
                line.append("; ");
            line.append("filename=\"" + cFileName + "\"");
        }
        if (dispositionParams.length() > 0)
        {
            if (line.length() > 0)
                line.append("; ");
            line.append(dispositionParams);
        }
        return line.toString();
    }

    protected void buildHeaders()
    {
        // Headers come out in the order Content-Id, Content-Disposition, Content-Type,
        // Content-Transfer-Encoding, then otherHeaders; a header is skipped when its main value is
        // empty.
        headers.clear();
        String value = getContentId();
        if (value.length() > 0)
        {
            headers.addElement(new PrefixedText("Content-Id", value));
        }
        value = getDisposition();
        if (value.length() > 0)
        {
            String params = getDispositionValue();
            if (params.length() > 0)
                value += "; " + params;
            headers.addElement(new PrefixedText("Content-Disposition", value));
        }
        value = getContentType();
        if (value.length() > 0)
        {
            String params = getContentTypeValue();
            if (params.length() > 0)
                value += "; " + params;
            headers.addElement(new PrefixedText("Content-Type", value));
        }
        value = getTransferEncodingName();
        if (value.length() > 0)
        {
            headers.addElement(new PrefixedText("Content-Transfer-Encoding", value));
        }
        for (int i = 0; i < otherHeaders.size(); i++)
        {
            PrefixedText h = (PrefixedText)otherHeaders.elementAt(i);
            headers.addElement(h);
        }
    }

    public InputStream getInputStream()
    {
        return inputStream;
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        MimePart copy = (MimePart) super.clone();
        // The header lists are copied so the clone can add or remove headers without changing this
        // part; the header objects inside them stay shared.
        copy.headers = (Vector) headers.clone();
        copy.otherHeaders = (Vector) otherHeaders.clone();
        return copy;
    }
}

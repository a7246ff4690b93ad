package LanneTro;

import java.io.File;
import java.io.InputStream;
import java.util.Vector;

/**
 * One part of a MIME message: its headers and its content. The content is in memory (data), in a
 * local file or in a stream. A part parsed from a message is not loaded: its content is the window
 * of length bytes at offset in the message source, which the message decodes when it is asked for.
 */
public class MimePart
{
    /** Transfer encodings by index: 1 quoted-printable, 2 base64 and 5 uuencode are decoded. */
    private static final String[] TRANSFER_ENCODINGS = new String[] {
        "7bit", "quoted-printable", "base64", "8bit", "binary", "uuencode"
    };

    public byte[] data = new byte[0];
    public long bodyOffset = -1;
    public long bodyLength = -1;
    /** The charset parameter of the Content-Type header. */
    public String headerName = "";

    /** The headers as parsed or built, each a QualifiedName2. */
    protected Vector headers = new Vector();
    /** Headers other than the content headers, written after them. */
    protected Vector otherHeaders = new Vector();
    /** The media type, "type/subtype", without parameters. */
    protected String contentType = "";
    protected String contentTypeParams = "";
    protected String disposition = "";
    protected String dispositionParams = "";
    protected String name = "";
    /** The file name given in the Content-Disposition header. */
    protected String fileName = "";
    /** The local file that holds the content, or "". */
    protected String file = "";
    protected String boundary = "";
    protected String encodingName = "";
    protected int encoding = -1;
    protected InputStream inputStream = null;
    protected boolean loaded = true;
    private MimeMessage message = null;

    public MimePart()
    {
        this(true, null);
    }

    /**
     * A part that is not loaded takes its content from the message when the data is asked for.
     */
    public MimePart(boolean loaded, MimeMessage message)
    {
        this.loaded = loaded;
        this.message = message;
    }

    public String getBoundary()
    {
        return boundary;
    }

    public void setBoundary(String value)
    {
        boundary = (value != null) ? value : "";
    }

    /** The media type, "type/subtype", without parameters. */
    public String getType()
    {
        return contentType;
    }

    public String getContentTypeValue() { return getType(); }

    public void setType(String value) { setContentType(value); }

    /**
     * Sets the Content-Type header value: the media type, then parameters after ';'. name,
     * boundary and charset are kept in their own fields; charset also stays among the parameters.
     */
    public void setContentType(String value)
    {
        int pos = value.indexOf(';');
        contentType = ((pos >= 0) ? value.substring(0, pos) : value).trim();
        contentTypeParams = "";
        headerName = "";
        if (pos < 0)
            return;
        String[] params = value.substring(pos + 1).split(";");
        for (int i = 0; i < params.length; i++)
        {
            String param = params[i].trim();
            if (param.length() == 0)
                continue;
            String paramName = paramName(param);
            if (paramName.equalsIgnoreCase("name"))
                name = paramValue(param);
            else if (paramName.equalsIgnoreCase("boundary"))
                boundary = paramValue(param);
            else
            {
                if (paramName.equalsIgnoreCase("charset"))
                    headerName = paramValue(param);
                contentTypeParams += (contentTypeParams.length() > 0 ? "; " : "") + param;
            }
        }
    }

    /** Sets the parameters of the Content-Type header, the text after the media type and ';'. */
    public void setContentParams(String params)
    {
        setContentType(contentType + "; " + params);
    }

    /**
     * Sets the Content-Disposition value: the disposition, then parameters after ';'. filename and
     * name are kept in their own fields.
     */
    public void setDisposition(String value)
    {
        int pos = value.indexOf(';');
        disposition = ((pos >= 0) ? value.substring(0, pos) : value).trim();
        dispositionParams = "";
        if (pos < 0)
            return;
        String[] params = value.substring(pos + 1).split(";");
        for (int i = 0; i < params.length; i++)
        {
            String param = params[i].trim();
            if (param.length() == 0)
                continue;
            String paramName = paramName(param);
            if (paramName.equalsIgnoreCase("filename"))
                fileName = paramValue(param);
            else if (paramName.equalsIgnoreCase("name"))
                name = paramValue(param);
            else
                dispositionParams += (dispositionParams.length() > 0 ? "; " : "") + param;
        }
    }

    /** The local file that holds the content, or "". */
    public String getFilePath()
    {
        return file;
    }

    public void setFilePath(String path)
    {
        file = path;
    }

    /** The Content-Transfer-Encoding by name; a name that is not known gives the index -1. */
    public void setEncodingName(String value)
    {
        encodingName = value;
        encoding = -1;
        for (int i = 0; i < TRANSFER_ENCODINGS.length; i++)
        {
            if (TRANSFER_ENCODINGS[i].equalsIgnoreCase(value.trim()))
            {
                encoding = i;
                break;
            }
        }
    }

    /** The transfer encoding by index: 0 7bit, 1 quoted-printable, 2 base64, 3 8bit, 4 binary, 5 uuencode. */
    public void setPartType(int mode)
    {
        encoding = mode;
        encodingName = (mode >= 0 && mode < TRANSFER_ENCODINGS.length) ? TRANSFER_ENCODINGS[mode] : "";
    }

    public int getEncoding()
    {
        return encoding;
    }

    /** The value written in the Content-Transfer-Encoding header; "" writes none. */
    protected String getTransferEncoding()
    {
        return encodingName;
    }

    /** The stream that holds the content, or null. */
    public InputStream getStream()
    {
        return inputStream;
    }

    /** The content in memory; a part that is not loaded is decoded from the message first. */
    public byte[] getData()
    {
        if (!loaded && message != null)
        {
            message.loadPart(this, false);
            loaded = true;
        }
        return data;
    }

    /**
     * The size of the content: the window in the message for a part that is not loaded,
     * the bytes the stream has available, the length of the file, or the length of the data.
     */
    public int getSize()
    {
        if (!loaded)
            return (int) bodyLength;
        if (inputStream != null)
        {
            try
            {
                return inputStream.available();
            }
            catch (Exception e)
            {
                return 0;
            }
        }
        if (file.length() > 0)
            return (int) new File(file).length();
        return data.length;
    }

    /**
     * Takes the given headers (QualifiedName2s) as the part's headers. With doParse the content headers
     * set the content type, disposition and transfer encoding; MIME-Version is kept only with
     * keepMimeVersion.
     */
    public void setHeaders(Vector list, boolean doParse, boolean keepMimeVersion)
    {
        headers.clear();
        otherHeaders.clear();
        for (int i = 0; i < list.size(); i++)
        {
            QualifiedName2 header = (QualifiedName2) list.elementAt(i);
            if (header.isNameEqual("Content-Type"))
            {
                if (doParse)
                    setContentType(header.getText());
            }
            else if (header.isNameEqual("Content-Disposition"))
            {
                if (doParse)
                    setDisposition(header.getText());
            }
            else if (header.isNameEqual("Content-Transfer-Encoding"))
            {
                if (doParse)
                    setEncodingName(header.getText());
            }
            else if (header.isNameEqual("MIME-Version") && !keepMimeVersion)
            {
                continue;
            }
            else
            {
                otherHeaders.addElement(header);
            }
            headers.addElement(header);
        }
    }

    /**
     * The headers; when none were given they are built from the fields: Content-Disposition,
     * Content-Type, Content-Transfer-Encoding, then the other headers.
     */
    public Vector getHeaders()
    {
        if (headers.size() == 0)
            buildHeaders();
        return headers;
    }

    /** The headers as text, one "Name: value" line each. */
    public String getHeaderText()
    {
        Vector list = getHeaders();
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < list.size(); i++)
        {
            QualifiedName2 header = (QualifiedName2) list.elementAt(i);
            text.append(header.getName()).append(": ").append(header.getText()).append("\r\n");
        }
        return text.toString();
    }

    /**
     * Sets the headers from text, one "Name: value" line each; a line that starts with a space or
     * a tab continues the one before it.
     */
    public void setHeaderText(String text)
    {
        Vector list = new Vector();
        String[] lines = text.split("\r?\n");
        QualifiedName2 last = null;
        for (int i = 0; i < lines.length; i++)
        {
            String line = lines[i];
            if (line.length() == 0)
                continue;
            if (last != null && (line.charAt(0) == ' ' || line.charAt(0) == '\t'))
            {
                last.setText(last.getText() + " " + line.trim());
                continue;
            }
            int colon = line.indexOf(':');
            if (colon <= 0)
                continue;
            last = new QualifiedName2(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            list.addElement(last);
        }
        setHeaders(list, true, false);
    }

    protected void buildHeaders()
    {
        headers.clear();
        if (disposition.length() > 0)
        {
            StringBuffer value = new StringBuffer(disposition);
            if (name.length() > 0)
                value.append("; name=\"").append(name).append("\"");
            if (fileName.length() > 0)
                value.append("; filename=\"").append(fileName).append("\"");
            if (dispositionParams.length() > 0)
                value.append("; ").append(dispositionParams);
            headers.addElement(new QualifiedName2("Content-Disposition", value.toString()));
        }
        if (contentType.length() > 0)
        {
            StringBuffer value = new StringBuffer(contentType);
            if (boundary.length() > 0)
                value.append("; boundary=\"").append(boundary).append("\"");
            if (name.length() > 0)
                value.append("; name=\"").append(name).append("\"");
            if (contentTypeParams.length() > 0)
                value.append("; ").append(contentTypeParams);
            headers.addElement(new QualifiedName2("Content-Type", value.toString()));
        }
        String transferEncoding = getTransferEncoding();
        if (transferEncoding.length() > 0)
            headers.addElement(new QualifiedName2("Content-Transfer-Encoding", transferEncoding));
        for (int i = 0; i < otherHeaders.size(); i++)
            headers.addElement(otherHeaders.elementAt(i));
    }

    private static String paramName(String param)
    {
        int eq = param.indexOf('=');
        return ((eq >= 0) ? param.substring(0, eq) : param).trim();
    }

    /** The value after '=', without surrounding quotes. */
    private static String paramValue(String param)
    {
        int eq = param.indexOf('=');
        String value = (eq >= 0) ? param.substring(eq + 1).trim() : "";
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
            value = value.substring(1, value.length() - 1);
        return value;
    }
}

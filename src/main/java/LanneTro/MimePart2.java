package LanneTro;

import java.io.File;
import java.io.InputStream;
import java.util.Vector;

/**
 * One part of a MIME message: its headers and its content. The content is in memory (data), in a
 * local file or in a stream. A part parsed from a message is not loaded: its content is the window
 * of length bytes at offset in the message source, which the message decodes when it is asked for.
 */
public class MimePart2 implements Cloneable
{
    /** Transfer encodings by index: 1 quoted-printable, 2 base64 and 5 uuencode are decoded. */
    private static final String[] TRANSFER_ENCODINGS = new String[] {
        "7bit", "quoted-printable", "base64", "8bit", "binary", "uuencode"
    };

    public byte[] data = new byte[0];
    public long offset = -1;
    public long length = -1;
    public String charset = "";

    /** The headers as parsed or built, each a TextPair. */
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
    /** A size set by the caller; -1 when the size comes from the content. */
    protected int size = -1;
    protected InputStream inputStream = null;
    protected boolean loaded = true;
    private MimeMessage2 message = null;

    public MimePart2()
    {
        this(true, null);
    }

    /**
     * A part that is not loaded takes its content from the message when the data is asked for.
     */
    public MimePart2(boolean loaded, MimeMessage2 message)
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

    public String getContentType()
    {
        return contentType;
    }

    public void setContentType(String value)
    {
        setContentTypeField(value);
    }

    /**
     * Sets the Content-Type header value: the media type, then parameters after ';'. name,
     * boundary and charset are kept in their own fields; charset also stays among the parameters.
     */
    public void setContentTypeField(String value)
    {
        int pos = value.indexOf(';');
        contentType = ((pos >= 0) ? value.substring(0, pos) : value).trim();
        contentTypeParams = "";
        charset = "";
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
                    charset = paramValue(param);
                contentTypeParams += (contentTypeParams.length() > 0 ? "; " : "") + param;
            }
        }
    }

    /** The subtype of the media type, the text after '/'; "" when there is none. */
    public String getContentSubtype()
    {
        int pos = contentType.indexOf('/');
        return (pos >= 0) ? contentType.substring(pos + 1) : "";
    }

    public void setContentSubtype(String value)
    {
        int pos = contentType.indexOf('/');
        String type = (pos >= 0) ? contentType.substring(0, pos) : contentType;
        contentType = type + "/" + value;
    }

    /**
     * Sets the charset: the charset parameter of the Content-Type header, which "" removes.
     */
    public void setCharset(String value)
    {
        charset = value;
        String params = (value.length() > 0) ? "charset=\"" + value + "\"" : "";
        String[] list = contentTypeParams.split(";");
        for (int i = 0; i < list.length; i++)
        {
            String param = list[i].trim();
            if (param.length() == 0 || paramName(param).equalsIgnoreCase("charset"))
                continue;
            params += (params.length() > 0 ? "; " : "") + param;
        }
        contentTypeParams = params;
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

    public String getName()
    {
        return name;
    }

    public void setName(String value)
    {
        name = value;
    }

    public String getFileName()
    {
        return fileName;
    }

    public void setFileName(String value)
    {
        fileName = value;
    }

    /** The file name that the Content-Disposition header gives the attached content. */
    public void setAttachmentName(String value)
    {
        fileName = value;
    }

    public String getFile()
    {
        return file;
    }

    /**
     * Sets the local file that holds the content; the part takes the file's own name as its file
     * name.
     */
    public void setFile(String path)
    {
        file = path;
        if (path.length() > 0)
            fileName = new File(path).getName();
    }

    public void setPath(String path)
    {
        setFile(path);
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
    public void setTransferMode(int mode)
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

    public InputStream getInputStream()
    {
        return inputStream;
    }

    public void setInputStream(InputStream stream)
    {
        inputStream = stream;
    }

    /** The content in memory; a part that is not loaded is decoded from the message first. */
    public byte[] getData()
    {
        if (!loaded && message != null)
        {
            message.loadPartData(this, false);
            loaded = true;
        }
        return data;
    }

    public void setData(byte[] value)
    {
        data = (value != null) ? value : new byte[0];
    }

    /**
     * The size set by the caller, else: the window in the message for a part that is not loaded,
     * the bytes the stream has available, the length of the file, or the length of the data.
     */
    public int getSize()
    {
        if (size >= 0)
            return size;
        if (!loaded)
            return (int) length;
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

    public void setSize(int value)
    {
        size = value;
    }

    /**
     * Takes the given headers (TextPairs) as the part's headers. With doParse the content headers
     * set the content type, disposition and transfer encoding; MIME-Version is kept only with
     * keepMimeVersion.
     */
    public void applyHeaders(Vector list, boolean doParse, boolean keepMimeVersion)
    {
        headers.clear();
        otherHeaders.clear();
        for (int i = 0; i < list.size(); i++)
        {
            TextPair header = (TextPair) list.elementAt(i);
            if (header.nameEquals("Content-Type"))
            {
                if (doParse)
                    setContentTypeField(header.getText());
            }
            else if (header.nameEquals("Content-Disposition"))
            {
                if (doParse)
                    setDisposition(header.getText());
            }
            else if (header.nameEquals("Content-Transfer-Encoding"))
            {
                if (doParse)
                    setEncodingName(header.getText());
            }
            else if (header.nameEquals("MIME-Version") && !keepMimeVersion)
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
            TextPair header = (TextPair) list.elementAt(i);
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
        TextPair last = null;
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
            last = new TextPair(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            list.addElement(last);
        }
        applyHeaders(list, true, false);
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
            headers.addElement(new TextPair("Content-Disposition", value.toString()));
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
            headers.addElement(new TextPair("Content-Type", value.toString()));
        }
        String transferEncoding = getTransferEncoding();
        if (transferEncoding.length() > 0)
            headers.addElement(new TextPair("Content-Transfer-Encoding", transferEncoding));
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

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        MimePart2 copy = (MimePart2) super.clone();
        copy.headers = (Vector) headers.clone();
        copy.otherHeaders = (Vector) otherHeaders.clone();
        return copy;
    }
}

package GardeZa;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * A file part of a multipart/form-data request, read from a local file, a stream or a byte array.
 */
public class FileVar extends MimePart
{
    public FileVar()
    {
        this("", "", null, null);
    }

    /**
     * Empty names count as not given; a non-empty byte array takes precedence over the stream.
     */
    public FileVar(String fieldName, String filePath, InputStream stream, byte[] data)
    {
        // The file gives the part its name, content type and transfer encoding.
        if (filePath.length() > 0)
            setSourceName(filePath);
        if (fieldName.length() > 0)
            setFieldName(fieldName);
        if (data != null && data.length > 0)
            inputStream = new ByteArrayInputStream(data);
        else if (stream != null)
            inputStream = stream;

        // The disposition is set last so it always ends as form-data.
        setDisposition("form-data");
    }

    public String getFileName()
    {
        return fileName;
    }

    public void setFileName(String value)
    {
        fileName = value;
    }

    /**
     * The index into the transfer encodings: 0 is 7bit, 4 is binary.
     */
    public void setTransferMode(int mode)
    {
        setEncodingIndex(mode);
    }

    /**
     * Sets the content transfer encoding by name.
     */
    public void setContent(String value)
    {
        setTransferEncoding(value);
    }
}

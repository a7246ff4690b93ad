package LanneTro;

import java.io.InputStream;

/**
 * Every constructor marks the part as an attachment. Empty strings and a null stream leave the
 * defaults unset.
 */
public class Attachment extends MimePart2 {
    public Attachment() {
        this("", "", (InputStream)null, "");
    }

    public Attachment(String var1) {
        this(var1, "", (InputStream)null, "");
    }

    public Attachment(String var1, String var2) {
        // The two strings are swapped: the first becomes the name and the second the file name.
        this(var2, var1, (InputStream)null, "");
    }

    public Attachment(String var1, InputStream var2) {
        this("", var1, var2, "");
    }

    public Attachment(String var1, InputStream var2, String var3) {
        this("", var1, var2, var3);
    }

    public Attachment(String var1, String var2, InputStream var3, String var4) {
        super();
        // Callers must pass non-empty-checkable strings; null content type, file name or name
        // throws here.
        if (var4.length() > 0)
            this.setContentType(var4);

        if (var1.length() > 0)
            this.setFileName(var1);

        if (var2.length() > 0)
            this.setName(var2);

        if (var3 != null)
            this.setStream(var3);

        this.setDisposition("attachment");
    }

    public String getFileName() {
        return this.getFile();
    }

    public InputStream getStream() {
        return this.getInputStream();
    }

    @Override
    public void setName(String var1) {
        super.setName(var1);
        // The attachment name follows the name only once a stream is set.
        if (this.getStream() != null)
            this.setAttachmentName(var1);

    }

    public void setFileName(String var1) {
        this.setFile(var1);
    }

    public void setStream(InputStream var1) {
        if (var1 != null)
            this.setAttachmentName(this.getName());

        this.setInputStream(var1);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}

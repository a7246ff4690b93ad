package LanneTro;

/**
 * A field of a multipart form request: a form-data part whose content is the field's value. A
 * field that names a file is a binary field.
 */
public class FormFieldPart extends MimePart2 {

    public FormFieldPart() {
        this("", "");
    }

    public FormFieldPart(String name, String value) {
        setName(name);
        setData(value);
        setDisposition("form-data");
    }

    /** The name given in the part's Content-Disposition header. */
    public void setDispositionName(String name) {
        setName(name);
    }

    public boolean isBinary() {
        return getFileName().length() > 0;
    }

    /** The content of the part: the text as UTF-8. */
    public void setData(String text) {
        setData(ByteUtils.toBytes(text));
    }

    /** The transfer encoding of the part, by index (0 is 7bit). */
    public void setEncoding(int mode) {
        setTransferMode(mode);
    }

    /** The file name the part is sent under; empty sends the part as a plain field. */
    public void setPartId(String id) {
        setFileName(id);
    }
}

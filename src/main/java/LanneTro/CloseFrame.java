/*
 * Packet holding a numeric code and a text reason, decoded from its body on read and encoded back
 * on write.
 */
package LanneTro;

class CloseFrame extends PgpPacket
{
    private int code;
    private TextBuffer3 reason = new TextBuffer3();

    /**
     * Creates a new <code>CloseFrame</code> object.
     */
    public CloseFrame ()
    {
        setSubpacket(29, false);
        code = 0;
    }

    public int getCode ()
    {
        // Each getter calls parse() first, so the returned value comes from the decoded body.
        parse();
        return code;
    }

    public void setCode (int code)
    {
        // beginWrite() runs only on a real change, so setting the same value leaves the packet
        // untouched.
        if (this.code != code) {
            this.code = code;
            beginWrite();
        }
    }

    public String getReason ()
    {
        parse();
        return reason.getText();
    }

    public void setReason (String reason)
    {
        if (!this.reason.textEquals(reason)) {
            this.reason.setText(reason);
            beginWrite();
        }
    }

    @Override
    protected void encodeBody (TextBuffer3 os) throws PgpException
    {
        // The body is the code as one unsigned byte followed by the reason text, the order
        // parseBody reads back.
        writeUnsigned(os, code, 1);
        writeString(os, reason.getText());
    }

    @Override
    protected void parseBody () throws PgpException
    {
        code = readUnsigned(1);
        reason.clear();
        writeBytes(reason, -1);
    }

    @Override
    public String toString()
    {
        // super.toString() is called for its effect on textBuffer, which the code and reason lines
        // extend.
        super.toString();
        textBuffer.append("\r\n\t\t\tCode: ");
        textBuffer.append(getCode());
        textBuffer.append("\r\n\t\t\tReason: ");
        textBuffer.append(getReason());
        return this.textBuffer.getText();
    }
}

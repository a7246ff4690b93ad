/*
 * Builds and sends form-style requests on top of Directive: variables collected with addVariable
 * are encoded according to the form content type and handed to the base class as a URL-encoded
 * body, as a multipart body, or as a URL query. sendAsForm, sendString, resetHeaders and interrupt
 * all go through performAction into runAction, which allows one action at a time under lock and
 * clears the busy state in a finally block. The get, head, post and delete overrides set the URL
 * and call the base action directly. Base-class events are forwarded to a RequestEventListener
 * when the constructor's proto implements it.
 */
package LanneTro;

import java.util.Vector;

public class FormRequest extends Directive {
    /**
     * 0 when idle, otherwise the code of the running action; read and written only under lock.
     */
    private int actionState = 0;
    /**
     * Form encoding chosen by setContentType(int): 0 URL-encoded body, 1 multipart body, 2 query
     * string appended to the URL.
     */
    private int contentType = 0;
    private Vector formVars = new Vector();
    /**
     * Kept for the object's lifetime, filled from formVars on each multipart send and released in
     * dispose.
     */
    private MimeMessage2 multipart = null;
    /**
     * Stays null unless proto implements RequestEventListener; while null the fire overrides
     * forward nothing.
     */
    private RequestEventListener listener = null;

    public FormRequest(Object proto, Object tr) {
        super(proto, tr);
        if (proto instanceof RequestEventListener) {
            this.listener = (RequestEventListener) proto;
        }
        this.multipart = new MimeMessage2(null, tr);
        this.multipart.setMaxParts(-1);
    }

    @Override
    public void dispose(boolean success) {
        // The multipart body is released before the base cleanup runs.
        if (this.multipart != null) {
            this.multipart.release();
        }
        super.dispose(success);
    }

    public void addVariable(String var,
                            String val) throws PacketException {
        this.formVars.add(new FormField(var, val));
    }

    @Override
    public void interrupt() throws PacketException {
        performAction(0);
    }

    @Override
    public void resetHeaders() throws PacketException {
        performAction(2);
    }

    public void sendAsForm() throws PacketException {
        performAction(1);
    }

    /**
     * Sets the URL first, then sends the form exactly as sendAsForm does.
     */
    public void sendString(String val) throws PacketException {
        setUrl(val);
        performAction(1);
    }

    /**
     * With fields (a,1) and (b,2) this yields encoded a, '=', encoded 1, '&', encoded b, '=',
     * encoded 2; '&' goes only between pairs, so one field gives no separator and no fields give
     * an empty string. getVar also fills any null slot with an empty FormField.
     */
    private String buildEncodedBody() throws PacketException {
        StringBuffer sb = new StringBuffer();
        for (int x = 0; x < getVarCount(); x++) {
            FormField v = getVar(x);
            sb.append(StringUtil.urlEncode(v.getName()));
            sb.append('=');
            sb.append(StringUtil.urlEncode(v.getValue()));
            if (x < getVarCount() - 1) {
                sb.append('&');
            }
        }
        return sb.toString();
    }

    @Override
    public void performAction(int actionType) throws PacketException {
        runAction(actionType);
    }

    @Override
    protected String handleConfig(ConfigOption e) throws PacketException {
        // Answers a query for this option with "false" and any other use with an empty string; all
        // other options go to the base class.
        if (e.is("usePlatformURLEncoder")) {
            return e.isQuery() ? "false" : "";
        }
        return super.handleConfig(e);
    }

    @Override
    public void get(String request)
            throws PacketException {
        // Calls the base action with code 1 directly, so no form variables are encoded and
        // runAction's busy check is skipped; head, post and delete work the same way with their
        // own codes.
        setUrl(request);
        super.performAction(1);
    }

    @Override
    public void head(String request)
            throws PacketException {
        setUrl(request);
        super.performAction(3);
    }

    @Override
    public void post(String request)
            throws PacketException {
        setUrl(request);
        super.performAction(2);
    }

    @Override
    public void delete(String request)
            throws PacketException {
        setUrl(request);
        super.performAction(6);
    }

    private void runAction(int actionType) throws PacketException {
        // Interrupt returns before the lock and busy check, so it can stop an action that is
        // already running.
        if (actionType == 0) {
            super.interrupt();
            return;
        }
        synchronized (this.lock) {
            // Check and set happen in one synchronized block, so two threads cannot both start an
            // action; the later one gets error 143.
            if (this.actionState != 0) {
                throw new PacketException(143,
                        "Busy performing other action.");
            }
            setLastError(null);
            this.actionState = actionType;
        }
        try {
            // Code 2 clears the form state instead of sending; every other non-zero code sends the
            // variables according to contentType.
            if (actionType == 2) {
                this.formVars.clear();
                this.multipart.runAction(5);
                super.performAction(4);
                // Returns the form encoding to URL-encoded after a reset.
                setContentType(0);
            } else {
                // A contentType outside 0 to 2 matches no case, so nothing is sent and the action
                // just ends.
                switch (this.contentType) {
                    case 0:
                        // URL-encoded: the encoded body becomes the post data, then the base
                        // action 2 is started.
                        setPostData(ByteArrays4.toByteString(buildEncodedBody()));
                        super.performAction(2);
                        break;

                    case 1:
                        this.multipart.runAction(5);
                        Vector v = this.multipart.getParts();

                        for (int x = 0; x < getVarCount(); x++) {
                            FormField field = getVar(x);
                            // Each variable's value becomes a byte string and gets its own
                            // Content-Disposition header naming the field before it is appended as
                            // a part.
                            field.setValue(ByteArrays4.toByteString(field.getValue()));
                            field.setEncoding(0);
                            field.setHeaders("Content-Disposition: form-data; name=\"" + field.getName() +
                                    "\"" + "\r\n");
                            v.add(field);
                        }
                        // Parts are added before runAction(4); the boundary and body are read only
                        // after it.
                        this.multipart.runAction(4);
                        setContentType("multipart/form-data; boundary=\"" + this.multipart.getBoundary() + "\"");

                        setPostData(this.multipart.getData());

                        super.performAction(2);
                        break;

                    case 2:
                        // The encoded pairs are appended after '?' instead of being sent as a
                        // body.
                        setUrl(getUrl() + "?" + buildEncodedBody());
                        super.performAction(1);
                }
            }
        }
        finally {
            // Runs even when sending throws, so a failed action does not leave the request busy.
            synchronized (this.lock) {
                this.actionState = 0;
            }
        }
    }

    /**
     * Also sets the matching Content-Type text; code 2 sets it empty because the data travels in
     * the URL. Other values are stored but leave the header text unchanged.
     */
    public void setContentType(int ct) throws PacketException {
        this.contentType = ct;
        switch (this.contentType) {
            case 0:
                setContentType("application/x-www-form-urlencoded");
                break;

            case 1:
                setContentType("multipart/form-data");
                break;

            case 2:
                setContentType("");
        }
    }

    public int getFormContentType() {
        return this.contentType;
    }

    public FormField getVar(int varIndex) throws PacketException {
        ensureVar(varIndex);
        return (FormField) this.formVars.elementAt(varIndex);
    }

    /**
     * Indexes outside 0 to size-1 throw 202; a null slot inside the range is replaced with an
     * empty FormField, so getVar never returns null.
     */
    void ensureVar(int varIndex) throws PacketException {
        if ((varIndex < 0) || (varIndex >= this.formVars.size())) {
            throw new PacketException(202, "Invalid FormVarIndex.");
        }
        if (this.formVars.elementAt(varIndex) == null) {
            this.formVars.setElementAt(new FormField(), varIndex);
        }
    }

    public Vector getVars() {
        // Returns the vector itself, so changes made through it change what is sent.
        return this.formVars;
    }

    public int getVarCount() {
        return this.formVars.size();
    }

    @Override
    public void fireStatus(int value,
                              String b) {
        if (this.listener != null) {
            this.listener.handleStringValue(value, b);
        }
    }

    @Override
    public void fireSslStatus(String event, int value,
                            String b, String extra) {
        if (this.listener != null) {
            // The extra argument is not forwarded.
            this.listener.handlePartEvent(event, value, b);
        }
    }

    @Override
    public void fireRedirect(String event, boolean[] v) {
        if (this.listener != null) {
            this.listener.handleFlags(event, v);
        }
    }

    @Override
    public void fireConnectionStatus(int index, String value) {
        // Base handling runs first, then the listener is notified.
        super.fireConnectionStatus(index, value);
        if (this.listener != null) {
            this.listener.handleIndexedText(index, value);
        }
    }

    @Override
    public void fireHeader(String key, String value) {
        // Pair and detail events are forwarded only when no error is pending.
        if ((this.listener != null) && (this.lastError == null)) {
            this.listener.handlePair(key, value);
        }
    }

    @Override
    public void fireSetCookie(String key, String type, String total, String obj, String value,
                              boolean flag) {
        if ((this.listener != null) && (this.lastError == null)) {
            this.listener.handleDetail(key, type, total, obj, value, flag);
        }
    }

    @Override
    public void fireEndTransfer(int value) {
        if (this.listener != null) {
            this.listener.handleInt(value);
        }
    }

    @Override
    public void fireTransfer(int index, long code, byte[] value) {
        if (this.listener != null) {
            // The percent is read from transferProgress[index], so index must be a valid direction.
            this.listener.handleBinary(index, code, this.transferProgress[index].percent(code),
                                   value);
        }
    }

    @Override
    public void fireStartTransfer(int index) {
        if (this.listener != null) {
            this.listener.handleCode(index);
        }
    }

    @Override
    public void fireError(int value, String text) {
        if (this.listener != null) {
            this.listener.handleStatus(value, text);
        }
    }

    @Override
    public void fireLog(int index, String value, String b) {
        if (this.listener != null) {
            this.listener.handleTriple(index, value, b);
        }
    }

    @Override
    public void fireStatusLine(String event, int value, String b) {
        if (this.listener != null) {
            this.listener.handleTypedEvent(event, value, b);
        }
    }
}

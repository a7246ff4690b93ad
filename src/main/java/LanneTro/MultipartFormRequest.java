/*
 * Builds and sends a multipart/form-data HTTP request from two lists of parts: field parts and
 * file parts, added by name or reached by index. Action 1 copies every part into the MimeMessage2
 * encoder, has it produce a temporary file, sets the content type from the encoder's boundary,
 * attaches the file and asks the parent to perform action 2. Action 2 empties both lists. The
 * state field is read and written under lock, so only one action can run at a time, and a finally
 * block resets it. Events from the parent are forwarded to the request header object when that
 * object is a MultipartFormListener.
 */
package LanneTro;

import java.io.File;
import java.util.Vector;

/**
 * MultipartFormRequest
 * 
 * An HTTP client request. Posts form and file variables as multipart/form-data.
 */
public class MultipartFormRequest extends Directive {

    /**
     * Zero means idle; any other value is the action number that runAction is currently running.
     */
    private int state = 0x00;

    private Vector fileVars = new Vector();
    /**
     * setFieldCount can grow this vector with null slots, which ensureFieldVar replaces with empty
     * FormFieldPart objects on first access.
     */
    private Vector fieldVars = new Vector();
    protected MimeMessage2 encoder;

    private MultipartFormListener listener;

    public MultipartFormRequest(Object requestHeader, Object urlMgr)
            {
        super(requestHeader, urlMgr);
        // The request header object also serves as the event listener when it is a
        // MultipartFormListener.
        if (requestHeader instanceof MultipartFormListener) {
            this.listener = (MultipartFormListener) requestHeader;
        }
        this.encoder = new MimeMessage2(null, urlMgr);
        this.encoder.setWriteLeadingBoundary(false);
        this.encoder.setMaxParts(-1);
    }

    // Overrides Connection.
    @Override
    public void dispose(boolean aborted) {

        // Cancels any encoder work before the parent disposes of the connection.
        if (this.encoder != null) {
            this.encoder.cancel();
        }
        super.dispose(aborted);
    }

    // Overrides Connection.
    @Override
    protected String handleConfig(ConfigOption setting) throws DriverException
    {

        // DontFoldHeaders is forwarded to the encoder's config as the bare name for a query and as
        // name=value for a set.
        if (setting.is("DontFoldHeaders")) {
            return this.encoder.config(setting.isQuery() ? setting.getName()
                    : setting.getName() + "=" + setting.getValue());
        }
        else if (setting.is("FileVarContentTransferEncoding")) {
            // The setting's integer value is a file var index, and getFileVar raises error 202 if
            // it is out of range. A query returns that part's content id; a set stores the value
            // as the content id and returns an empty string.
            int index = setting.getIntValue();
            if (setting.isQuery()) {
                return getFileVar(index).getContentId();
            }
            else {
                getFileVar(index).setContentId(setting.getValue());
                return "";
            }
        }
        return super.handleConfig(setting);
    }

    public void addFileVar(String name, String path) throws DriverException
    {

        // The new part is appended, so its index equals the getFileCount() value from before the
        // call.
        this.fileVars.add(new FormDataPart(name, path, null, null));
    }

    public void addFieldVar(String name, String data) throws DriverException
    {

        this.fieldVars.add(new FormFieldPart(name, data));
    }

    // Overrides Connection.
    @Override
    public void interrupt() throws DriverException {
        // Action 0 disconnects inside runAction without checking or taking the busy state, so it
        // runs even while another action is in progress.
        this.performAction(0);
    }

    // Overrides Connection.
    @Override
    public void resetHeaders() throws DriverException {
        // Action 2 clears both part lists and then runs the parent's action 4.
        this.performAction(2);
    }

    public void prepare() throws DriverException {
        this.performAction(1);
    }

    public void setUrlAndPrepare(String url) throws DriverException {

        setUrl(url);
        this.performAction(1);
    }

    public FormFieldPart getFieldVar(int index) throws DriverException {

        ensureFieldVar(index);
        // Never returns null: ensureFieldVar first rejects an index outside 0..size-1 with error
        // 202 and fills an empty slot.
        return ((FormFieldPart) this.fieldVars.elementAt(index));
    }

    void ensureFieldVar(int index) throws DriverException {

        if (index < 0 || index >= this.fieldVars.size()) {
            throw new DriverException(202, "Invalid FormVarIndex.");
        }
        if (this.fieldVars.elementAt(index) == null) {
            this.fieldVars.setElementAt(new FormFieldPart(), index);
        }
    }

    public Vector getFieldVars() {
        // Returns the live vector, so changes made through it alter the parts that action 1 sends.
        return this.fieldVars;
    }

    public int getFieldCount() {
        return this.fieldVars.size();
    }

    private void setFieldCount(int newCount) throws DriverException {

        if (newCount < 0) {
            throw new DriverException(202, "Invalid FormVarCount.");
        }
        // Vector.setSize drops trailing parts when shrinking and pads with nulls when growing; a
        // count of 0 empties the list, which action 2 uses.
        this.fieldVars.setSize(newCount);
    }

    public FormDataPart getFileVar(int index) throws DriverException {

        ensureFileVar(index);
        return ((FormDataPart) this.fileVars.elementAt(index));
    }

    /**
     * Ensure that there is a FileVar at index
     */
    void ensureFileVar(int index) throws DriverException
    {

        if (index < 0 || index >= this.fileVars.size()) {
            throw new DriverException(202, "Invalid FileVarIndex.");
        }
        if (this.fileVars.elementAt(index) == null) {
            this.fileVars.setElementAt(new FormDataPart(), index);
        }
    }

    public Vector getFileVars() {
        return this.fileVars;
    }

    public int getFileCount() {
        return this.fileVars.size();
    }

    private void ensureFileCount(int newCount) throws DriverException {

        if (newCount < 0) {
            throw new DriverException(202, "Invalid FileVarCount.");
        }
        // Only grows the list: a newCount at or below the current size leaves it unchanged, and
        // each added slot gets a new empty FormDataPart.
        int oldCount = this.fileVars.size();
        if (newCount > oldCount) {
            for (int i = oldCount; i < newCount; i++) {
                this.fileVars.add(new FormDataPart());
            }
        }
    }

    // Overrides Connection.
    @Override
    public void performAction(int action) throws DriverException {
        // Every action number requested through this object goes to runAction, whereas get, put,
        // post and delete call the parent's performAction directly and skip both the busy check
        // and the multipart building.
        this.runAction(action);
    }

    @Override
    public void get(String url) throws DriverException {
        setUrl(url);
        super.performAction(1);
    }

    @Override
    public void put(String url) throws DriverException {
        setUrl(url);
        super.performAction(3);
    }

    @Override
    public void post(String url) throws DriverException {
        setUrl(url);
        super.performAction(2);
    }

    @Override
    public void delete(String url) throws DriverException {
        setUrl(url);
        super.performAction(6);
    }

    /**
     * Action 0 disconnects without taking the busy state; 1 builds the multipart body and posts it;
     * 2 clears fields and calls the parent with 4.
     */
    private void runAction(int action) throws DriverException
    {

        if (action == 0) {
            disconnect();
            return;
        }

        File temp = null;

        // The busy check and state change happen under lock so two threads cannot start
        // actions at once.
        synchronized (lock) {

            // A second action started while one is running fails at once with error 532 instead of
            // waiting.
            if (this.state != 0x00) {
                throw new DriverException(532,
                        "Busy performing current action.");
            }

            resetTimer();

            // An action other than 1 or 2 still marks the request busy but matches no case below,
            // so only the cleanup in finally runs for it.
            this.state = action;
        }

        try {

            switch (action) {
                case 1: {
                    this.encoder.runAction(5);

                    int fieldVarsCount = this.getFieldCount();
                    int fileVarsCount = this.getFileCount();

                    Vector parts = this.encoder.getParts();

                    // Field parts are appended before file parts, and that order is kept in the
                    // encoder's list.
                    for (int i = 0; i < fieldVarsCount; i++) {
                        FormFieldPart fv = this
                                .getFieldVar(i);

                        fv.setDispositionName(StringUtil5.normalize(fv.getName()));

                        // Binary field data is replaced by an empty string before the part is
                        // added.
                        if (fv.isBinary()) {
                            fv.setData("");
                        }

                        fv.setEncoding(0);

                        fv.setPartId("");

                        parts.add(fv);
                    }

                    for (int i = 0; i < fileVarsCount; i++) {
                        FormDataPart fv = this
                                .getFileVar(i);

                        // A file part with no content type is sent as application/octet-stream.
                        if (fv.getContentType().length() == 0) {
                            fv.setContentType("application/octet-stream");
                        }

                        // Without a content id the part gets transfer mode 4 and an empty file
                        // name; otherwise its content id becomes the file name.
                        if (fv.getContentId().length() == 0) {
                            fv.setTransferMode(4);
                            fv.setFileName("");
                        }
                        else {
                            fv.setFileName(fv.getContentId());
                        }
                        parts.add(fv);
                    }

                    // With no parts at all, no temporary file or multipart content type is set up,
                    // but the parent's action 2 still runs.
                    if (fieldVarsCount + fileVarsCount > 0) {

                        temp = BaseControl.getInstance().createTempFile();

                        this.encoder.setTempFilePath(StringUtil5
                                .normalize(temp.toString()));
                        // The encoder runs action 3 against the temp file path just given, and the
                        // content type then quotes that encoder's boundary: for boundary B it is
                        // multipart/form-data; boundary="B".
                        this.encoder.runAction(3);

                        this.setContentType("multipart/form-data; boundary=\""
                                + this.encoder.getBoundary() + "\"");
                        this.setAttachedFile(temp.toString());
                    }

                    super.performAction(2);
                    break;
                }
                case 2: {
                    this.setFieldCount(0);
                    this.fileVars.clear();
                    super.performAction(4);
                    break;
                }
            }

        }
        finally {

            // The temp file is deleted even when sending throws; a failure here is reported
            // through reportError with code 304 instead of being thrown.
            if (temp != null) {
                try {
                    temp.delete();
                }
                catch (Exception e) {
                    this.reportError(new ServiceException(304,
                            "Could not delete temporary file \""
                                    + temp.getName() + "\"."));
                }
            }

            synchronized (lock) {
                try {
                    // A pending error with code 201 closes the connection before the error is
                    // thrown; close errors are ignored.
                    if (this.lastError != null) {

                        if (this.lastError.getCode() == 201) {
                            try {
                                this.changeConnection(false, false);
                            }
                            catch (ComponentException e) {
                                // keep going
                            }
                        }
                        this.throwPendingErrors();
                    }
                }
                finally {
                    // This inner finally clears the busy state and calls finishAction even when
                    // throwPendingErrors throws.
                    this.state = 0x00;
                    this.finishAction();
                }
            }
        }
    }

    @Override
    public void fireStatus(int code, String description) {
        if (this.listener != null) {
            this.listener.fireStatus(code, description);
        }
    }

    @Override
    public void fireSslStatus(String name, int encoded, String value, String charset) {
        if (this.listener != null) {
            this.listener.fireHeader(name, encoded, value);
        }
    }

    @Override
    public void fireRedirect(String label, boolean[] values) {
        if (this.listener != null) {
            this.listener.fireFlags(label, values);
        }
    }

    @Override
    public void fireConnectionStatus(int errorCode, String errorMessage) {
        // The parent is notified first, and then the listener receives the same code and message
        // through fireError.
        super.fireConnectionStatus(errorCode, errorMessage);
        if (this.listener != null) {
            this.listener.fireError(errorCode, errorMessage);
        }
    }

    @Override
    public void fireError(int code, String description) {
        if (this.listener != null) {
            this.listener.fireNotice(code, description);
        }
    }

    /**
     * Header and cookie events are dropped while an error is pending.
     */
    @Override
    public void fireHeader(String name, String value) {
        if (listener != null && lastError == null) {
            this.listener.fireProperty(name, value);
        }
    }

    @Override
    public void fireSetCookie(String name, String value, String schema, String table, String column, boolean cleanup) {
        if (this.listener != null && this.lastError == null) {
            this.listener.fireFieldValue(name, value, schema, table, column, cleanup);
        }
    }

    @Override
    public void fireStartTransfer(int percentMax100) {
        if (this.listener != null) {
            // A start value of 0 is reported as 0 percent; any other value goes to
            // fireTransferStart.
            if (percentMax100 == 0)
                this.listener.firePercent(0);
            else
                this.listener.fireTransferStart(percentMax100);
        }
    }

    @Override
    public void fireTransfer(int idx, long amount, byte[] chunk) {
        if (this.listener != null) {
            // The percentage comes from this index's transferProgress entry; index 0 reports it
            // through firePercent, and other indexes also pass the amount and chunk to
            // fireTransferData.
            int percent = this.transferProgress[idx].percent(amount);
            if (idx == 0) {
                this.listener.firePercent(percent);
            }
            else {
                this.listener.fireTransferData(idx, amount, percent, chunk);
            }
        }
    }

    @Override
    public void fireEndTransfer(int idx) {
        if (this.listener != null) {
            // Index 0 ends as 100 percent; other indexes report fireTransferEnd.
            if (idx == 0)
                this.listener.firePercent(100);
            else
                this.listener.fireTransferEnd(idx);
        }
    }

    @Override
    public void fireLog(int cmd, String name, String value) {
        if (this.listener != null) {
            this.listener.fireEvent(cmd, name, value);
        }
    }

    @Override
    public void fireStatusLine(String vscheme, int schema, String filePath) {
        if (this.listener != null) {
            this.listener.fireChunk(vscheme, schema, filePath);
        }
    }
}

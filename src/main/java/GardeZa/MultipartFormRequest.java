/*
 * Builds and sends multipart/form-data requests on top of AbstractRequest. Form fields and file
 * parts collect in two Vectors, which execute copies into the MultipartEngine's part list. It then
 * sets a temporary file's path as the request input and runs the superclass send, deleting the
 * file and clearing the busy state afterwards. getUrl, headUrl, postUrl and deleteUrl skip that
 * assembly and call the superclass directly. Events are relayed to a ProcessListener when the
 * constructor's engine object implements one.
 */
package GardeZa;

import java.io.File;
import java.util.Vector;

public class MultipartFormRequest extends AbstractRequest {
    protected MultipartEngine engine;
    /**
     * Code of the action in progress, 0 when idle; guarded by lock and reset in runAction's
     * finally block, so an overlapping call fails with 532.
     */
    private int currentAction = 0;
    /**
     * Set only when the constructor's engine object implements ProcessListener; while null every
     * fire method below does nothing.
     */
    private ProcessListener listener;
    private Vector fileVars = new Vector();
    
    private Vector formVars = new Vector();

    /** Makes the temporary file the multipart body is written to. */
    private static final SocketOps tempFileFactory = new SocketFactory();

    public MultipartFormRequest (Object engineObject, Object requestObject) {
        super(engineObject, requestObject);
        if (engineObject instanceof ProcessListener) {
            listener = (ProcessListener)engineObject;
        }
        engine = new MultipartEngine(null, requestObject);
        engine.setFlagEnabled(false);
        engine.setLimit(-1);
    }

    @Override
    public void close (boolean hard) {
        if (engine != null) {
            engine.close();
        }
        super.close(hard);
    }

    @Override
    protected String getOrSetProperty (ConfigEntry option) throws CryptoException2 {
        // DontFoldHeaders is resolved by the engine. For FileVarContentTransferEncoding the
        // option's integer value selects the file part: a bare option reads that part's encoding
        // name, and any other sets the part's content from the value and returns an empty string.
        // Other keys go to the superclass.
        if (option.matchesKey("DontFoldHeaders")) {
            return engine.resolveOption(option);
        }
        else if (option.matchesKey("FileVarContentTransferEncoding")) {
            int index = option.getIntValue();
            if (option.isBare()) {
                return getFileVar(index).getTransferEncodingName();
            }
            else {
                getFileVar(index).setContent(option.getValue());
                return "";
            }
        }
        return super.getOrSetProperty(option);
    }

    public void addFile (String fieldName, String fileName) throws CryptoException2 {
        fileVars.add(new FileVar(fieldName, fileName, null, null));
    }

    public void addFormField (String name, String value) throws CryptoException2 {
        formVars.add(new FormVar(name, value));
    }

    /**
     * Action codes for runAction: 0 connects, 1 builds and posts the body, 2 clears the parts;
     * they differ from the superclass's codes.
     */
    @Override
    public void finish () throws CryptoException2 {
        performAction(0);
    }

    @Override
    public void cancel () throws CryptoException2 {
        performAction(2);
    }

    public void execute () throws CryptoException2 {
        performAction(1);
    }

    public void executeTo (String url) throws CryptoException2 {
        setUrl(url);
        performAction(1);
    }

    public FormVar getFormVar (int index) throws CryptoException2 {
        ensureFormVar(index);
        return (FormVar)formVars.elementAt(index);
    }

    /**
     * Accepts 0 to size-1 and throws code 202 otherwise; a null slot is filled with a new FormVar,
     * so getFormVar returns a usable object.
     */
    void ensureFormVar (int index) throws CryptoException2 {
        if ((index < 0) || (index >= formVars.size())) {
            throw new CryptoException2(202, "Invalid FormVarIndex.");
        }
        Object obj = formVars.elementAt(index);
        if (obj == null) {
            formVars.setElementAt(new FormVar(), index);
        }
    }

    public Vector getFormVars () {
        return formVars;
    }

    public int getFormVarCount () {
        return formVars.size();
    }

    /**
     * Vector.setSize truncates or pads with nulls, e.g. size 2 set to 4 adds two null slots that
     * ensureFormVar fills later; cancel passes 0.
     */
    private void setFormVarCount (int value) throws CryptoException2 {
        if (value < 0) {
            throw new CryptoException2(202, "Invalid FormVarCount.");
        }
        formVars.setSize(value);
    }

    public FileVar getFileVar (int index) throws CryptoException2 {
        ensureFileVar(index);
        return (FileVar)fileVars.elementAt(index);
    }

    void ensureFileVar (int index) throws CryptoException2 {
        if ((index < 0) || (index >= fileVars.size())) {
            throw new CryptoException2(202, "Invalid FileVarIndex.");
        }
        Object obj = fileVars.elementAt(index);
        if (obj == null) {
            fileVars.setElementAt(new FileVar(), index);
        }
    }

    public Vector getFileVars () {
        return fileVars;
    }

    public int getFileVarCount () {
        return fileVars.size();
    }

    /**
     * Only grows the list by appending new FileVar objects; e.g. size 2 and value 5 adds three,
     * while a smaller value changes nothing.
     */
    private void setFileVarCount (int value) throws CryptoException2 {
        if (value < 0) {
            throw new CryptoException2(202, "Invalid FileVarCount.");
        }
        if (value > fileVars.size()) {
            for (int index = fileVars.size(); index < value; index++) {
                fileVars.add(new FileVar());
            }
        }
    }

    @Override
    public void performAction (int flags) throws CryptoException2 {
        runAction(flags);
    }

    /**
     * Calls superclass code 1 directly, bypassing runAction: no busy check, multipart body or
     * cleanup. headUrl, postUrl and deleteUrl use 3, 2 and 6.
     */
    @Override
    public void getUrl (String url) throws CryptoException2 {
        setUrl(url);
        super.performAction(1);
    }

    @Override
    public void headUrl (String url) throws CryptoException2 {
        setUrl(url);
        super.performAction(3);
    }

    @Override
    public void postUrl (String url) throws CryptoException2 {
        setUrl(url);
        super.performAction(2);
    }

    @Override
    public void deleteUrl (String url) throws CryptoException2 {
        setUrl(url);
        super.performAction(6);
    }

    private void runAction (int action) throws CryptoException2 {
        // Action 0 connects immediately, without the busy check or the cleanup in the finally
        // block.
        if (action == 0) {
            connect(false);
            return;
        }
        File file = null;
        synchronized (lock) {
            if (currentAction != 0) {
                throw new CryptoException2(532, "Busy performing current action.");
            }
            resetTimers();
            currentAction = action;
        }
        try {
            switch (action) {
                case 1: {
                    // The engine is put in state 5 while parts are collected and in state 3 once a
                    // boundary is set; the second happens only when at least one part exists.
                    engine.setState(5);
                    int formVars = getFormVarCount();
                    int fileVars = getFileVarCount();
                    Vector parts = engine.getParts();
                    for (int index = 0; index < formVars; index++) {
                        FormVar formVar = getFormVar(index);
                        // Each form value passes through settings.encode, loses any file content,
                        // and is sent with transfer mode 0 and an empty file name.
                        formVar.setValue(settings.encode(formVar.getValue()));
                        if (formVar.isFile()) {
                            formVar.setContent("");
                        }
                        formVar.setTransferMode(0);
                        formVar.setFileName("");
                        parts.add(formVar);
                    }
                    for (int i = 0; i < fileVars; i++) {
                        FileVar fileVar = getFileVar(i);
                        // A file part with an empty content type defaults to
                        // application/octet-stream; one with an empty file name gets transfer mode
                        // 4.
                        if (fileVar.getContentType().length() == 0) {
                            fileVar.setContentType("application/octet-stream");
                        }
                        if (fileVar.getFileName().length() == 0) {
                            fileVar.setTransferMode(4);
                            fileVar.setFileName("");
                        }
                        else {
                            fileVar.setFileName(fileVar.getFileName());
                        }
                        parts.add(fileVar);
                    }
                    // With no parts no temporary file is made and the content type is left alone,
                    // but the post is still sent. Otherwise the boundary is encoded from that
                    // run's temporary file path.
                    if (formVars + fileVars > 0) {
                        file = MultipartFormRequest.tempFileFactory.createTempFile();
                        engine.setBoundary(StringUtil4.encodeName(file.toString()));
                        engine.setState(3);
                        setContentType("multipart/form-data; boundary=\"" + engine.getBoundary() + "\"");
                        setInputPath(file.toString());
                    }
                    super.performAction(2);
                    break;
                }
                case 2: {
                    setFormVarCount(0);
                    fileVars.clear();
                    super.performAction(4);
                    break;
                }
            }
        }
        finally {
            // Deletion runs even when the request threw; an exception from it goes to reportError
            // with code 304 instead of being thrown, keeping the request's own outcome.
            if (file != null) {
                try {
                    file.delete();
                }
                catch (Exception ex) {
                    reportError(new ApiException(304, "Could not delete temporary file \"" + file.getName() + "\"."));
                }
            }
            synchronized (lock) {
                try {
                    // A pending error is always rethrown by throwLastError; for code 201
                    // connectInternal(false, false) runs first and any ApiException from it is
                    // ignored.
                    if (lastError != null) {
                        if (lastError.getCode() == 201) {
                            try {
                                connectInternal(false, false);
                            }
                            catch (ApiException ex) {}
                        }
                        throwLastError();
                    }
                }
                finally {
                    // Runs even when throwLastError throws, so a failed action does not leave the
                    // request reporting busy (532).
                    currentAction = 0;
                    releaseResources();
                }
            }
        }
    }

    @Override
    public void fireConnected (int status, String message) {
        if (listener != null) {
            listener.notifyError(status, message);
        }
    }

    @Override
    public void fireConnectionStatus (String identifier, int count, String item, String extra) {
        if (listener != null) {
            listener.notifyItem(identifier, count, item);
        }
    }

    @Override
    public void fireRedirect (String identifier, boolean[] flags) {
        if (listener != null) {
            listener.notifyFlags(identifier, flags);
        }
    }

    @Override
    public void fireDisconnected (int size, String message) {
        super.fireDisconnected(size, message);
        if (listener != null) {
            listener.notifyWarning(size, message);
        }
    }

    @Override
    public void fireError (int webStatus, String message) {
        if (listener != null) {
            listener.notifyStatus(webStatus, message);
        }
    }

    @Override
    public void fireHeader (String identifier, String value) {
        // Values and details reach the listener only while no error is pending.
        if ((listener != null) && (lastError == null)) {
            listener.notifyValue(identifier, value);
        }
    }

    @Override
    public void fireSetCookie (String identifier1, String identifier2, String identifier3, String identifier4, String value, boolean finished) {
        if ((listener != null) && (lastError == null)) {
            listener.notifyDetail(identifier1, identifier2, identifier3, identifier4, value, finished);
        }
    }

    /**
     * An os of 0 starts the step count at 0; any other value is passed as a total.
     */
    @Override
    public void fireStartTransfer (int os) {
        if (listener != null) {
            if (os == 0) {
                listener.notifyStep(0);
            }
            else {
                listener.notifyStepTotal(os);
            }
        }
    }

    /**
     * The percentage comes from transferProgress at this type, which must be a valid index. Type 0
     * reports only the step; others also pass bytes and data.
     */
    @Override
    public void fireTransfer (int type, long bytes, byte[] data) {
        if (listener != null) {
            int steps = transferProgress[type].percentOf(bytes);
            if (type == 0) {
                listener.notifyStep(steps);
            }
            else {
                listener.notifyData(type, bytes, steps, data);
            }
        }
    }

    /**
     * A total of 0 closes the step count at 100, pairing with the 0 sent by fireStartTransfer;
     * other totals go to notifyCountValue.
     */
    @Override
    public void fireEndTransfer (int total) {
        if (listener != null) {
            if (total == 0) {
                listener.notifyStep(100);
            }
            else {
                listener.notifyCountValue(total);
            }
        }
    }

    @Override
    public void fireLog (int type, String token, String data) {
        if (listener != null) {
            listener.notifyEvent(type, token, data);
        }
    }

    @Override
    public void fireStatus (String name, int index, String content) {
        if (listener != null) {
            listener.notifyEntry(name, index, content);
        }
    }

}

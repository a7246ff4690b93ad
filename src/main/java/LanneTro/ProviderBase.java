package LanneTro;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Wraps the shared server context and a per-instance parameter source
 * used to execute scripts and procedures.
 */
public abstract class ProviderBase {
    /**
     * Plain integer constants whose values equal their names; nothing in this class reads them.
     */
    public static final int CONST_6 = 6;
    public static final int CONST_7 = 7;
    public static final int CONST_4 = 4;
    public static final int CONST_2 = 2;
    public static final int CONST_3 = 3;
    public static final int CONST_1 = 1;
    public static final int CONST_8 = 8;
    /**
     * Cached result of getInstanceId(): null means no lookup has run yet, and an empty string
     * means the lookup ran and found no ID.
     */
    public static String instanceId = null;

    public static boolean debugEnabled = false;
    public static boolean traceEnabled = false;

    public TokenStore params = null;

    /**
     * One static context is shared by every instance, so each new constructor call replaces it for
     * all existing objects.
     */
    static ServerContext serverContext = null;

    private Vector results = null;
    private boolean keepResults = false;

    private void initServerContext(String webroot, String libpath,
                                   ClassResolver classResolver) throws FunctionException {
        // Locks on an interned string literal, so every caller in the JVM that locks the same
        // literal shares this monitor. Only the assignment is guarded; readers of serverContext
        // take no lock.
        synchronized ("v2") {
            serverContext = new ServerContext(webroot, libpath);
            serverContext.setListener(classResolver);
        }
    }

    public void setDebugEnabled(boolean debugEnabled) {
        ProviderBase.debugEnabled = debugEnabled;
    }

    public void setTraceEnabled(boolean traceEnabled) {
        ProviderBase.traceEnabled = traceEnabled;
    }

    /**
     * Tries to get the instance ID of the current EC2 host. If the current
     * machine is not running on an EC2 instance, the ID is an empty string.
     *
     * @return the instance ID
     */
    public static String getInstanceId() {
        // The lookup runs at most once, because both the empty-reply path and the failure path set
        // instanceId to "" rather than leaving it null.
        if (instanceId == null) {
            try {
                // Check if we're running on AWS EC2
                HttpClient client = new HttpClient(null, new Object());
                // Keeps the metadata request short so the call doesn't hang when the host is not
                // on EC2.
                client.setLevel(10);
                String path = "http://169.254.169.254/latest/meta-data/instance-id";
                client.get(path);
                String awsId = new String(client.getTransferredData()).trim();
                if (!NameUtils.isBlank(awsId)) {
                    instanceId = awsId;
                    // Logging is skipped when no context or session exists yet; this method is
                    // static and can run before any constructor.
                    if (serverContext != null && serverContext.getSession() != null) {
                        serverContext.getSession().log("info", "Get EC2 instance ID: " + instanceId);
                    }
                } else
                    instanceId = ""; // So we don't come in here again
            } catch (Exception ex) {
                instanceId = ""; // So we don't come in here again
                if (serverContext != null && serverContext.getSession() != null) {
                    serverContext.getSession().log("info", "This machine is not running on EC2: " + ex.getMessage());
                }
            }
        }

        return instanceId;
    }

    public ProviderBase() throws FunctionException {
        String webroot = ".";
        String libpath = null;

        // When running inside a web container, use its root and WEB-INF/lib
        ComponentDescriptor desc = RequestContext2.get();
        if (desc != null) {
            webroot = desc.resolve("~");
            libpath = NameUtils.join(NameUtils.join(webroot, "WEB-INF"), "lib");
        }

        synchronized ("v2") {
            initServerContext(webroot, libpath, (ClassResolver) null);
            // Each instance gets its own parameter source with a fresh root scope that has no
            // callback.
            this.params = serverContext.createRequest(new FormatSelector(null), null, null);
        }
    }

    public ProviderBase(String webroot, String libpath) throws FunctionException {
        synchronized ("v2") {
            initServerContext(webroot, libpath, (ClassResolver) null);
            this.params = serverContext.createRequest(new FormatSelector(null), null, null);
        }
    }

    public ProviderBase(String webroot, String libpath,
                        ClassResolver classResolver) throws FunctionException {
        synchronized ("v2") {
            initServerContext(webroot, libpath, classResolver);
            this.params = serverContext.createRequest(new FormatSelector(null), null, null);
        }
    }

    /**
     * Reset this object
     */
    public void reset() {
        // Replaces the parameter source with a fresh one on the same shared context, and drops the
        // kept results.
        params = serverContext.createRequest(new FormatSelector(null), null, null);
        results = null;
    }

    /**
     * Returns the parameter source associated with this object.
     */
    public TokenStore getParams() {
        return params;
    }

    public MetadataRow getMetadata() {
        return this.params.getMetadata();
    }


    public int compileFile(String file) throws IOException, FunctionException {
        int result = 0;

        // If the target directory does not exist, we'll create it
        File d = new File(file);
        // The path given for the compile target is created as a directory, including any missing
        // parents, when it does not exist.
        if (!d.exists()) {
            d.mkdirs();
        }

        // Now, get the context from the datasource for this run...
        RequestContext context = ((ConnectionHandle) params).getContext();
        TemplateCompiler compiler = new TemplateCompiler(file, context);
        result = compiler.compile();
        // finish() is called only when compile() returns normally; if compile() throws, finish()
        // is never reached.
        compiler.finish();

        return result;
    }

    public void executeWithMap(Hashtable rq) throws FunctionException {
        this.serverContext.executeWithMap(this.params, rq);
    }

    public void setItem(MetadataRow p) {
        RequestContext requestContext = ((ConnectionHandle) params).getContext();
        requestContext.pushSession(((ItemView) p).getItem());
    }

    public void setOutputEncoding(String encoding) {
        RequestContext reqContext = ((ConnectionHandle) params).getContext();
        reqContext.options.outputEncoding = encoding;
    }


    public void setInputValues(MetadataRow values) throws FunctionException {
        this.serverContext.setInputValues(this.params, values);
    }

    public void writeOutput(HttpServletRequest request) throws FunctionException {
        ComponentDescriptor descriptor = RequestContext2.get();
        // Throws NullPointerException when called outside a web request, because
        // RequestContext2.get() then returns null. The request argument is not used.
        this.serverContext.writeOutput(this.params, descriptor.getConfig());
    }

    public void writeResultOnce(HttpServletRequest request) throws FunctionException {
        this.serverContext.writeResult(this.params, RequestContext2.get().getConfig(), false);
    }

    public void writeResult(HttpServletRequest request, boolean flush) throws FunctionException {
        this.serverContext.writeResult(this.params, RequestContext2.get().getConfig(), flush);
    }

    public MetadataRow getOutputParams() {
        return this.params.getOutputParams();
    }

    public MetadataRow getInputParams() {
        return this.params.getInputParams();
    }

    public MetadataRow getMetaParams() {
        return this.params.getMetaParams();
    }

    /**
     * Set the stream that receives the response.
     *
     * @param stream
     */
    public void setOutputStream(OutputStream stream) {
        ((ConnectionHandle) this.params).getContext().responseStream = stream;
    }

    /**
     * Installs a new root scope that passes its records to the given callback.
     */
    public void setRootCallback(RecordConsumer callback) {
        ((ConnectionHandle) this.params).getContext()
                .setRootCallback(new FormatSelector(callback));
    }

    /**
     * Registers each attribute by name in the request context.
     *
     * @param attributes
     */
    public void addAttributes(CipherSpecBase attributes[]) {
        RequestContext requestContext = ((ConnectionHandle) this.params).getContext();

        for (int i = 0; i < attributes.length; i++) {
            CipherSpecBase cipher = attributes[i];
            // A name is added to attributeNames for every array entry, so a duplicate name is
            // listed twice, while the later entry replaces the earlier one in the items map.
            requestContext.options.attributeNames.add(cipher.getName());

            requestContext.getItems().put(cipher.getName(), new ItemAttributes(cipher));
        }
    }

    /**
     * Apply codec settings to the current request context. The feed settings
     * are registered only when a path is given; the other options are set
     * where they are not null.
     *
     * @param opts the codec settings.
     */
    public void applyCodec(Codec opts) {
        RequestContext cur = ((ConnectionHandle) this.params).getContext();
        FeedConfig feedConfig = new FeedConfig();

        // Feed settings are registered only when a path is given. Options left null in opts keep
        // their current values instead of being cleared.
        if (opts.path != null) {
            feedConfig.name = opts.name;
            feedConfig.type = opts.type;
            feedConfig.version = opts.version;
            feedConfig.path = opts.path;
            feedConfig.owner = opts.owner;
            feedConfig.group = opts.group;
            feedConfig.size = opts.size;
            feedConfig.limit = opts.limit;

            cur.register(feedConfig);
        }

        if (opts.format != null)
            cur.options.format = opts.format;
        if (opts.encoding != null)
            cur.options.encoding = opts.encoding;
        if (opts.mimeType != null)
            cur.options.mimeType = opts.mimeType;
        if (opts.charset != null)
            cur.options.charset = opts.charset;
        if (opts.template != null)
            cur.options.template = opts.template;
        if (opts.header != null)
            cur.options.header = opts.header;
        if (opts.footer != null)
            cur.options.footer = opts.footer;
        if (opts.separator != null)
            cur.options.separator = opts.separator;
    }

    public void attachOutputStream(OutputStream stream) {
        ((ConnectionHandle) this.params).getContext().setOutputStream(stream);
    }

    /**
     * Return the results of the last call, or null if none were kept.
     */
    public MetadataRow[] getCallableResults() {
        // Null means no script or procedure has run since construction or reset(); otherwise it
        // holds a snapshot of what the last run kept.
        if (this.results == null)
            return null;

        MetadataRow[] rs = new MetadataRow[this.results.size()];
        for (int i = 0; i < results.size(); i++)
            rs[i] = (MetadataRow) results.get(i);

        return rs;
    }

    /**
     * Tell the root scope to keep the results of later calls, for later access.
     * By default they are not kept.
     */
    public void setKeepResults(boolean keep) {
        this.keepResults = keep;
    }

    /**
     * Execute the given script. Errors are logged and recorded in the root scope
     * instead of being thrown.
     */
    public void executeScript(String c) throws FunctionException {
        RequestContext requestRoot = ((ConnectionHandle) this.params).getContext();
        FormatSelector rscope = (FormatSelector) requestRoot.getRootCallback();

        // Default connection doesn't keep results. If you want that, set this on
        if (this.keepResults)
            rscope.setBuffering(this.keepResults);

        try {
            this.params.execute(c);
        } catch (Throwable ex) {
            logError(c, null, ex);
            FunctionException re = new FunctionException(
                    ex instanceof FunctionException ?
                            ((FunctionException) ex).getCode() : "",
                    ex.getMessage(), ex);
            rscope.handleError(requestRoot, re);
        } finally {
            // Runs on both success and failure: the results are taken first, then process() finishes
            // the root scope, so the order of these two lines matters.
            this.results = rscope.getBuffer();
            rscope.process(requestRoot);
        }
    }

    /**
     * Run a procedure call through the current connection. Errors are logged and
     * recorded in the root scope instead of being thrown.
     *
     * @param cp the procedure call
     */
    public void runProcedure(ProcedureCall cp) throws FunctionException {
        RequestContext requestRoot = ((ConnectionHandle) this.params).getContext();
        FormatSelector rscope = (FormatSelector) requestRoot.getRootCallback();

        // Default connection doesn't keep results. If you want that, set this on
        if (this.keepResults)
            rscope.setBuffering(this.keepResults);

        try {
            ((ConnectionHandle) this.params).executeProcedure(cp);
        } catch (FunctionException re) {
            logError(cp.getClass().toString(), null, re);
            rscope.handleError(requestRoot, re);
        } finally {
            this.results = rscope.getBuffer();
            rscope.process(requestRoot);
        }
    }

    /**
     * Write the compile result of the string to the output stream, if one is set.
     *
     * @param str the source of request
     * @throws FunctionException if the write fails
     */
    public void compileSource(String str) throws FunctionException {
        writeCompileResult(str, null, null);
    }

    public void writeCompileResult(String str, String prefix) throws FunctionException {
        writeCompileResult(str, prefix, null);
    }

    public void writeCompileResult(String str, String prefix, String guid) throws FunctionException {

        RequestContext requestRoot = ((ConnectionHandle) this.params).getContext();
        // When no output stream is set, nothing is written and no error is raised.
        if (requestRoot.getOutputStream() != null) {
            try {
                requestRoot.getOutputStream().write(StringUtil4.toBytes(requestRoot.transformString(str, prefix, guid)));
            } catch (IOException ex) {
                throw new FunctionException("rsb:compile", "Could not write the compile result to output stream. The write failed because of the following error. " + ExceptionUtil.messageOf(ex));
            }
        }
    }

    /**
     * Record an exception to the session log, if there is a session.
     *
     * @param endpoint
     * @param e
     */
    public void logException(String endpoint, Exception e) {
        if (serverContext != null && this.serverContext.getSession() != null) {
            this.serverContext.getSession().logException(endpoint, e);
        }
    }

    public void logError(String endpoint, String source, Throwable e) {
        if (serverContext != null && this.serverContext.getSession() != null) {
            this.serverContext.getSession().logError(endpoint, source, e);
        }
    }

    /**
     * Log the given message to the session log, if there is a session.
     *
     * @param type    the message type
     * @param message the message.
     */
    public void logMessage(String type, String message, String dump) {
        if (serverContext != null && this.serverContext.getSession() != null) {
            this.serverContext.getSession().logMessage(type, message, dump);
        }
    }

    public void close() {
        this.serverContext.close();
    }

    public void logRequest() {
        ComponentDescriptor descriptor = RequestContext2.get();
        if (descriptor != null) {
            ODataAnnotations entry = new ODataAnnotations();
            RequestInfo config = descriptor.getConfig();

            // Checked inside the descriptor branch, so no entry is sent when there is no
            // transport.
            if (serverContext == null || serverContext.getTransport() == null) {
                return;
            }

            entry.put("timestamp", ProviderLogger.currentTimestamp());
            entry.put("method", config.getMethod());
            entry.put("remoteip", config.getRemoteIp());
            entry.put("user", descriptor.getDescription());
            entry.put("url", config.getUrl());

            // Strip leading slashes from the script path
            String path = config.getPath();
            // Strips every leading slash: "//a/b" becomes "a/b" and "/" becomes "". Throws if
            // getPath() returns null.
            while (path.startsWith("/")) {
                if (path.length() > 1)
                    path = path.substring(1);
                else
                    path = "";
            }

            entry.put("script", path);
            entry.put("bytes", "" + config.getContentLength());

            serverContext.getTransport().fire(ServerContext.PROFILE_KEY, entry, null);
        }
    }

    public static String getConfigPath() {
        // Returns an empty string when no context has been created yet.
        return (serverContext == null) ? "" : serverContext.getConfigPath();
    }
}

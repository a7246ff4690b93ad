package GardeZa;

import java.util.Hashtable;

/**
 * The script host of the CSV engine: wraps the shared operation runner and a per-instance session
 * in which the provider's scripts and operations run.
 */
public class CsvProvider {
    /**
     * Cached result of getInstanceId(): null means no lookup has run yet, and an empty string
     * means the lookup ran and found no ID.
     */
    public static String instanceId = null;

    /**
     * One static runner is shared by every instance, so each new constructor call replaces it for
     * all existing objects.
     */
    static Operation3 serverContext = null;

    private TableAccessor context = null;

    private void initServerContext(String webroot, String libpath,
                                   ClassResolver classResolver) throws ApiException2 {
        synchronized ("v2") {
            serverContext = new Operation3(webroot, libpath);
            serverContext.setEventListener(classResolver);
        }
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
                HttpConnection client = new HttpConnection(null, new Object());
                // Keeps the metadata request short so the call doesn't hang when the host is not
                // on EC2.
                client.setRetryCount(10);
                String path = "http://169.254.169.254/latest/meta-data/instance-id";
                client.getUrl(path);
                String awsId = new String(client.getTransferredData()).trim();
                if (!StringUtil.isBlank(awsId)) {
                    instanceId = awsId;
                    if (serverContext != null && serverContext.getProtocolHandler() != null) {
                        serverContext.getProtocolHandler().logMessage("info", "Get EC2 instance ID: " + instanceId);
                    }
                } else
                    instanceId = ""; // So we don't come in here again
            } catch (Exception ex) {
                instanceId = ""; // So we don't come in here again
                if (serverContext != null && serverContext.getProtocolHandler() != null) {
                    serverContext.getProtocolHandler().logMessage("info", "This machine is not running on EC2: " + ex.getMessage());
                }
            }
        }

        return instanceId;
    }

    public CsvProvider() throws ApiException2 {
        String webroot = ".";
        String libpath = null;

        // When running inside a web container, use its root and WEB-INF/lib
        RequestScope scope = RequestContext2.current();
        if (scope != null && scope.getContext() != null) {
            webroot = scope.getContext().getRealPath("/");
            libpath = StringUtil.combinePath(StringUtil.combinePath(webroot, "WEB-INF"), "lib");
        }

        synchronized ("v2") {
            initServerContext(webroot, libpath, (ClassResolver) null);
            this.context = serverContext.createContext(new EventForwarder2(null), null, null);
        }
    }

    public CsvProvider(String webroot, String libpath,
                       ClassResolver classResolver) throws ApiException2 {
        synchronized ("v2") {
            initServerContext(webroot, libpath, classResolver);
            this.context = serverContext.createContext(new EventForwarder2(null), null, null);
        }
    }

    /**
     * Reset this object: the session is replaced with a fresh one on the same shared runner.
     */
    public void clear() {
        context = serverContext.createContext(new EventForwarder2(null), null, null);
    }

    public void refresh() { clear(); }

    /**
     * Returns the session associated with this object.
     */
    public TableAccessor getContext() {
        return context;
    }

    public TableAccessor getRuntime() { return getContext(); }

    public TableAccessor getScriptContext() { return getContext(); }

    /**
     * Passes the given values to the session as the input of the request.
     */
    public void setFormFields(Hashtable rq) throws ApiException2 {
        serverContext.execute(this.context, rq);
    }

    public void setHeaders(Hashtable rq) throws ApiException2 { setFormFields(rq); }

    /**
     * Sends the rows the session's scripts hand on to the given hook, each as a copy: the item a
     * script pushes is emptied and refilled for its next row.
     */
    public void addHook(final ContextHook hook) {
        ((RsbContext) this.context).getRequestContext()
                .pushHandler(new EventForwarder2(new RowConsumer() {
                    public void handle(ConnectionSettings4 row) throws ApiException2 {
                        hook.accept(new BusItemAdapter(RsbItem.copyItem(((BusItemAdapter) row).getBus(), false)));
                    }
                }));
    }

    public void setCollector(ContextHook collector) { addHook(collector); }

    /**
     * Registers each provider by name in the session, as an item whose attributes are the
     * provider's values.
     */
    public void setFunctionProviders(FunctionProvider providers[]) {
        RequestContext requestContext = ((RsbContext) this.context).getRequestContext();

        for (int i = 0; i < providers.length; i++) {
            FunctionProvider provider = providers[i];
            requestContext.options.names.add(provider.getName());

            requestContext.getItems().put(provider.getName(), new StoreItem(provider));
        }
    }

    /**
     * Runs the given operation in the session.
     */
    public void apply(ExpressionSource expression) throws ApiException2 {
        this.context.invoke(expression);
    }
}

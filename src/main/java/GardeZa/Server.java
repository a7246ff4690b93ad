/*
 * Runs the TDS server on top of RowFetcher and keeps its setup lists. createDatabase stores one
 * grant entry per database name, addGrantMember adds members to it, and getGrants picks entries
 * for a context, which findGrantHandle turns into a data source through the DataSourceRegistry.
 * verifyPair checks logins against trusted pairs added with addTrustedPair. start builds the
 * built-in parameter list before activating, and createSession registers sessions and numbers them
 * under sessionLock. Statement and packet events are forwarded to the listener set by
 * setEventListener, when one is set.
 */
package GardeZa;

import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

/**
 * TDS remoting server: keeps the client sessions, the grants and the
 * trusted name/value pairs.
 **/
public class Server extends RowFetcher implements TdsService {
    public static final int MAX_WAIT = 1000;
    /**
     * Static, so session numbers are shared by every Server instance in the process.
     */
    private static int connectionSeq = 0x0001;
    private boolean started;

    /**
     * Each entry holds a database name in prefix, its connection string in suffix, its driver name
     * in label, and the granted members as list items.
     */
    private Vector<CaseInsensitiveList> grants = new Vector<>();

    private ServerInfo settings = new ServerInfo();
    /**
     * Compared by verifyPair with case-sensitive equality on both name and value.
     */
    private Vector<StringPair> trustedPairs = new Vector<>();

    private ParameterList database;

    private boolean enableGrant = true;

    private BlockCipher listener10;

    private DataSourceRegistry dispatcher;

    private Logger3 errorHandler;
    private static String productName = "TDS";
    private static Object lock = new Object();

    private static String serviceName = "Examplesoft TDS Daemon";

    public static TSqlParser log = new TSqlParser();

    public Server(Object host) {
        super(host, lock);
        started = false;
        setServerMode(2);
        dispatcher = new DataSourceRegistry();
    }

    @Override
    public void setEventListener(BlockCipher listener) {
        listener10 = listener;
    }

    public void setListener(BlockCipher listener) { setEventListener(listener); }

    /** Starts the server. */
    public void connect() throws ErrorUtil { start(); }

    /** Adds a trusted name/value pair. */
    public void addUser(String name, String value) throws Exception { addTrustedPair(name, value); }

    /** Adds a database: its name, connection string and driver name. */
    public void addDatabase(String name, String value, String host) throws ErrorUtil { createDatabase(name, value, host); }

    /** Adds a member to the grant of this prefix. */
    public void addGrant(String name, String value, int scope) throws Exception { addGrantMember(name, value, scope); }


    @Override
    public String getProductName() {
        return productName;
    }

    @Override
    public void start() throws ErrorUtil {
        // A repeat call returns at once; if setActive throws, started stays false and a later
        // start rebuilds the parameter list.
        if (started) {
            return;
        }
        initDatabase();
        try {

            setActive(true);
            started = true;
        } catch (ErrorUtil e) {
            throw new ErrorUtil(ErrorUtil.describe(e));
        }
    }

    @Override
    public void shutdown() {
        // Each session is removed from the table before it is closed; data sources are released
        // only after all sessions are closed, and the base shutdown runs last.
        Enumeration e = sessions.keys();

        while (e.hasMoreElements()) {
            String s = (String) e.nextElement();
            TdsSession i = (TdsSession) sessions.remove(s);
            i.close();
        }

        dispatcher.releaseAll();

        super.shutdown();
    }


    @Override
    public void createDatabase(String pvDatabase, String pvConnectionString, String pvDriverName) throws ErrorUtil {
        // Names are unique ignoring case, so adding "Sales" after "sales" throws the duplicate
        // error.
        if (pvDatabase == null || pvDatabase.equals("")) {
            throw new ErrorUtil(MessageFormatter2.missingGrantName);
        }

        if (findEntry(pvDatabase) != null) {
            throw new ErrorUtil(MessageFormatter2.duplicateGrant(pvDatabase));
        }

        CaseInsensitiveList l = new CaseInsensitiveList();
        l.prefix = pvDatabase;
        l.suffix = pvConnectionString;
        l.label = pvDriverName;
        grants.add(l);
    }

    @Override
    public void addTrustedPair(String pvName, String pvValue) throws Exception {
        // Empty and null names or values are rejected; duplicate pairs are accepted and simply
        // stored again.
        if (pvName == null || pvName.equals("")) {
            throw new ErrorUtil(MessageFormatter2.missingName);
        }

        if (pvValue == null || pvValue.equals("")) {
            throw new ErrorUtil(MessageFormatter2.missingValue);
        }

        StringPair p = new StringPair();
        p.name = pvName;
        p.value = pvValue;
        trustedPairs.add(p);
    }

    @Override
    public void loadSettings(String rs) throws Exception {
        super.parseSettings(rs);
    }

    @Override
    public void setProperty(String pvKey, Object pvValue) throws Exception {
        // Keys match ignoring case. The port, keep-alive and connection values must be Integer
        // objects, while ProgramName and EnableGrant take strings; EnableGrant defaults to false
        // when it cannot be read.
        if (StringUtil.equalsIgnoreCase(pvKey, "ProgramName")) {
            settings.product = (String) pvValue;
        } else if (StringUtil.equalsIgnoreCase(pvKey, "EnableGrant")) {
            enableGrant = StringUtil.toBoolean((String) pvValue, false);
        } else if (StringUtil.equalsIgnoreCase(pvKey, "ListeningPort")) {
            setPort((Integer) pvValue);
        } else if (StringUtil.equalsIgnoreCase(pvKey, "KeepAliveTime")) {
            setKeepAliveTime(((Integer) pvValue).intValue());
        } else if (StringUtil.equalsIgnoreCase(pvKey, "MaxConnections")) {
            setMaxConnections(((Integer) pvValue).intValue());
        } else {
            // Any other key is passed on as a "key=value" line, for example Timeout=30.
            super.applySetting(new ConfigEntry(pvKey + "=" + pvValue));
        }
    }

    @Override
    public void stop() {
        stopListening();
    }

    @Override
    public void setDecoder(Object pvO) throws Exception {
        super.setDecoderConfig((KeyContainer) pvO);
    }


    @Override
    public void addGrantMember(String prefix, String value, int pnIndex) throws Exception {
        // The array is a copy, but its elements are the stored entries, so adding to one updates
        // the server's grant.
        CaseInsensitiveList[] grants = getGrantArray();

        if (grants == null || grants.length <= 0)
            return;

        for (int i = 0; i < grants.length; i++) {

            // The prefix matches ignoring case, and a prefix with no database is silently ignored.
            if (StringUtil.equalsIgnoreCase(grants[i].prefix, prefix)) {
                grants[i].add(value);
                return;
            }
        }
    }

    @Override
    public void registerDriver(String name, DriverFactory ds) {
        dispatcher.registerDriver(name, ds);
    }

    @Override
    public void setListeningPort(int tn) throws Exception {
        super.setPort(tn);
    }

    @Override
    public void setMaxConnections(int ms) {
        super.setMaxConnections(ms);
    }

    @Override
    public void setKeepAliveTime(int pnMillis) throws ErrorUtil {
        super.setKeepAliveTime(pnMillis);
    }

    @Override
    public void setBufferSize(int pnSize) throws ErrorUtil {
        super.setBufferSize(pnSize);
    }

    @Override
    public void setDebug(boolean pbDebug) throws ErrorUtil {
        super.setDebug(pbDebug);
    }

    @Override
    public void setLogger(Logger3 listener) throws Exception {
        dispatcher.setListener(listener);
        errorHandler = listener;
    }

    @Override
    public boolean isConnected(String pvServer) {
        // A server name with no connection gives false rather than an error.
        BaseSession cn = (BaseSession) getConnections().get(pvServer);
        return (cn == null ? false : cn.isOpen());
    }


    @Override
    public void checkLicense(String pvProduct, String pvName) throws Exception {
        // Only the three listed product codes pass; any other value, including null, throws the
        // formatted error naming pvName.
        if ("ENT".equals(pvProduct) || "SRRF".equals(pvProduct) || "1SRV".equals(pvProduct))
            return;

        throw TdsMessages.formatError("checkLicense", TdsMessages.format("The TDS Remoting feature is only available with the Enterprise server license of the {0}."), new Object[]{pvName});
    }


    @Override
    protected void statementStatus(String sql, int pnId, String sqlStatus) {

        // Each event method below does nothing until a listener has been set.
        if (listener10 != null) {
            listener10.statementStatus(sql, pnId, sqlStatus);
        }
    }

    @Override
    protected void statementParams(String sql, int pnId, boolean[] params) {
        if (listener10 != null) {
            listener10.statementParams(sql, pnId, params);
        }
    }

    @Override
    protected void statementMessage(String sql, int pnId, String messageLevel) {
        if (listener10 != null) {
            listener10.statementMessage(sql, pnId, messageLevel);
        }
    }

    @Override
    protected void statementColumns(String sql, int pnId, String columns) {
        if (listener10 != null) {
            listener10.statementColumns(sql, pnId, columns);
        }
    }


    public void packetReceived(String source, byte[] content) {
        if (listener10 != null) {
            listener10.packetReceived(source, content);

        }
    }


    public void packetSent(String source, byte[] content) {
        if (listener10 != null) {
            listener10.packetSent(source, content);

        }
    }


    protected void packetError(String source, byte[] content, String error, String errorImg, String details, boolean[] b) {
        if (listener10 != null) {
            listener10.packetError(source, content, error, errorImg, details, b);
        }
    }


    /**
     * Looks the data source up by the entry's driver name and connection string.
     */
    DatabaseDriver findGrantHandle(CaseInsensitiveList grant) throws ApiException2 {
        return dispatcher.getDataSource(grant.label, grant.suffix, productName);
    }

    @Override
    protected BaseSession createSession(Socket t, String pvOriginator) {
        TdsSession i = new TdsSession(this, t, pvOriginator , errorHandler);
        // Only tracked sessions are kept in the table, so shutdown closes only those; untracked
        // sessions still get a number.
        if (i.isTracked()) {
            sessions.put(pvOriginator, i);
        }

        // The lock keeps the shared static counter from giving two sessions the same number; a
        // numbering failure is logged and the session is still returned.
        synchronized (sessionLock) {
            try {
                i.setSessionId(nextSequence());
            } catch (CodecException e) {
                errorHandler.log(0, pvOriginator, ErrorUtil.describe(e));
            }
        }

        return i;
    }

    /**
     * Matches ignoring case and returns the first entry, or null when none matches.
     */
    private CaseInsensitiveList findEntry(String contextId) {
        for (CaseInsensitiveList l : grants) {
            if (contextId.equalsIgnoreCase(l.prefix)) {
                return l;
            }
        }
        return null;
    }

    public CaseInsensitiveList[] getGrants(String contextId) {
        Vector v = new Vector();

        // An empty or null context gives an empty array.
        if (grants == null || StringUtil.isEmpty(contextId))
            return (CaseInsensitiveList[]) v.toArray(new CaseInsensitiveList[0]);

        synchronized (sessionLock) {
            for (CaseInsensitiveList l : grants) {
                // With grants disabled every entry is returned; otherwise only entries whose
                // member list contains the context.
                if (!(enableGrant) || l.contains(contextId))
                    v.add(l);
            }
        }

        return (CaseInsensitiveList[]) v.toArray(new CaseInsensitiveList[0]);
    }

    public ParameterList resetDefaults() {
        return database;
    }

    public CaseInsensitiveList[] getGrantArray() {
        // Cloning gives a snapshot, so later createDatabase calls do not change an array already
        // returned.
        Vector s = (Vector) grants.clone();
        CaseInsensitiveList[] sa = new CaseInsensitiveList[s.size()];

        for (int i = 0; i < sa.length; i++) {
            sa[i] = (CaseInsensitiveList) s.get(i);
        }
        return sa;
    }

    public void verifyPair(String pvName, String pvValue) throws CodecException {
        for (StringPair p : trustedPairs) {
            if (p.name.equals(pvName) && p.value.equals(pvValue))
                return;
        }
        throw new CodecException(14, MessageFormatter2.invalidPair(pvName));
    }

    public ServerInfo getSettings() {
        return settings;
    }

    /**
     * Builds a new list on each call, so resetDefaults returns null until start has run once.
     */
    private void initDatabase() {
        database = new ParameterList();
        try {
            database.addEntry("@@SPID", ColumnValue2.INT2);
            database.addEntry("@@VERSION", ColumnValue2.NVARCHAR);
            // The entry is declared above with its type; this gives it its value.
            database.setValue("@@VERSION", serviceName);
        } catch (CodecException e) {
            errorHandler.log(0, null, ErrorUtil.describe(e));
        }
        try {
            // Failures in either step are logged and do not stop start.
            SystemFunction.registerAll();
        } catch (Exception e) {
            errorHandler.log(0, null, ErrorUtil.describe(e));
        }
    }


    /**
     * Returns the next session number as an unsigned 16-bit value,
     * wrapping back to 1 after 0xffff.
     **/
    private short nextSequence() {
        // The counter returns 1 up to 0xfffe: when it has reached 0xffff it is reset to 1 before
        // use, so 0 and 0xffff are never returned.
        if (connectionSeq == 0x0000ffff) {
            connectionSeq = 0x00000001;
        }

        // The value is read before the increment, and values above 0x7fff turn negative as a
        // short, for example 0x8000 becomes -32768.
        return (short) (0x0000ffff & connectionSeq++);
    }



    /** A session is ready and sends the responses it cached: fires the status event of its connection. */
    public void onFlush(String connectionId) {
        // Uses status code 0 with the connection id as the source.
        fireStatus(connectionId, 0, TdsMessages.format("Connection ready."));
    }

    /** A client logged in: fires the message event with the user and the host it came from. */
    public void onLogin(String userName, String hostName) {
        // The host name is both the event source and part of the text; the level passed is 2.
        fireMessage(hostName, 2, TdsMessages.format("User {0} logged in from {1}.", userName, hostName));
    }
}

/*
 * Runs a query as an OperationIterator while capping how many such iterators run at once per user
 * connection and call label. open takes a slot and a permit from static tables keyed by
 * "userconnection:label". It then picks the source to iterate: an entity cache, a call or existing
 * function, a schema-qualified name, or a script template. readRecords drains the cursor into a
 * list and gives the slot and permit back, so each open should be followed by exactly one
 * readRecords. When open fails, it releases them itself. closePool and closeAllPools drop or clear
 * the shared entries.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

class CursorQuery extends AbstractQueryExecutor {
    /**
     * Matches the 120000 ms wait passed to tryAcquire in acquireSlot.
     */
    private static final int ACQUIRE_TIMEOUT_MS = 120000;
    /**
     * Shared by all instances. Both tables use the same key, and every access goes through a
     * synchronized block on the table.
     */
    private static Hashtable<String, SlotPool> iteratorPools = new Hashtable<>();
    private static Hashtable<String, Semaphore> semaphores = new Hashtable<>();
    private Handler listener;
    private OperationIterator cursor;
    private int slot;
    /**
     * Second half of the pool key. It is an empty string when no call context is given, so all
     * such queries share one pool per user connection.
     */
    private String connectionName;

    public CursorQuery(RedisDataProvider statement, RedisConnection2 connection, BaseStatement statement2, ScriptCatalog catalog, CallContext callContext, ParameterList parameters, int behavior, Object entityCache, int options, Notifier notifier, Hashtable properties, Handler listener, AbstractStatement3 context) {
        super(statement, connection, statement2, catalog, callContext, parameters, behavior, entityCache, options, notifier, properties, context);
        this.listener = listener;
        if (null != callContext) {
            this.connectionName = callContext.getLabel();
        } else {
            this.connectionName = "";
        }
    }

    @Override
    public void open() throws Exception {
        if (this.properties == null) {
            this.properties = new Hashtable();
        }
        // acquireSlot cleans up after its own failures, so the try below begins only once the slot
        // and permit are held. This call can block for up to 120 seconds.
        this.slot = acquireSlot(this.connection, this.connectionName, this.properties);
        try {
        loadEntity();
        SqlStatement query = this.callContext == null ? null : this.callContext.getNode();
        if (this.properties == null) {
            this.properties = new Hashtable();
        }
        prepareRequest(this.callContext, this.parameters, query, this.behavior, this.properties, this.options, null);
        // An entity cache takes priority over any query text.
        if (this.entityCache != null) {
            this.cursor = openSource(this.entityCache, this.properties, this.listener);
        } else {
            String queryText = (String) this.queryId;
            // Call operations, and texts that already exist per FunctionUtil.exists, are opened
            // directly from the text without schema resolution.
            if (this.context == Notifier.CALL_OPERATION || FunctionUtil.exists(queryText)) {
                this.cursor = openSource(queryText, this.properties, this.listener);
            } else {
                String schema = this.connection.resolveSchema(this.connection.getSchema(), false);
                String objectName = StringUtil.getObjectName(this.session.getConnectionHandle(), queryText);
                String shortName = StringUtil.getDisplayName(this.session.getConnectionHandle(), queryText);
                String fullName = FunctionUtil.combinePath(schema, objectName);
                // If the schema-qualified name exists, it runs through openQuery. Otherwise the
                // reader is asked for a script by the bare object name; for example, schema "s"
                // and object "t" are combined by combinePath and tested first.
                if (FunctionUtil.exists(fullName)) {
                    this.cursor = openQuery(fullName, this.properties);
                } else {
                    String resolved = this.reader.getScript(objectName);
                    if (FunctionUtil.isNullOrEmpty(resolved)) {
                        String displayName = shortName;
                        String prefix = this.connection.getCatalog();
                        // A non-empty catalog prefixes the name in the message; for example,
                        // catalog "c" and short name "t" report 'c.t'.
                        if (prefix != null && prefix.length() > 0) {
                            displayName = prefix + "." + displayName;
                        }
                        this.connection.reportError(Messages.format("Invalid object name '{0}'.", new Object[]{displayName}), 2);
                        // The cursor stays null, so readRecords returns an empty list and still
                        // releases the slot.
                        return;
                    } else {
                        this.cursor = openTemplate(resolved, objectName, schema, this.properties, this.listener);
                    }
                }
            }
        }
        if (this.cursor != null) {
            this.cursor.setPageSize(1);
            this.cursor.setMaxRows(-1);
            // Only IntListener handlers are attached to the cursor as its listener.
            if (this.listener instanceof IntListener) {
                this.cursor.setListener((IntListener) this.listener);
            }
        }
        } catch (Exception e) {
            // Without this, the permit and slot would stay taken if open throws, because
            // readRecords would then not be called to release them.
            releaseSlot(this.connection, this.connectionName, this.slot);
            throw e;
        }
    }

    @Override
    public List<MetadataRow> readRecords() throws FunctionException {
        try {
            List list = new ArrayList();
            if (this.cursor == null) {
                return list;
            }
            // Stops as soon as the cursor is finished or hasItemWithin(-1) returns false, and
            // keeps items in cursor order.
            while (!this.cursor.isFinished() && this.cursor.hasItemWithin(-1)) {
                list.add(this.cursor.readNext());
            }
            return list;
        } finally {
            // Runs on success, on failure and on the empty-cursor path, pairing with the acquire
            // in open. Each call releases once, so it must be called once per open.
            releaseSlot(this.connection, this.connectionName, this.slot);
        }
    }

    private OperationIterator openQuery(String fileName, Hashtable properties) throws FunctionException {
        ConnectionHandle connectionHandle = (ConnectionHandle) this.session.getConnectionHandle();
        RequestContext requestContext = connectionHandle.getRequestContext();
        FileExecution fileExecution = new FileExecution(fileName);
        // These options are set on the shared request context before load, so the execution picks
        // up the connection's settings.
        requestContext.getOptions().inherit = true;
        requestContext.getOptions().settings = this.connection.getSettings();
        fileExecution.load();
        return OperationIterator.create(connectionHandle, fileExecution, null, properties, null, true);
    }

    private OperationIterator openSource(Object source, Hashtable properties, Handler listener) throws FunctionException {
        return OperationIterator.create((ConnectionHandle) this.session.getConnectionHandle(), source, null, properties, listener, true);
    }

    private OperationIterator openTemplate(String templateName, String templatePath, String schema, Hashtable properties, Handler listener) throws FunctionException {
        ConnectionHandle connectionHandle = (ConnectionHandle) this.session.getConnectionHandle();
        RequestContext requestContext = connectionHandle.getRequestContext();
        // No file name is given. The resolved script text arrives as templateName and the object
        // name as templatePath, both handed to loadTemplate with the schema.
        FileExecution fileExecution = new FileExecution(null);
        requestContext.getOptions().inherit = true;
        requestContext.getOptions().settings = this.connection.getSettings();
        fileExecution.loadTemplate(schema, templatePath, templateName, null, null);
        return OperationIterator.create(connectionHandle, fileExecution, null, properties, listener, true);
    }

    private static int readMaxThreads(RedisSession redisSession) {
        // 5 is kept if parseInt throws, and it is also given to parseInt as its fallback.
        int maxThreads = 5;
        String value = redisSession.quoteIdentifier("MaxThreads");
        try {
            maxThreads = FunctionUtil.parseInt(value, 5);
        } catch (Exception e) {
        }
        return maxThreads;
    }

    // Limits the number of iterators open at once for each user connection and name.
    private static int acquireSlot(RedisSession session, String connectionName, Hashtable properties) throws FunctionException {
        Semaphore semaphore = null;
        SlotPool slotPool = null;
        int slot = 0;
        // The user connection value scopes every key, so without it no pool is created and an
        // error is thrown.
        String userConnection = session.quoteIdentifier("_userconnection");
        if (FunctionUtil.isNullOrEmpty(userConnection)) {
            throw Messages2.error("rsb:pageresult:acquire page", "Unknown connection: _userconnection is not defined", new Object[0]);
        }
        // For example, user connection "u1" and label "orders" give the key "u1:orders".
        String key = userConnection + ":" + connectionName;
        synchronized (semaphores) {
            if (!semaphores.containsKey(key)) {
                // Permits and slots are both sized from MaxThreads only when the key is first
                // seen; later changes do not resize existing entries. The semaphore is fair, so
                // waiters get permits in arrival order.
                int numberOfPermits = readMaxThreads(session);
                semaphore = new Semaphore(numberOfPermits, true);
                semaphores.put(key, semaphore);
            } else {
                semaphore = semaphores.get(key);
            }
        }
        synchronized (iteratorPools) {
            if (!iteratorPools.containsKey(key)) {
                int maxSlots = readMaxThreads(session);
                slotPool = new SlotPool(maxSlots);
                iteratorPools.put(key, slotPool);
            } else {
                slotPool = iteratorPools.get(key);
            }
        }
        // The slot is taken before the semaphore wait, so each failure path below gives it back.
        slot = slotPool.acquire();
        // For example, slot 2 with label "orders" stores "2orders".
        properties.put("iterator@key", slot + connectionName);
        try {
            // Waits at most 120 seconds for one permit. On timeout, the slot is returned and an
            // error is thrown.
            if (!semaphore.tryAcquire(1, 120000L, TimeUnit.MILLISECONDS)) {
                slotPool.release(slot);
                throw Messages2.error("rsb:iterator", "Timeout when acquiring iterator semaphore.", new Object[0]);
            }
            return slot;
        } catch (InterruptedException e) {
            // Interruption is handled like a timeout: the slot goes back and an error is raised.
            slotPool.release(slot);
            throw Messages2.error("rsb:iterator", "Failed to acquire iterator semaphore.", new Object[0]);
        }
    }

    /**
     * Builds the same key as acquireSlot. A table with no entry for the key is skipped, so
     * releasing after closePool only touches what is still there.
     */
    private static void releaseSlot(RedisSession session, String connectionName, int slot) throws FunctionException {
        Semaphore semaphore = null;
        String userConnection = session.quoteIdentifier("_userconnection");
        String key = userConnection + ":" + connectionName;
        synchronized (semaphores) {
            if (semaphores.containsKey(key)) {
                semaphore = semaphores.get(key);
            }
        }
        synchronized (iteratorPools) {
            if (iteratorPools.containsKey(key)) {
                SlotPool slotPool = iteratorPools.get(key);
                slotPool.release(slot);
            }
        }
        if (semaphore != null) {
            semaphore.release(1);
        }
    }

    /**
     * Covers every label under the current user connection by key prefix. Semaphores are removed,
     * so the next acquire creates fresh ones, while slot pools stay in their table but are
     * cleared.
     */
    public static void closeAllPools(RedisSession session) {
        String userConnection = session.quoteIdentifier("_userconnection");
        synchronized (semaphores) {
            Enumeration iterator = semaphores.keys();
            while (iterator.hasMoreElements()) {
                String element = (String) iterator.nextElement();
                if (element.startsWith(userConnection + ":")) {
                    semaphores.remove(element);
                }
            }
        }
        synchronized (iteratorPools) {
            Enumeration iterator2 = iteratorPools.keys();
            while (iterator2.hasMoreElements()) {
                String element2 = (String) iterator2.nextElement();
                if (element2.startsWith(userConnection + ":")) {
                    SlotPool slotPool = iteratorPools.get(element2);
                    slotPool.clearAll();
                }
            }
        }
    }

    /**
     * Does the same as closeAllPools, but for the single key of one label.
     */
    public static void closePool(RedisSession session, String connectionName) {
        String userConnection = session.quoteIdentifier("_userconnection");
        String key = userConnection + ":" + connectionName;
        synchronized (semaphores) {
            if (semaphores.containsKey(key)) {
                semaphores.remove(key);
            }
        }
        synchronized (iteratorPools) {
            if (iteratorPools.containsKey(key)) {
                SlotPool slotPool = iteratorPools.get(key);
                slotPool.clearAll();
            }
        }
    }
}

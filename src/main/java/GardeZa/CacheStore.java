/*
 * Runs one query for a connection and returns all of its rows, while limiting how many such
 * readers may run at once for the same user connection and name. execute first takes a numbered
 * slot from a per-key SlotPool and a permit from a per-key fair Semaphore, both sized by the
 * MaxThreads property. It then picks a reader: a callback object, an operation or file, a script
 * file under the base path, or a registered table script. fetchRows drains that reader and gives
 * the slot and permit back in its finally block, so each execute is meant to be followed by one
 * fetchRows. The two static tables are shared by every instance, and each is guarded by locking on
 * itself.
 */
package GardeZa;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Executes a query and returns its rows, limiting the number of concurrent iterators per connection.
 */
class CacheStore extends AbstractQueryTask {
	private FeedHandler listener;
	private QueuedIterator reader;
	private String connectionName;
	/**
	 * Slot number handed out by acquireIterator; the same number is needed again to return this
	 * slot when releasing.
	 */
	private int iteratorSlot;
	/**
	 * How long acquireIterator waits for a semaphore permit: 120000 ms, that is two minutes.
	 */
	private static final int TIMEOUT_MS = 120000;
	/**
	 * Keyed by the _userconnection property plus ':' plus the request id text, e.g. "u1:orders";
	 * entries are created on first use and never removed here, since the release methods only call
	 * releaseAll on them.
	 */
	private static Hashtable<String, SlotPool> iteratorTable = new Hashtable<String, SlotPool>();
	/**
	 * Same key as iteratorTable; entries are removed by releaseConnectionResources and
	 * releaseIteratorResources, after which the next acquire creates a fresh semaphore with all
	 * permits free.
	 */
	private static Hashtable<String, Semaphore> semaphores = new Hashtable<String, Semaphore>();

	public CacheStore(CsvProvider context, AbstractCsvConnection logger, AbstractDataStatement connectionHolder, CsvSystemScripts queryParser,
			Query request, ExecutionContext ee, int behavior, Object queryId, int queryMode,
			CallType queryOptions, java.util.Hashtable reqOptions, FeedHandler listener,
			ChainedDataSource ds) {
		super(context, logger, connectionHolder, queryParser, request, ee, behavior, queryId, queryMode, queryOptions, reqOptions, ds);

		this.listener = listener;

		// A null request gives an empty name, so the key becomes the user connection followed by
		// ':' alone.
		if (request != null) {
			connectionName = request.getIdText();
		}
		else {
			connectionName = "";
		}
	}

	@Override
	public void execute() throws Exception {
		if (options == null) {
			options = new Hashtable();
		}

		// get slot
		iteratorSlot = acquireIterator(connectionHolder, connectionName, options);

		// The slot is taken before the try, so a failure to acquire triggers no release; any
		// exception after this point returns the slot and permit before being rethrown.
		try {
		loadCallback();

		SqlText sql = null;

		if (logger != null) {
			sql = logger.getSqlText();
		}

		if (options == null) {
			options = new Hashtable();
		}

		// prepareRequest runs before any reader is built, with the connection's SQL text when a
		// logger is present and null otherwise.
		prepareRequest(logger, parameters, sql, behavior, options, queryMode, null);

		if (callback != null) {
			reader = createReaderFromObject(callback, options, listener);
		}
		else {
			// Without a callback, queryId must be a String naming an operation, a file or an
			// object.
			String source = (String) queryId;

			// Operation calls and existing file paths go straight to the object reader.
			if (queryOptions == CallType.CALL_OPERATION || StringUtil.fileExists(source)) {
				reader = createReaderFromObject(source, options, listener);
			}
			else {
				// Check for query script
				String schema = connectionHolder.getBasePath();
				// name is the table form of the source and original its display form; the script
				// path is the base path joined with name.
				String name = StringUtil.toTableName(context.getRuntime(), source);
				String original = StringUtil.toDisplayName(context.getRuntime(), source);
				String scriptName = StringUtil.combinePath(schema, name);

				if (StringUtil.fileExists(scriptName)) {
					reader = createReaderFromText(scriptName, options);
				}
				else {
					// Falls back to a script registered under name; an empty result means the
					// object does not exist.
					String tableName = statementFactory.getScript(name);

					if (StringUtil.isNullOrEmpty(tableName)) {
						name = original;

						// add catalog to object name
						String catalog = connectionHolder.getCatalog();

						if (catalog != null && catalog.length() > 0) {
							name = catalog + "." + name;
						}

						// Logs at level 2 with the catalog-qualified display name, e.g. catalog
						// main and display name orders give main.orders, then returns with reader
						// left null; fetchRows still returns the slot and yields an empty list.
						connectionHolder.logMessage(MessageCatalog.format("Invalid object name '{0}'.", new Object[] { name }), 2);

						return;
					}
					else {
						reader = createReaderFromTable(tableName, name, schema, options, listener);
					}
				}
			}

		}

		if (reader != null) {
			// Rows are requested one per batch.
			reader.setBatchSize(1);
			reader.setPageSize(-1);

			// setting status listener
			if (listener instanceof IntListener2) {
				// Only listeners that also implement IntListener2 receive reader state changes.
				reader.setStateListener((IntListener2) listener);
			}
		}
		}
		catch (Exception e) {
			releaseIterator(connectionHolder, connectionName, iteratorSlot);
			throw e;
		}
	}

	@Override
	public List<ConnectionSettings4> fetchRows() throws ApiException2 {
		// The finally below returns the slot and permit on every exit, including the early return
		// when reader is null.
		try {
			List<ConnectionSettings4> results = new ArrayList<ConnectionSettings4>();

			if (reader == null) {
				return results;
			}

			// Stops when the reader reports done or when next(-1) returns false, whichever comes
			// first.
			while (!reader.isDone()) {
				boolean b = reader.next(-1);

				if (!b) {
					break;
				}

				ConnectionSettings4 item = reader.current();
				results.add(item);
			}

			return results;
		}
		finally {
			// release slot
			releaseIterator(connectionHolder, connectionName, iteratorSlot);
		}
	}

	/**
	 * Execute script
	 * 
	 * @param script A script content.
	 * @throws ApiException2
	 */
	private QueuedIterator createReaderFromText(String script, java.util.Hashtable options) throws ApiException2 {
		RsbContext serviceContext = (RsbContext) context.getRuntime();
		RequestContext requestScope = serviceContext.getRequestContext();
		// execute passes the path of a script file here, not script text.
		ExecCall loader = new ExecCall(script);

		// The request context's settings are marked active and given the connection's execution
		// options before the script loads; createReaderFromTable does the same.
		requestScope.getSettings().active = true;
		requestScope.getSettings().executionOptions = connectionHolder.getExecutionOptions();

		loader.load();

		return QueuedIterator.create(serviceContext, loader, null, options, null, true);
	}

	private QueuedIterator createReaderFromObject(Object callback, java.util.Hashtable options, FeedHandler listener) throws ApiException2 {
		return QueuedIterator.create((RsbContext) context.getRuntime(), callback, null, options, listener, true);
	}

	/**
	 * Reads from the given table.
	 */
	private QueuedIterator createReaderFromTable(String tableName, String originalName, String schema, java.util.Hashtable options, FeedHandler listener) throws ApiException2 {
		RsbContext serviceContext = (RsbContext) context.getRuntime();
		RequestContext requestScope = serviceContext.getRequestContext();
		ExecCall loader = new ExecCall(null);

		requestScope.getSettings().active = true;
		requestScope.getSettings().executionOptions = connectionHolder.getExecutionOptions();

		// The loader is built without a script and prepared from the schema, the display name and
		// the resolved table script.
		loader.prepare(schema, originalName, tableName, null, null);

		return QueuedIterator.create(serviceContext, loader, null, options, listener, true);
	}

	/**
	 * Get iterator slots number; default is 5
	 */
	private static int readMaxThreads(AbstractCsvConnection connectionHolder) {
		int iterators = 5;
		String s = connectionHolder.getProperty("MaxThreads");

		try {
			// Parse failures fall back to 5; the same count sizes both the semaphore and the slot
			// pool.
			iterators = StringUtil.parseInt(s, 5);
		}
		catch (Exception e) {
			iterators = 5;
		}

		return iterators;
	}

	/**
	 * Get available slot (iterator) for this connection
	 */
	private static int acquireIterator(AbstractCsvConnection connectionHolder, String id, java.util.Hashtable options) throws ApiException2 {
		int slot = 0;
		Semaphore slots = null;

		// A connection without a _userconnection property cannot be keyed and is refused.
		String u = connectionHolder.getProperty("_userconnection");

		if (StringUtil.isNullOrEmpty(u)) {
			throw ErrorFactory2.create("rsb:pageresult:acquire page", "Unknown connection: _userconnection is not defined", new Object[] {});
		}

		u += ":" + id;

		synchronized (CacheStore.semaphores) {
			if (!semaphores.containsKey(u)) {
				int iterators = readMaxThreads(connectionHolder);

				// A fair semaphore grants permits to waiting threads in arrival order.
				slots = new Semaphore(iterators, true);

				semaphores.put(u, slots);
			}
			else {
				slots = semaphores.get(u);
			}
		}

		SlotPool slotPool = null;

		synchronized (CacheStore.iteratorTable) {
			if (!iteratorTable.containsKey(u)) {
				int iterators = readMaxThreads(connectionHolder);

				slotPool = new SlotPool(iterators);

				iteratorTable.put(u, slotPool);
			}
			else {
				slotPool = iteratorTable.get(u);
			}
		}

		// The slot number is taken before the permit; the timeout and interrupt paths both return
		// it to the pool.
		slot = slotPool.acquire();

		// The reader sees the slot through options; e.g. slot 2 with id orders gives "2orders".
		options.put("iterator@key", slot + id);

		try {
			if (slots.tryAcquire(1, TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
				return slot;
			}

			slotPool.release(slot);
			throw ErrorFactory2.create("rsb:iterator", "Timeout when acquiring iterator semaphore.", new Object[] {});
		}
		catch (InterruptedException e) {
			slotPool.release(slot);
			throw ErrorFactory2.create("rsb:iterator", "Failed to acquire iterator semaphore.", new Object[] {});
		}
	}

	/**
	 * Release slot for related connection
	 * 
	 * @param connectionHolder
	 * @param slot
	 */
	private static void releaseIterator(AbstractCsvConnection connectionHolder, String id, int slot) throws ApiException2 {
		Semaphore slots = null;
		// Missing table entries are skipped, so releasing after a cleanup returns only what still
		// exists.
		String u = connectionHolder.getProperty("_userconnection");

		u += ":" + id;

		synchronized (CacheStore.semaphores) {
			if (semaphores.containsKey(u)) {
				slots = semaphores.get(u);
			}
		}

		synchronized (CacheStore.iteratorTable) {
			if (iteratorTable.containsKey(u)) {
				SlotPool slotPool = iteratorTable.get(u);

				slotPool.release(slot);
			}
		}

		if (slots != null) {
			// The permit is released after the slot, outside both locks.
			slots.release(1);
		}
	}

	/**
	 * Drops every semaphore whose key starts with this user connection and ':', and frees all
	 * slots of matching pools while leaving those pools in the table.
	 */
	public static void releaseConnectionResources(ConfigSource connectionHolder) {
		String uniqueId = connectionHolder.getProperty("_userconnection");

		synchronized (CacheStore.semaphores) {
			Enumeration<String> e = semaphores.keys();

			while (e.hasMoreElements()) {
				String s = e.nextElement();

				// Removing from the table while enumerating its keys works here because Hashtable
				// key enumerations do not fail fast.
				if (s.startsWith(uniqueId + ":")) {
					semaphores.remove(s);
				}
			}
		}

		synchronized (CacheStore.iteratorTable) {
			Enumeration<String> e = iteratorTable.keys();

			while (e.hasMoreElements()) {
				String s = e.nextElement();

				if (s.startsWith(uniqueId + ":")) {
					SlotPool slotPool = iteratorTable.get(s);

					slotPool.releaseAll();
				}
			}
		}
	}

	/**
	 * Same cleanup as releaseConnectionResources, but for the single key of one connection name.
	 */
	public static void releaseIteratorResources(ConfigSource connectionHolder, String connectionName) {
		String s = connectionHolder.getProperty("_userconnection");

		s += ":" + connectionName;

		synchronized (CacheStore.semaphores) {
			if (semaphores.containsKey(s)) {
				semaphores.remove(s);
			}
		}

		synchronized (CacheStore.iteratorTable) {
			if (iteratorTable.containsKey(s)) {
				SlotPool slotPool = iteratorTable.get(s);

				slotPool.releaseAll();
			}
		}
	}

}

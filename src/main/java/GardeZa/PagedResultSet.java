package GardeZa;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Pages through results with several requests at once: the pages run through a fixed ring of
 * slots, and a background thread starts the request of the next page whenever a page reports a
 * continuation cursor (rows@next), so later pages load while earlier ones are read. Used in
 * iterator mode when MaxThreads allows more than one request.
 */
class PagedResultSet extends AbstractRowSource2 {

    public static final int STATE_IDLE = 0;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_DONE = 2;

    private boolean closed;
    /** The number of pages started after the first. */
    private int fetchCount;
    /** The number of the page being read. */
    private int cursor;
    private int maxThreads;
    private PageSlot[] slots;
    private Semaphore slotPermits = null;
    private LinkedList<String> pendingKeys;
    private Thread workerThread = null;
    private Semaphore fetchSignal = null;
    private Object lock = new Object();

    public PagedResultSet(ChainedDataSource chain, AbstractCsvConnection csv,
            AbstractDataStatement stmt, Query q, ExecutionContext ctx, int bufferSize, Object columnMetaData,
            int index, CallType fetchType, Hashtable variables) {
        super(chain, csv, stmt, q, ctx, bufferSize, columnMetaData, index, fetchType, variables);
        fetchCount = 0;
        cursor = 0;
        // The slot count and the permit count both come from this value, so at most this many page
        // requests are in flight at once.
        maxThreads = csv.getIntProperty("MaxThreads", 5);
        if (maxThreads <= 0)
            maxThreads = 1;

        slots = new PageSlot[maxThreads];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new PageSlot(this);
            slots[i].index = i;
        }

        pendingKeys = new LinkedList<String>();
        // A fair semaphore, so permits go to waiting callers in arrival order.
        slotPermits = new Semaphore(maxThreads, true);
        // Starts at zero: the fetcher thread blocks until a page has queued a next cursor.
        fetchSignal = new Semaphore(0, true);

        if (workerThread == null) {
            workerThread = new PageFetcher();
            // A daemon thread, so a result that is never closed does not keep the JVM alive.
            workerThread.setDaemon(true);
            workerThread.start();
        }
    }

    @Override
    protected List<ConnectionSettings4> fetchRows() throws Exception {
        // The slot index wraps around the ring; with five slots, page 7 reads slot 2.
        int slotIndex = (cursor % slots.length);
        PageSlot slot = slots[slotIndex];
        synchronized (slot) {
            // Later pages are started by the fetcher thread, so wait until this slot's request runs.
            while (cursor > 0 && slot.state != STATE_RUNNING && !closed)
                slot.wait();
            if (cursor > 0 && slot.state != STATE_RUNNING)
                return null;
            if (slot.state == STATE_IDLE) {
                // The first read of an idle slot starts its request here, taking one permit that
                // is given back once the rows are collected.
                slotPermits.acquire(1);
                slot.nextPageKey = null;
                slot.startTime = System.currentTimeMillis();
                try {
                    startRequest(slot, options);
                } catch (Exception e) {
                    slotPermits.release(1);
                    throw e;
                }
            } else if (slot.state == STATE_DONE) {
                // A slot that has already been read yields null, which ends the paging.
                return null;
            }
            List<ConnectionSettings4> result;
            try {
                slot.rows = collectRows(slot.handler);
                slot.state = STATE_DONE;
                result = slot.rows;
            } finally {
                // The permit is released even when reading the rows throws, so the fetcher is
                // never left short of permits.
                slotPermits.release(1);
            }
            finishPage(slot);
            // Rows are dropped after being returned, so a slot holds a page only until it is read.
            slot.rows = null;
            return result;
        }
    }

    @Override
    public boolean hasMoreRows() throws Exception {
        synchronized (lock) {
            // Poll removes the cursor whether or not it is empty, so an empty cursor is used up and
            // still returns false.
            if (pendingKeys.size() > 0 && !StringUtil.isEmpty(pendingKeys.poll())) {
                cursor++;
                rows = null;
                return true;
            }
            return false;
        }
    }

    @Override
    public void clearRows() throws Exception {
        super.clearRows();
        // Set first, so that queueNextPage stops queuing cursors and the fetcher thread exits on
        // its next idle poll.
        closed = true;
    }

    /**
     * Runs the request of a page with the given variables: the slot receives the items the request
     * reports, among them the cursor of the next page.
     */
    private void startRequest(PageSlot slot, Hashtable vars) throws Exception {
        AbstractQueryTask task = owner.newRowSource(properties, query, flags, mode, parameters, vars, schema, slot);
        slot.handler = new RetryingRequestHandler(task.getConnection(), task);
        slot.handler.run();
        List errors = slot.handler.getErrors();
        if (errors.size() > 0) {
            throw (ConditionException) errors.get(0);
        }
        slot.task = task;
        slot.state = STATE_RUNNING;
    }

    private void queueNextPage(PageSlot slot, RsbItem item) {
        String nextkey = item.lookupFirstValue(NEXT_ROWS_KEY, false);

        // No cursor is queued when there is no continuation, when the result is closed, when the
        // cursor repeats the slot's last one, or in schema-only mode.
        if (StringUtil.isEmpty(nextkey))
            return;
        else if (closed)
            return;
        else if (slot.nextPageKey != null && slot.nextPageKey.equals(nextkey))
            return;
        else if (QueryMode.isSchemaOnly(mode))
            return;
        slot.nextPageKey = nextkey;
        synchronized (lock) {
            pendingKeys.add(nextkey);
        }
        // Each queued cursor adds one permit to fetchSignal, waking the fetcher exactly once.
        fetchSignal.release(1);
    }

    private void fetchNextPage(PageSlot slot) throws ApiException2 {
        try {
            // Locks the slot array so that the increment of fetchCount and the choice of the next
            // slot happen as one step.
            synchronized (slots) {
                fetchCount++;
                PageSlot nextslot = slots[fetchCount % slots.length];
                // Blocks while every slot is busy.
                slotPermits.acquire(1);
                synchronized (nextslot) {
                    // The next request carries the previous slot's cursor in a copy of the
                    // variables, so the shared variables stay unchanged.
                    Hashtable vars = copyHashtable(options);
                    vars.put(NEXT_ROWS_KEY, slot.nextPageKey);
                    nextslot.nextPageKey = null;
                    nextslot.startTime = System.currentTimeMillis();
                    startRequest(nextslot, vars);
                    nextslot.notifyAll();
                }
            }
        } catch (Exception e) {
            logError(e);
            throw new ApiException2("", ErrorUtil.describe(e));
        }
    }

    private void logError(Exception e) {
        if (connection != null)
            connection.onProgress("Error: " + ErrorUtil.describe(e), 0);
    }

    private void finishPage(PageSlot slot) {
        TypeCodes.recordFetch(columnFactory, slot.nextPageKey, slot.rows.size(), slot.startTime);
        if (StringUtil.isEmpty(slot.nextPageKey)) {
            // A slot with no next cursor is the last page, so the whole statement is logged with
            // the rows of all its pages.
            TypeCodes.recordStatement(columnFactory, properties.getText(), 0, rowCount + slot.rows.size(), columnFactory.startTime);
        } else {
            // rowCount counts the rows of earlier pages.
            rowCount += slot.rows.size();
        }
    }

    /**
     * Holds the state of one page request and receives the items of that page's request.
     */
    class PageSlot implements FeedHandler {

        private PagedResultSet owner;
        public int state = STATE_IDLE;
        public AbstractQueryTask task = null;
        public RetryingRequestHandler handler = null;
        public List<ConnectionSettings4> rows = null;
        public String nextPageKey = null;
        public int index = 0;
        public long startTime = 0;

        public PageSlot(PagedResultSet owner) {
            this.owner = owner;
        }

        @Override
        public void process(RequestContext context, RsbItem item) throws ApiException2 {
            owner.queueNextPage(this, item);
        }
    }

    class PageFetcher extends Thread {

        // Starts the request of each queued page cursor until the result is closed.
        @Override
        public void run() {
            while (true) {
                try {
                    // A 200-microsecond wait, so the loop rechecks closed often while idle.
                    if (fetchSignal.tryAcquire(200L, TimeUnit.MICROSECONDS)) {
                        fetchNextPage(slots[fetchCount % slots.length]);
                    } else if (closed) {
                        break;
                    }
                } catch (Exception e) {
                    // Any failure closes the result, so the loop stops at its next idle poll.
                    closed = true;
                    for (PageSlot s : slots) {
                        synchronized (s) {
                            s.notifyAll();
                        }
                    }
                    logError(e);
                }
            }
        }
    }
}

/*
 * Runs a paged query and lets later pages be requested before the reader needs them. Page n lives
 * in slot n % slot count. The reading thread starts page 0 itself in fetchRows. Each page's
 * annotation callback queues its next-page key and signals the PageFetcher thread, which starts
 * the next page in the following slot. A permit is held from a page's start until its rows are
 * read, so the MaxThreads permits cap the requests in flight. next advances the cursor once for
 * each queued key, and clearRows closes the executor and cancels running requests.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

class PagedQueryExecutor extends AbstractRowCursor {

    private boolean closed;
    private int fetchCount;
    private int cursor;
    private int maxThreads;
    private PageSlot[] slots;
    private Semaphore slotPermits = null;
    private LinkedList<String> pendingKeys;
    private Thread workerThread = null;
    private Semaphore fetchSignal = null;
    private Object lock = new Object();
    public static final int STATE_IDLE = 0;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_DONE = 2;

    public PagedQueryExecutor(
        AbstractStatement3 query, RedisConnection2 connection, BaseStatement connectionpool,
        CallContext prepandstatement, ParameterList queryparams, int querytype,
        Object dbobjservice, int writeconcern, Notifier dbctx, Hashtable querysettings)
    {
        super(query, connection, connectionpool, prepandstatement, queryparams, querytype, dbobjservice, writeconcern, dbctx, querysettings);
        fetchCount = 0;
        cursor = 0;
        // MaxThreads, default 5, sets both the slot count and the permit count. With 5 slots, page
        // 7 uses slot 2.
        maxThreads = connection.getIntProperty("MaxThreads", 5);

        slots = new PageSlot[maxThreads];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new PageSlot(this);
            slots[i].index = i;
        }

        pendingKeys = new LinkedList<String>();
        slotPermits = new Semaphore(maxThreads, true);
        fetchSignal = new Semaphore(0, true);

        if (workerThread == null) {
            workerThread = new PageFetcher();
            workerThread.setDaemon(true);
            workerThread.start();
        }
    }

    @Override
    protected List<SettingsStore2> fetchRows()
        throws Exception
    {
        int slotIndex = (cursor % slots.length);
        PageSlot slot = slots[slotIndex];
        synchronized (slot) {
            // Later pages are started by the fetcher thread, so wait until this slot's request runs.
            while (cursor > 0 && slot.state != STATE_RUNNING && !closed)
                slot.wait();
            // A slot that is not running only gets here after close, including the fetcher's error
            // path, which wakes every slot. The caller gets null as the end of the rows.
            if (cursor > 0 && slot.state != STATE_RUNNING)
                return null;
            // Only page 0 can reach the idle branch. For any later page, the wait ends only on
            // RUNNING or the method has already returned above.
            if (slot.state == STATE_IDLE) {
                slotPermits.acquire(1);
                try {
                    slot.nextPageKey = null;
                    slot.startTime = System.currentTimeMillis();
                    AbstractQueryExecutor executor = connection.createExecutor(requestInfo,  parameters, maxRows, flags, resultSource, properties, callback, slot);
                    slot.reader = new RetryingRecordSource(dbInfo, executor);
                    slot.reader.runDelegate();
                    slot.statement = executor;
                    slot.state = STATE_RUNNING;
                } catch (Exception e) {
                    // The permit goes back here because no request was started to hold it.
                    slotPermits.release(1);
                    throw e;
                }
            } else if (slot.state == STATE_DONE) {
                return null;
            }
            List<SettingsStore2> result;
            try {
                slot.rows = getRowsOrThrow(slot.reader);
                slot.state = STATE_DONE;
                result = slot.rows;
            } finally {
                // Releases the permit taken when this page started, either here or in
                // fetchNextPage, even if reading the rows fails.
                slotPermits.release(1);
            }
            // This must come before rows is cleared, since the logging and the position count read
            // its size.
            finishPage(slot);
            slot.rows = null;
            return result;
        }
    }

    @Override
    public boolean next()
        throws Exception
    {
        synchronized (lock) {
            // Polling removes the key even when it is empty. The key text is not used here,
            // because the next request takes it from the slot's nextPageKey.
            if (pendingKeys.size() > 0 && !StringUtil.isNullOrEmpty(pendingKeys.poll()))
            {
                cursor++;
                rows = null;
                return true;
            }
            return false;
        }
    }

    @Override
    public void clearRows()
        throws Exception
    {
        super.clearRows();

        // Once closed, fetchRows returns null for any later page not yet running, and the fetcher
        // stops after its next empty wait.
        closed = true;

        for (int i = 0; i < slots.length; i++)
            if (slots[i].state == STATE_RUNNING)
                slots[i].statement.cancel();

        CursorQuery.closePool(dbInfo, requestInfo.getCursorKey());
    }

    private void queueNextPage(PageSlot slot, ODataAnnotations parsedata)
        throws FunctionException
    {
        String nextkey = parsedata.getString("rows@next", false);

        // No key is queued when it is empty, the executor is closed, it repeats this slot's
        // previous key, or the flags ask for schema or metadata only.
        if (StringUtil.isNullOrEmpty(nextkey))
            return;
        else if (closed)
            return;
        else if (slot.nextPageKey != null && slot.nextPageKey.equals(nextkey))
            return;
        else if (DataTypeUtil.isSchemaOnly(flags))
            return;
        else if (DataTypeUtil.isMetadataOnly(flags))
            return;
        slot.nextPageKey = nextkey;
        synchronized (lock) {
            pendingKeys.add(nextkey);
        }
        // One signal per queued key, so the fetcher starts one request for it.
        fetchSignal.release(1);
    }

    private void fetchNextPage(PageSlot slot)
        throws FunctionException
    {
        try {
            synchronized (slots) {
                fetchCount++;
                // fetchCount counts pages started, so it and cursor name the same slot for the
                // same page. The fetcher passes the slot of the page just started, whose
                // nextPageKey feeds the new request. With 5 slots, page 0's key in slot 0 starts
                // page 1 in slot 1.
                PageSlot nextslot = slots[fetchCount % slots.length];
                // Blocks while every permit is held by a page whose rows are unread, which pauses
                // read-ahead until the reader catches up.
                slotPermits.acquire(1);
                synchronized (nextslot) {
                    rowCount = System.currentTimeMillis();
                    Hashtable extravals = copyProperties(properties);
                    extravals.put("rows@next", slot.nextPageKey);
                    nextslot.nextPageKey = null;
                    nextslot.startTime = System.currentTimeMillis();
                    AbstractQueryExecutor request = connection.createExecutor(requestInfo,  parameters, maxRows, flags, resultSource, extravals, callback, nextslot);
                    nextslot.reader = new RetryingRecordSource(dbInfo, request);
                    nextslot.reader.runDelegate();
                    nextslot.statement = request;
                    nextslot.state = STATE_RUNNING;
                    // Wakes a fetchRows call that is waiting for this page.
                    nextslot.notifyAll();
                }
            }
        } catch (Exception e) {
            logError(e);
            throw new FunctionException("", ServiceException.messageOf(e));
        }
    }

    private void logError(Exception e) {
        dbInfo.log("Error: " + StringUtil.errorMessage(e), 0);
    }

    private void finishPage(PageSlot slot) {
        // No next key marks the last page, which also gets the whole-query log with the total. On
        // other pages, position grows by this page's rows. Pages of 100, 100 and 40 leave position
        // at 200, and the final log reports 240.
        if (StringUtil.isNullOrEmpty(slot.nextPageKey) &&
            statement != null)
        {
            PagedQueryExecutor.logPageSuccess(dbInfo, slot);
            PagedQueryExecutor.logQueryExecuted(dbInfo, requestInfo.getStatement(), 0, slot, position);
        }
        else
        {
            position += slot.rows.size();
            PagedQueryExecutor.logPageSuccess(dbInfo, slot);
        }
    }

    private static void logPageSuccess(RedisConnection2 dbconn, PageSlot slot) {
        StringBuilder buffer = new StringBuilder();
        buffer.append(Messages.format("Page successful: {0} results ({1} ms).", slot.rows.size(), slot.endTime - slot.startTime));
        if (slot.nextPageKey != null)
            buffer.append(" ").append(Messages.format("NextPage: [{0}].", (Object)slot.nextPageKey));
        dbconn.log(buffer.toString(), 2);
    }

    private static void logQueryExecuted(RedisConnection2 dbconn, SqlStatement statement, int flags, PageSlot slot, int position) {
        StringBuilder message = new StringBuilder();
        message.append(Messages.format("Executed query: [{0}].", statement.getSql()));
        if (DataTypeUtil.isSchemaOnly(flags))
            message.append(" ").append(Messages.format("Mode: [Schema Only]."));
        // Statements without a select get only the elapsed time. Otherwise the result count is
        // position plus this page's rows.
        boolean returnsdata = (statement.getSelect() != null);
        if (returnsdata)
            message.append(" ").append(Messages.format("Success: {0} results ({1} ms).", (position + slot.rows.size()), slot.endTime - slot.startTime));
        else
            message.append(" ").append(Messages.format("Success: ({0} ms).", slot.endTime - slot.startTime));
        dbconn.log(message.toString(), 1);
    }

    class PageSlot implements IntListener, Handler {

        private PagedQueryExecutor owner;
        /**
         * Holds STATE_IDLE, STATE_RUNNING or STATE_DONE, and is set under the slot's monitor in
         * fetchRows and fetchNextPage.
         */
        public int state = 0;
        public AbstractQueryExecutor statement = null;
        public RetryingRecordSource reader = null;
        public List<SettingsStore2> rows = new ArrayList<SettingsStore2>();
        public String nextPageKey = null;
        public int index = 0;
        public long startTime = 0;
        public long endTime = 0;

        public PageSlot(PagedQueryExecutor owner) {
            this.owner = owner;
        }

        @Override
        public void process(RequestContext context, ODataAnnotations annotations)
            throws FunctionException
        {
            owner.queueNextPage(this, annotations);
        }

        @Override
        public void accept(int statetag)
        {
            // endTime is taken when tag 3 arrives, and together with startTime it gives the
            // milliseconds shown in the logs.
            if (statetag == 3)
                endTime = System.currentTimeMillis();
        }
    }

    class PageFetcher extends Thread {

        // Starts the fetch of each queued page key until the executor is closed.
        @Override
        public void run()
        {
            while (true) {
                try {
                    // The wait is 200 microseconds. The loop ends only when a wait times out after
                    // closed is set, so signals already queued are still served.
                    if (fetchSignal.tryAcquire(200L, TimeUnit.MICROSECONDS)) {
                        fetchNextPage(slots[fetchCount % slots.length]);
                    } else if (closed) {
                        break;
                    }
                } catch (Exception e) {
                    // On failure, closed is set and every slot is notified, so no fetchRows call
                    // keeps waiting for a page that will not start.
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

/*
 * Runs one operation (a named call, a ProcedureCall or a FileExecution) on a worker thread and
 * lets the caller read its output items through a bounded queue. create copies the caller's
 * request context with this iterator as item handler, so each produced item arrives in process and
 * is queued. The worker starts on the first read, or at once when asynchronous, and readers block
 * in awaitItems until an item arrives or the worker finishes. The state, queue and error are
 * shared with the worker under lock, and errors travel through the queue as FunctionException
 * items.
 */
package LanneTro;

import java.util.Hashtable;
import java.util.LinkedList;

public class OperationIterator implements Handler
{

   private static final int DEFAULT_QUEUE_SIZE = 5000;
   /**
    * Default read timeout of 120000 ms, which getTimeoutSeconds reports as 120.
    */
   private static final int DEFAULT_TIMEOUT_MS = 120000;
   /**
    * How long cancel waits for the worker to finish before it interrupts the thread.
    */
   private static final int TERMINATE_WAIT_MS = 2000;

   /**
    * These decide what enqueue does with a new item when the queue is full: drop it, or wait until
    * the reader takes one.
    */
   public static final int OVERFLOW_DISCARD = 0;
   public static final int OVERFLOW_BLOCK = 1;

   /**
    * The state moves from NEW to RUNNING when the worker starts. It moves to STOPPING on cancel or
    * on a timeout while queueing, and to FINISHED when the worker ends or cancel gives up waiting.
    */
   public static final int STATE_NEW = 0;
   public static final int STATE_RUNNING = 1;
   public static final int STATE_STOPPING = 2;
   public static final int STATE_FINISHED = 3;

   private static final int TYPE_CALL = 0;
   private static final int TYPE_OBJECT_CALL = 1;
   private static final int TYPE_FILE_EXEC = 2;

   public static final int WAIT_INDEFINITELY = -1;
   public static final int NO_WAIT = 0;

   /**
    * Holds ODataAnnotations items and FunctionException errors in arrival order; the worker adds
    * through enqueue and readers take through fetchItem.
    */
   private LinkedList queue = new LinkedList<>();
   private Thread worker = null;
   private final Object lock = new Object();

   // Following should be protected by lock.
   private int state = STATE_NEW;
   /**
    * Error that made the iteration stop; process throws it on the worker, and Worker.run does not
    * queue it a second time.
    */
   private FunctionException pendingError = null;
   /**
    * Time of the last read in ms, or 0 when no timeout applies; checkTimeout measures idle time
    * from here.
    */
   private long lastAccessTime = 0;

   private RequestContext context = null;

   // Only one of these operations are set at a time.
   private String operationName = null;
   private ProcedureCall objectCall = null;
   private FileExecution fileExec = null;

   private SettingsStore2 params = null;

   // Set in constructor
   private int callType = TYPE_CALL;

   // Settings that can be changed any time.
   private int queueSize = DEFAULT_QUEUE_SIZE;
   private int overflowPolicy = OVERFLOW_DISCARD;
   private int timeoutMillis = DEFAULT_TIMEOUT_MS;

   private Handler listener = null; // Item listener, if any.

   private IntListener stateListener = null;

   /**
    * Each constructor copies the caller's context with this iterator as its handler and records
    * exactly one kind of operation.
    */
   private OperationIterator(ConnectionHandle ctx, String opname, SettingsStore2 bc)
   throws FunctionException {
      this.context = cloneCall(ctx.getContext(), this);
      this.callType = TYPE_CALL;
      this.operationName = opname;
      this.params = bc;
   }

   private OperationIterator(ConnectionHandle ctx, ProcedureCall call, SettingsStore2 bc)
   throws FunctionException {
      this.context = cloneCall(ctx.getContext(), this);
      this.callType = TYPE_OBJECT_CALL;
      this.objectCall = call;
      this.params = bc;
   }

   private OperationIterator(ConnectionHandle ctx, FileExecution fe, SettingsStore2 bc)
   throws FunctionException {
      this.context = cloneCall(ctx.getContext(), this);
      this.callType = TYPE_FILE_EXEC;
      this.fileExec = fe;
      this.params = bc;
   }

   private void applyParams(Hashtable pars) throws FunctionException {
      if (pars != null) {
         ServerContext.setInputParams(context, pars);
      }
   }

   private void setListener(Handler cbl) {
      this.listener = cbl;
   }

   public int getQueueSize() {
      synchronized (lock) {
         return this.queueSize;
      }
   }

   /**
    * Sizes of 0 or less are rejected.
    */
   public void setQueueSize(int size) throws FunctionException {
      if (size <= 0) {
         throw new FunctionException("rsb:iterator", "Invalid queue size.");
      }

      if (this.queueSize == size) {
         return;
      }

      synchronized (lock) {
         this.queueSize = size;
         // In case the worker or client work is waiting.
         ThreadUtils.wakeAll(lock);
      }
   }

   public int getOverflowPolicy() {
      synchronized (lock) {
         return this.overflowPolicy;
      }
   }

   public void setOverflowPolicy(int policy) throws FunctionException {
      if (policy != OVERFLOW_DISCARD && policy != OVERFLOW_BLOCK) {
         throw new FunctionException("rsb:iterator", "Unknown overflow policy.");
      }

      if (this.overflowPolicy == policy) {
         return;
      }

      synchronized (lock) {
         this.overflowPolicy = policy;

         // In case the worker is waiting for queue size == 0.
         ThreadUtils.wakeAll(lock);
      }
   }

   public int getTimeoutSeconds() {
      synchronized (lock) {
         return this.timeoutMillis / 1000;
      }
   }

   public void setTimeoutSeconds(int secs) {
      if (this.timeoutMillis == secs) {
         return;
      }

      synchronized (lock) {
         this.timeoutMillis = secs * 1000;
      }
   }

   /**
    * True only once the worker has finished and every queued item, errors included, has been read.
    */
   public boolean isFinished() {
      return (this.state == STATE_FINISHED && queue.size() <= 0);
   }

   public void setStateListener(IntListener sl) {
      this.stateListener = sl;
   }

   public void setListener(IntListener sl) { setStateListener(sl); }

   /** A page of the cursor is the queue: a page size of 1 hands rows over one at a time. */
   public void setPageSize(int size) throws FunctionException { setQueueSize(size); }

   /** As in the other engine's cursor, max rows stands for the read timeout; 0 or less waits without limit. */
   public void setMaxRows(int secs) { setTimeoutSeconds(secs); }

   /**
    * Builds a snapshot item holding the state, the settings and the current queue count; the
    * operation field depends on the call type.
    */
   public SettingsStore2 getStatus() throws FunctionException
   {
      ODataAnnotations item = context.newItem();

      item.setValue("state", "" + this.state);
      item.setValue("isrunning", this.state == STATE_RUNNING ? "True" : "False");
      item.setValue("isfinished", isFinished() ? "True" : "False");

      item.setValue("timeout", "" + this.timeoutMillis);
      item.setValue("overflowpolicy", "" + this.overflowPolicy);
      item.setValue("sizeofqueue", "" + this.queueSize);
      item.setValue("lastreadtime", "" + this.lastAccessTime);
      item.setValue("countofqueue", "" + queue.size());

      if (callType == TYPE_CALL) {
         item.setValue("operation", operationName);
      } else if (callType == TYPE_OBJECT_CALL) {
         item.setValue("operation", objectCall.toString());
      } else if (callType == TYPE_FILE_EXEC) {
         item.setValue("operation", "RSBFileExec");
      } else {
         item.setValue("operation", "Unknown type: " + callType);
      }

      return new ItemView(item);
   }

   /**
    * Starts the worker if needed and waits up to waitMillis for an item. NO_WAIT only checks the
    * queue, and WAIT_INDEFINITELY waits until an item arrives or the worker ends. A timeout since
    * the last read throws first.
    */
   public boolean hasItemWithin(int waitMillis) throws FunctionException {
      checkTimeout();
      awaitItems(waitMillis);

      return (queue.size() > 0);
   }

   /**
    * Removes and returns the next item, blocking until one is there; a queued error is thrown
    * instead of being returned.
    */
   public SettingsStore2 readNext() throws FunctionException
   {
      ItemView view = new ItemView(pollItem());
      view.setWritable(true);
      return view;
   }

   /**
    * Returns the head item without removing it, so calling this again returns the same item.
    */
   public SettingsStore2 readAll() throws FunctionException
   {
      ItemView view = new ItemView(fetchItem(false));
      view.setWritable(true);
      return view;
   }

   /**
    * Waits for the first item, removes it and merges it into the current session of the given
    * context, which must be a ConnectionHandle.
    */
   public void open(TokenStore c) throws FunctionException {
      if (c == null) {
         throw new FunctionException("rsb:iterator", "The rsbContext must be set.");
      }

// Wait forever for the first item.
      awaitItems(WAIT_INDEFINITELY);

      RequestContext requestContext = ((ConnectionHandle) c).getContext();
      ODataAnnotations session = requestContext.currentSession();
      session.merge(pollItem(), false);
      requestContext.notifyCurrent(session);
   }

   /**
    * Only a running iteration can be cancelled. The reason is stored and the state set to
    * STOPPING, so the next process call on the worker throws it. If the worker has not finished
    * within TERMINATE_WAIT_MS, checked every 20 ms, it is interrupted and the state is forced to
    * FINISHED.
    */
   public void cancel(FunctionException why) {
      if (state != STATE_RUNNING)
      {
         return;
      }

      setError(why);
      setState(STATE_STOPPING);

      synchronized (lock) {
         long now = System.currentTimeMillis();

         while (state != STATE_FINISHED) {
            ThreadUtils.waitOn(lock, 20);
            if (System.currentTimeMillis() - now > TERMINATE_WAIT_MS) {
               // Not responding.
               worker.interrupt();
               worker = null;
               setState(STATE_FINISHED);
               break;
            }
         }
      }
   }

   /**
    * Runs on the worker for each item the operation produces; the optional listener sees the
    * original item first, and the queue gets a copy.
    */
   @Override
   public void process(RequestContext call, ODataAnnotations map) throws FunctionException {
      if (listener != null) {
         listener.process(call, map);
      }

      ODataAnnotations m = null;
      // With reuseItems set, a shallow copy is queued and the original's entries are removed with
      // the "*" pattern; otherwise the result of ODataAnnotations.copy is queued.
      if (call.options != null && call.options.reuseItems)
      {
         m = ODataAnnotations.shallowCopy(map, false);
         map.removeMatching("*");
      }
      else
         m = ODataAnnotations.copy(map, false);

      enqueue(m);

      // Throwing here is how a stop reaches the running operation: the exception unwinds it on the
      // worker, and Worker.run skips queuing it because it equals pendingError. With no stored
      // reason, a BreakOutsideScopeException is used.
      if (state == STATE_STOPPING)
      {
        if (pendingError == null)
        {
          pendingError = new BreakOutsideScopeException(null);
        }
        throw pendingError;
      }
   }

   /**
    * Stores 0 when timeouts are off, which disables checkTimeout.
    */
   private void touchLastAccess() {
      synchronized (lock) {
         this.lastAccessTime = (timeoutMillis > 0 ? System.currentTimeMillis() : 0);
      }
   }

   /**
    * Example: with the default 120000 ms, a reader idle for more than two minutes since the last
    * read gets a Timeout error; a timeout of 0 or a lastAccessTime of 0 never times out.
    */
   private void checkTimeout() throws FunctionException {
      if (lastAccessTime > 0 && timeoutMillis > 0 && System.currentTimeMillis() - lastAccessTime > timeoutMillis) {
         throw new FunctionException("rsb:iterator", "Timeout.");
      }
   }

  private ODataAnnotations pollItem() throws FunctionException {
    return fetchItem(true);
  }

  /**
   * Waits for an item, then pops or peeks it under the lock. An empty queue at that point means
   * the worker finished without more output. A FunctionException item is thrown, which is how
   * worker errors reach the reader.
   */
  private ODataAnnotations fetchItem(boolean pop) throws FunctionException {
      checkTimeout();
      awaitItems(WAIT_INDEFINITELY);

      Object item = null;

      synchronized (lock) {
         if (queue.size() <= 0)
        {
          throw new FunctionException("rsb:iterator", "No available item.");
        }

         item = (pop ? queue.poll() : queue.peek());
         touchLastAccess();

         // If the queue is full and any working thread is blocked, then wake it up.
         ThreadUtils.wakeAll(lock);
      }

      if (item == null) {
         throw new FunctionException("rsb:iterator", "Null item.  Should not happen.");
      }

      if (item instanceof FunctionException) {
         throw (FunctionException) item;
      }

      return (ODataAnnotations) item;
  }

  /**
   * Error items bypass the size limit, so the reader always learns of a failure even when the
   * queue is full.
   */
  private void enqueue(Object item) {
      try {
         checkTimeout();

         synchronized (lock) {
            // Error items are always queued, even when the queue is full.
            if (queue.size() >= queueSize && !(item instanceof FunctionException)) {
               switch (overflowPolicy) {
                  // Example: with a queue size of 5000 and no reads, item 5001 is dropped here.
                  case OVERFLOW_DISCARD:
                     break;

               case OVERFLOW_BLOCK:
                  // Waits in 20 ms steps until the reader frees room or the iteration stops; the
                  // item is then added in either case.
                  while (queue.size() >= queueSize && state != STATE_STOPPING) {
                     ThreadUtils.waitOn(lock, 20);
                    checkTimeout();
                  }
                    queue.add(item);
                    ThreadUtils.wakeAll(lock);
                     break;

                  default:
                     throw new FunctionException("rsb:iterator", "Unknown overflow policy.");
            }
            } else {
               queue.add(item);
               ThreadUtils.wakeAll(lock);
            }
         }
      } catch (FunctionException e) {
         // A timeout while queueing stops the whole iteration; process then throws on the worker.
         if (state == STATE_RUNNING) {
            setError(e);
            setState(STATE_STOPPING);
         }
      }
   }

  /**
   * Starts the worker on the first call while the state is NEW, then waits. millis above 0 sets a
   * deadline, and WAIT_INDEFINITELY gives an endTime of 0, meaning no deadline. Waiting also ends
   * when the worker finishes, so a finished, empty iteration does not block. Example: millis 500
   * waits at most about 500 ms, polling every 20 ms.
   */
  private void awaitItems(int millis) throws FunctionException {
      // No locking for a start.
      if (queue.size() > 0) {
         return;
      }

      synchronized (lock) {
         if (worker == null && state == STATE_NEW) {
            worker = new Worker();
            worker.setDaemon(true);

            setState(STATE_RUNNING);
            touchLastAccess();

            worker.start();
         }

         // Asynchronous read
        if (millis == NO_WAIT)
        {
         return;
        }

         long endTime = (millis > 0) ? System.currentTimeMillis() + millis : 0;

         while (queue.size() <= 0 && state != STATE_FINISHED && (endTime == 0 || endTime > System.currentTimeMillis())) {
            checkTimeout();
            ThreadUtils.waitOn(lock, 20);
         }
      }
   }

   private void setError(FunctionException why) {
      synchronized (lock) {
         this.pendingError = why;
      }
   }

   /**
    * Every state change wakes all waiters and is reported to the state listener while the lock is
    * held.
    */
   private void setState(int newState) {
      synchronized (lock) {
         this.state = newState;
         ThreadUtils.wakeAll(lock);

         if (stateListener != null) {
            stateListener.accept(this.state);
         }
      }
   }

   /**
    * Creates a clean context on the source's streams with the given handler and copies the
    * options. It then pushes the source's current scope and carries over the non-null values whose
    * names the options list. A null source gives a null context.
    */
   private static RequestContext cloneCall(RequestContext source, Handler handler) throws FunctionException {
      if (source == null) {
         return null;
      }

      RequestContext copy = source.createCleanContext(handler, source.responseStream, source.outputStream);
      copy.options = CopyUtils.copy(source.options);
      copy.scopeStack.push(source.scopeStack.peek());

      // Carry over the values whose names the options pass on.
      for (int i = 0; i < copy.options.inheritedNames.size(); i++) {
         String name = (String) source.options.inheritedNames.get(i);
         if (source.items.get(name) != null) {
            copy.items.put(name, source.items.get(name));
         }
      }

      return copy;
   }

   /**
    * Runs the operation once. The STOPPING checks let a cancel that comes before the start end the
    * thread without running anything. Errors other than the stored stop reason are queued for the
    * reader, and the finally marks FINISHED so that waiting readers return.
    */
   class Worker extends Thread {

    @Override
    public void run() {
         try {
            ThreadUtils.currentThread().setName("RSSBus op iterator caller");

            if (state == STATE_STOPPING) {
               return;
            }

            ODataAnnotations callData = null;

            // Parameters are optional.
            if (params != null)
               callData = ((ItemView) params).getItem();

            if (state == STATE_STOPPING) {
               return;
            }

            if (callType == TYPE_CALL) {
               context.runNamed(operationName, callData, (Handler)null, (ODataAnnotations) null, (ODataAnnotations) null);
            } else if (callType == TYPE_OBJECT_CALL) {
               context.runItem(objectCall, callData, null, null, null);
            } else if (callType == TYPE_FILE_EXEC) {
          // For file execution the call data is pushed as input for the run and popped afterwards,
          // even when execution throws.
          try
            {
                if (callData != null)
                   context.pushInput(callData);

              fileExec.execute(context);
             } finally {
            if (callData != null)
               context.popInput();
                              }
         } else {
               throw new FunctionException("rsb:iterator", "Unknown call type: " + callType + ".");
            }
         } catch (FunctionException e) {
            if (!e.equals(pendingError)) {
               enqueue(e);
            }
         } finally {
            setState(STATE_FINISHED);
         }
      }
   }

   /**
    * Picks the constructor by the type of opObj, with null treated as a named call, then applies
    * the parameters and the item listener. Unless asynchronous is set, the worker starts only on
    * the first read.
    */
   public static OperationIterator create(ConnectionHandle ctx, Object opObj, SettingsStore2 bc,
           Hashtable pars, Handler cbl, boolean asynchronous) throws FunctionException {
	      if (ctx == null) {
         throw new FunctionException("rsb:iterator", "The context must be set.  Shouldn't happen!");
      }

      OperationIterator queue = null;

      if (opObj == null || opObj instanceof String) {
         queue = new OperationIterator(ctx, (String)opObj, bc);
      } else if (opObj instanceof ProcedureCall) {
         queue = new OperationIterator(ctx, (ProcedureCall)opObj, bc);
      } else if (opObj instanceof FileExecution) {
         queue = new OperationIterator(ctx, (FileExecution)opObj, bc);
      } else {
         throw new FunctionException("rsb:iterator", "Unknown call type.  Shouldn't happen!");
      }

      if (pars != null) {
         queue.applyParams(pars);
      }

      if (cbl != null) {
         queue.setListener(cbl);
      }

      if (asynchronous) {
         queue.awaitItems(NO_WAIT);
      }

      return queue;
   }

}

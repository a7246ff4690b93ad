/*
 * Runs one operation, expression or script on a daemon worker thread and buffers what it produces
 * in a bounded queue, which the caller drains with fetch or next and getRecord. create builds the
 * iterator and can start the worker at once; otherwise the first wait starts it. The call runs in
 * a child context whose feed handler is this iterator, so produced items reach process and then
 * enqueue. Errors from the call are queued as entries and rethrown to the consumer in order. State
 * goes 0 to 1 at start, to 2 on abort or a producer-side failure, and to 3 when the worker ends.
 */
package GardeZa;

import java.util.Hashtable;
import java.util.LinkedList;

public class QueuedIterator implements FeedHandler {
   private static final int DEFAULT_QUEUE_SIZE = 5000;
   private static final int DEFAULT_TIMEOUT = 120000;
   private static final int ABORT_WAIT_MS = 2000;
   public static final int POLICY_DROP = 0;
   public static final int POLICY_BLOCK = 1;
   public static final int STATE_IDLE = 0;
   public static final int STATE_RUNNING = 1;
   public static final int STATE_ABORTED = 2;
   public static final int STATE_FINISHED = 3;
   private static final int TYPE_STRING = 0;
   private static final int TYPE_CALL = 1;
   private static final int TYPE_SCRIPT = 2;
   public static final int NO_WAIT = -1;
   public static final int NONE = 0;
   /**
    * FIFO of produced records and ApiException2 entries. queueSize limits it, but error entries
    * bypass the limit, and so do items added under the block policy once state is 2.
    */
   private LinkedList items = new LinkedList();
   private Thread worker = null;
   private final Object lock = new Object();
   private int state = 0;
   private ApiException2 error = null;
   /**
    * Time in ms of the last take, peek or worker start; 0 means the inactivity timeout is not
    * running.
    */
   private long lastReadTime = 0L;
   private RequestContext context = null;
   private String operationName = null;
   private ExpressionSource expression = null;
   private ExecCall script = null;
   private ConnectionSettings4 settings = null;
   /**
    * 0 runs operationName, 1 runs expression and 2 runs script; set by whichever constructor
    * create chooses.
    */
   private int callType = 0;
   private int queueSize;
   private int overflowPolicy;
   /**
    * Largest allowed gap between reads, checked by both consumer and producer; 0 or below turns
    * the check off.
    */
   private int timeoutMillis;
   private FeedHandler handler;
   private IntListener2 stateListener;

   private QueuedIterator(RsbContext rsbContext, String operationName, ConnectionSettings4 settings) throws ApiException2 {
      this.queueSize = DEFAULT_QUEUE_SIZE;
      this.overflowPolicy = 0;
      this.timeoutMillis = DEFAULT_TIMEOUT;
      this.handler = null;
      this.stateListener = null;
      // The child context reports each item the call produces to this iterator's process method.
      this.context = copyOperation(rsbContext.getRequestContext(), this);
      this.callType = 0;
      this.operationName = operationName;
      this.settings = settings;
   }

   private QueuedIterator(RsbContext rsbContext, ExpressionSource expression, ConnectionSettings4 settings) throws ApiException2 {
      this.queueSize = DEFAULT_QUEUE_SIZE;
      this.overflowPolicy = 0;
      this.timeoutMillis = DEFAULT_TIMEOUT;
      this.handler = null;
      this.stateListener = null;
      this.context = copyOperation(rsbContext.getRequestContext(), this);
      this.callType = 1;
      this.expression = expression;
      this.settings = settings;
   }

   private QueuedIterator(RsbContext rsbContext, ExecCall script, ConnectionSettings4 settings) throws ApiException2 {
      this.queueSize = DEFAULT_QUEUE_SIZE;
      this.overflowPolicy = 0;
      this.timeoutMillis = DEFAULT_TIMEOUT;
      this.handler = null;
      this.stateListener = null;
      this.context = copyOperation(rsbContext.getRequestContext(), this);
      this.callType = 2;
      this.script = script;
      this.settings = settings;
   }

   private void applyParams(Hashtable params) throws ApiException2 {
      if (params != null) {
         Operation3.setInputs(this.context, params);
      }
   }

   private void setListener(FeedHandler handler) {
      this.handler = handler;
   }

   public int getQueueSize() {
      int size;
      synchronized(this.lock) {
         size = this.queueSize;
      }

      return size;
   }

   public void setQueueSize(int size) throws ApiException2 {
      if (size <= 0) {
         throw new ApiException2("rsb:iterator", "Invalid queue size.");
      } else {
         if (this.queueSize != size) {
            synchronized(this.lock) {
               this.queueSize = size;
               // Wakes a producer blocked in enqueue so it re-checks for room against the new
               // limit.
               ThreadUtil.signal(this.lock);
            }
         }

      }
   }

   public void setBatchSize(int size) throws ApiException2 { setQueueSize(size); }

   public int getOverflowPolicy() {
      int policy;
      synchronized(this.lock) {
         policy = this.overflowPolicy;
      }

      return policy;
   }

   public void setOverflowPolicy(int policy) throws ApiException2 {
      // Only 0, which drops items when the queue is full, and 1, which blocks until there is room,
      // are accepted.
      if (policy != 0 && policy != 1) {
         throw new ApiException2("rsb:iterator", "Unknown overflow policy.");
      } else {
         if (this.overflowPolicy != policy) {
            synchronized(this.lock) {
               this.overflowPolicy = policy;
               ThreadUtil.signal(this.lock);
            }
         }

      }
   }

   public int getTimeoutSeconds() {
      int seconds;
      synchronized(this.lock) {
         seconds = this.timeoutMillis / 1000;
      }

      return seconds;
   }

   public void setTimeoutSeconds(int seconds) {
      if (this.timeoutMillis != seconds) {
         synchronized(this.lock) {
            // Zero or negative seconds switch the timeout off, because checkTimeout and
            // touchLastRead need a positive value.
            this.timeoutMillis = seconds * 1000;
         }
      }

   }

   /** The cache's name for the read timeout: -1 turns it off while rows are pulled with next(-1). */
   public void setPageSize(int seconds) { setTimeoutSeconds(seconds); }

   public boolean isFinished() {
      // The worker can finish with items still queued; the iterator counts as finished only once
      // they have all been taken.
      return this.state == 3 && this.items.size() <= 0;
   }

   public boolean isDone() { return isFinished(); }

   public void setStateListener(IntListener2 listener) {
      this.stateListener = listener;
   }

   public ConnectionSettings4 getStatus() throws ApiException2 {
      RsbItem status = this.context.newItem();
      status.putValue("state", "" + this.state);
      status.putValue("isrunning", this.state == 1 ? "True" : "False");
      status.putValue("isfinished", this.isFinished() ? "True" : "False");
      // Reported in milliseconds, unlike getTimeoutSeconds.
      status.putValue("timeout", "" + this.timeoutMillis);
      status.putValue("overflowpolicy", "" + this.overflowPolicy);
      status.putValue("sizeofqueue", "" + this.queueSize);
      status.putValue("lastreadtime", "" + this.lastReadTime);
      status.putValue("countofqueue", "" + this.items.size());
      if (this.callType == 0) {
         status.putValue("operation", this.operationName);
      } else if (this.callType == 1) {
         status.putValue("operation", this.expression.toString());
      } else if (this.callType == 2) {
         status.putValue("operation", "RSBFileExec");
      } else {
         status.putValue("operation", "Unknown type: " + this.callType);
      }

      return new BusItemAdapter(status);
   }

   public boolean fetch(int waitMillis) throws ApiException2 {
      // Returns whether an entry is ready. A wait of 0 only starts the worker, a negative wait
      // blocks until an entry arrives or the worker finishes, and a positive wait blocks at most
      // that many ms. A queued error counts as an entry.
      this.checkTimeout();
      this.waitForItems(waitMillis);
      return this.items.size() > 0;
   }

   public boolean next(int waitMillis) throws ApiException2 { return fetch(waitMillis); }

   public ConnectionSettings4 getRecord() throws ApiException2 {
      // Blocks without limit for the next entry and removes it; throws "No available item." once
      // the worker has finished with an empty queue.
      BusItemAdapter record = new BusItemAdapter(this.takeRecord());
      record.setWritable(true);
      return record;
   }

   public ConnectionSettings4 current() throws ApiException2 { return getRecord(); }

   /**
    * Like getRecord, but leaves the entry queued; a queued error is thrown without being removed,
    * so repeated peeks throw it again.
    */
   public ConnectionSettings4 getRecordPeek() throws ApiException2 {
      BusItemAdapter record = new BusItemAdapter(this.pollRecord(false));
      record.setWritable(true);
      return record;
   }

   public void close(TableAccessor accessor) throws ApiException2 {
      if (accessor == null) {
         throw new ApiException2("rsb:iterator", "The rsbContext must be set.");
      } else {
         // Takes the next record, waiting as long as needed, and copies its values into the given
         // context's result item.
         this.waitForItems(-1);
         RequestContext target = ((RsbContext)accessor).getRequestContext();
         RsbItem result = target.getResultItem();
         result.copyFrom(this.takeRecord(), false);
         target.setResultItem(result);
      }
   }

   public void abort(ApiException2 cause) {
      // Only a running call can be aborted; idle or finished iterators are left as they are.
      if (this.state == 1) {
         this.setError(cause);
         // State 2 makes the worker's next process call throw the stored error, which stops the
         // call from inside.
         this.setState(2);
         synchronized(this.lock) {
            long start = System.currentTimeMillis();

            // Give the worker a short grace period before interrupting it.
            while(this.state != 3) {
               ThreadUtil.waitFor(this.lock, 20);
               // If the worker has not reached state 3 after 2000 ms, it is interrupted and the
               // state is forced to 3 so that consumers stop waiting.
               if (System.currentTimeMillis() - start > 2000L) {
                  this.worker.interrupt();
                  this.worker = null;
                  this.setState(3);
                  break;
               }
            }
         }
      }
   }

   @Override
   public void process(RequestContext requestContext, RsbItem item) throws ApiException2 {
      if (this.handler != null) {
         this.handler.onOperation(requestContext, item);
      }

      Object result = null;
      RsbItem copy;
      if (requestContext.options != null && requestContext.options.passThrough) {
         copy = RsbItem.duplicate(item, false);
         item.setFilter("*");
      } else {
         copy = RsbItem.copyItem(item, false);
      }

      this.enqueue(copy);
      // The current item is queued before the abort check, so it is still delivered. Then the
      // error set by abort or enqueue unwinds the call; a BreakOutsideBlockException is used if no
      // error was set.
      if (this.state == 2) {
         if (this.error == null) {
            this.error = new BreakOutsideBlockException(null);
         }

         throw this.error;
      }
   }

   private void touchLastRead() {
      synchronized(this.lock) {
         this.lastReadTime = this.timeoutMillis > 0 ? System.currentTimeMillis() : 0L;
      }
   }

   private void checkTimeout() throws ApiException2 {
      // For example, with the default 120000 ms and a last read at time t, any check more than
      // 120000 ms after t throws. enqueue also checks, so a consumer that stops reading makes the
      // worker's call stop at its next item.
      if (this.lastReadTime > 0L && this.timeoutMillis > 0 && System.currentTimeMillis() - this.lastReadTime > (long)this.timeoutMillis) {
         throw new ApiException2("rsb:iterator", "Timeout.");
      }
   }

   private RsbItem takeRecord() throws ApiException2 {
      return this.pollRecord(true);
   }

   private RsbItem pollRecord(boolean remove) throws ApiException2 {
      this.checkTimeout();
      this.waitForItems(-1);
      Object entry = null;
      synchronized(this.lock) {
         if (this.items.size() > 0) {
            if (remove) {
               entry = this.items.poll();
            } else {
               entry = this.items.peek();
            }

            // Each take or peek restarts the inactivity timer and wakes a producer that is waiting
            // for room.
            this.touchLastRead();
            ThreadUtil.signal(this.lock);
         } else {
            throw new ApiException2("rsb:iterator", "No available item.");
         }
      }

      if (entry == null) {
         throw new ApiException2("rsb:iterator", "Null item.  Should not happen.");
      } else if (entry instanceof ApiException2) {
         // An error raised by the call arrives as a queue entry and is rethrown only after the
         // items queued before it.
         throw (ApiException2)entry;
      } else {
         return (RsbItem)entry;
      }
   }

   private void enqueue(Object entry) {
      try {
         this.checkTimeout();
         synchronized(this.lock) {
            // Error entries skip the limit, so a failure always reaches the consumer.
            if (this.items.size() >= this.queueSize && !(entry instanceof ApiException2)) {
               switch(this.overflowPolicy) {
               // Drop policy: the item is discarded silently when the queue is full.
               case 0:
                  return;
               case 1:
                  while(true) {
                     // Block policy: waits in 20 ms steps until a consumer frees room. Once
                     // aborted, it adds the item anyway so the producer can reach its abort check.
                     if (this.items.size() < this.queueSize || this.state == 2) {
                        this.items.add(entry);
                        ThreadUtil.signal(this.lock);
                        return;
                     }

                     ThreadUtil.waitFor(this.lock, 20);
                     this.checkTimeout();
                  }
               default:
                  throw new ApiException2("rsb:iterator", "Unknown overflow policy.");
               }
            } else {
               this.items.add(entry);
               ThreadUtil.signal(this.lock);
            }
         }
      } catch (ApiException2 e) {
         // A timeout here does not propagate. It is stored and state moves to 2, so process throws
         // it after this enqueue returns.
         if (this.state == 1) {
            this.setError(e);
            this.setState(2);
         }
      }

   }

   private void waitForItems(int waitMillis) throws ApiException2 {
      if (this.items.size() <= 0) {
         synchronized(this.lock) {
            // Does nothing while entries are queued; otherwise starts the worker lazily and only
            // once, from idle with no thread yet.
            if (this.worker == null && this.state == 0) {
               this.worker = new OpWorker();
               this.worker.setDaemon(true);
               this.setState(1);
               this.touchLastRead();
               this.worker.start();
            }

            if (waitMillis != 0) {
               // A negative wait means no deadline.
               long deadline = waitMillis > 0 ? (long)waitMillis + System.currentTimeMillis() : 0L;

               // Ends when an entry arrives, when state reaches 3, or at the deadline; for
               // example, a wait of 500 allows about 25 polls of 20 ms. A timeout throws out of
               // the loop.
               while(this.items.size() <= 0 && this.state != 3 && (deadline == 0L || deadline > System.currentTimeMillis())) {
                  this.checkTimeout();
                  ThreadUtil.waitFor(this.lock, 20);
               }

            }
         }
      }
   }

   private void setError(ApiException2 error) {
      synchronized(this.lock) {
         this.error = error;
      }
   }

   private void setState(int state) {
      synchronized(this.lock) {
         this.state = state;
         ThreadUtil.signal(this.lock);
         // The listener runs while the lock is held.
         if (this.stateListener != null) {
            this.stateListener.accept(this.state);
         }

      }
   }

   private static RequestContext copyOperation(RequestContext source, FeedHandler handler) throws ApiException2 {
      if (source == null) {
         return null;
      } else {
         // The copy uses this iterator as its feed handler; a null source gives a null context.
         RequestContext copy = source.createChild(handler, source.output, source.getOutputStream());
         copy.options = ScopeCloner.copy(source.options);
         copy.scriptStack.push(source.scriptStack.peek());

         // Copies only the variables that the options name and that are non-null in the source;
         // other variables are not carried over.
         for(int i = 0; i < copy.options.names.size(); ++i) {
            String name = (String)source.options.names.get(i);
            if (source.getVariables().get(name) != null) {
               copy.getVariables().put(name, source.getVariables().get(name));
            }
         }

         return copy;
      }
   }

   public static QueuedIterator fromSql(RsbContext rsbContext, String operationName, ConnectionSettings4 settings, Hashtable params, FeedHandler handler, boolean startNow) throws ApiException2 { return create(rsbContext, operationName, settings, params, handler, startNow); }

   public static QueuedIterator fromStatement(RsbContext rsbContext, ExpressionSource expression, ConnectionSettings4 settings, Hashtable params, FeedHandler handler, boolean startNow) throws ApiException2 { return create(rsbContext, expression, settings, params, handler, startNow); }

   public static QueuedIterator create(RsbContext rsbContext, Object call, ConnectionSettings4 settings, Hashtable params, FeedHandler handler, boolean startNow) throws ApiException2 {
      if (rsbContext == null) {
         throw new ApiException2("rsb:iterator", "The context must be set.  Shouldn't happen!");
      } else {
         Object created = null;
         QueuedIterator iterator;
         // A null or String call runs an operation by name, and null leaves operationName null.
         // ExpressionSource and ExecCall select the other two modes.
         if (call != null && !(call instanceof String)) {
            if (call instanceof ExpressionSource) {
               iterator = new QueuedIterator(rsbContext, (ExpressionSource)call, settings);
            } else {
               if (!(call instanceof ExecCall)) {
                  throw new ApiException2("rsb:iterator", "Unknown call type.  Shouldn't happen!");
               }

               iterator = new QueuedIterator(rsbContext, (ExecCall)call, settings);
            }
         } else {
            iterator = new QueuedIterator(rsbContext, (String)call, settings);
         }

         if (params != null) {
            iterator.applyParams(params);
         }

         if (handler != null) {
            iterator.setListener(handler);
         }

         if (startNow) {
            // A wait of 0 starts the worker without blocking for items.
            iterator.waitForItems(0);
         }

         return iterator;
      }
   }

   class OpWorker extends Thread {
      @Override
      public void run() {
         try {
            ThreadUtil.currentThread().setName("Northwind op iterator caller");
            // Returns early if aborted before the call starts; finally still sets state 3.
            if (QueuedIterator.this.state == 2) {
               return;
            }

            RsbItem input = null;
            if (QueuedIterator.this.settings != null) {
               // settings must be a BusItemAdapter, whose bus item becomes the call's input.
               input = ((BusItemAdapter)QueuedIterator.this.settings).getBus();
            }

            if (QueuedIterator.this.state == 2) {
               return;
            }

            if (QueuedIterator.this.callType == 0) {
               QueuedIterator.this.context.callOperation(QueuedIterator.this.operationName, input, (FeedHandler)null, (RsbItem)null, (RsbItem)null);
            } else if (QueuedIterator.this.callType == 1) {
               QueuedIterator.this.context.callExpression(QueuedIterator.this.expression, input, null, null, null);
            } else {
               if (QueuedIterator.this.callType != 2) {
                  throw new ApiException2("rsb:iterator", "Unknown call type: " + QueuedIterator.this.callType + ".");
               }

               try {
                  // Script calls take their input through the context's item stack; the item is
                  // popped in finally so the stack is restored even when the script throws.
                  if (input != null) {
                     QueuedIterator.this.context.pushItem(input);
                  }

                  QueuedIterator.this.script.execute(QueuedIterator.this.context);
               } finally {
                  if (input != null) {
                     QueuedIterator.this.context.popItem();
                  }

               }
            }
         } catch (ApiException2 e) {
            // The error stored by abort or by a failed enqueue is not queued; any other
            // ApiException2 is queued for the consumer to rethrow.
            if (!e.equals(QueuedIterator.this.error)) {
               QueuedIterator.this.enqueue(e);
            }
         } finally {
            // Always marks the call finished, which releases the waits in waitForItems and abort.
            QueuedIterator.this.setState(3);
         }

      }
   }
}

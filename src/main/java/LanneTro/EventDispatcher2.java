/*
 * Queues named events for a background EventDispatcher worker that shares the same queue Vector,
 * and starts a daemon thread only when needed. fireEvent adds an EventItem while holding the queue
 * lock, starts a new worker thread if none exists or the last one has ended, and then signals the
 * queue. stop sets the worker's stopped flag under that same lock. If queuing fails, the failure
 * is reported by firing the event named by ServerContext.proxyUser with a message, script, type
 * and timestamp payload.
 */
package LanneTro;

import java.util.Vector;

public class EventDispatcher2 {

    public ServerContext owner = null;
    private String label;
    private EventDispatcher worker = null;
    private Vector queue = null;
    private Thread thread = null;

    public EventDispatcher2(ServerContext instance) {
        this.owner = instance;
        this.queue = new Vector();
        this.worker = new EventDispatcher(this.owner, this.queue);
    }

    public void stop() {
        synchronized (this.queue) {
            // Set under the queue lock, the monitor that the queue additions and notifications
            // also use.
            this.worker.stopped = true;
        }
    }

    public void fire(String event, ODataAnnotations data, RecordConsumer consumer) {
        this.fireEvent(event, data, consumer, null, null);
    }

    public void fireEvent(String event, ODataAnnotations data, RecordConsumer consumer, ODataAnnotations value, ODataAnnotations key) {
        if (NameUtils.isDisabled()) {
            return;
        }

        try {
            if (event == null || event.length() < 1
                    || this.owner == null) {
                return;
            }

            EventItem request = new EventItem(
                    event, data, consumer, value, key);

            synchronized (this.queue) {
                this.queue.add(request);

                boolean createWorker = false;
                // A finished Thread cannot be restarted, so a new Thread is created around the
                // same worker object, which keeps the shared queue.
                if (this.thread == null) {
                    createWorker = true;
                } else if (!this.thread.isAlive()) {
                    createWorker = true;
                }

                if (createWorker) {
                    this.thread = new Thread(this.worker);
                    // Daemon, so a worker waiting for events does not keep the JVM running.
                    this.thread.setDaemon(true);
                    this.thread.start();
                }

                // Runs after the add and while the lock is still held, so a waiting worker finds
                // the new item when it wakes.
                ThreadUtils.notifyAll(this.queue);
            }
        } catch (Throwable err) {
            // Report the failure through the error event, unless that event itself failed
            if (!StringUtil.isBlank(ServerContext.proxyUser)
                    && !event.toLowerCase().equals(
                    ServerContext.proxyUser.toLowerCase())) {
                ODataAnnotations payloads = new ODataAnnotations();
                payloads.put("message", "Exception caused when trying to execute "
                        + "the event " + event + ".\n"
                        + ExceptionUtil.messageOf(err));
                payloads.put("script", event);
                payloads.put("type", "error");
                payloads.put("timestamp", ProviderLogger.currentTimestamp());

                // Recursion stops here because an event named proxyUser (in any case) skips this
                // branch if it fails itself.
                this.fire(ServerContext.proxyUser, payloads, consumer);
            }
        }
    }
}

package GardeZa;

import java.util.Vector;

/**
 * Queues named events and runs them on a single daemon worker thread that is created on demand.
 */
public class EventQueue2 {

  private String label;

  /**
   * The sink to fire events to
   */
  public OperationRunner eventSink = null;

  /**
   * The thread worker object
   */
  private EventQueueWorker worker = null;

  /**
   * Storage for the events being worked
   */
  private Vector events = null;

  /**
   * The thread object
   */
  private Thread thread = null;

  public EventQueue2(OperationRunner eventSink) {
    this.eventSink = eventSink;
    events = new Vector();
    worker = new EventQueueWorker(eventSink, this.events);
  }

  /**
   * Sets the worker's stop flag while holding the event queue lock.
   */
  public void flush() {
    // Sets the stop flag under the queue lock so it cannot race with fire adding events and
    // signalling.
    synchronized (events) {
      worker.stopped = true;
    }
  }

  /**
   * Queue an event for running.
   */
  public void fire(
    String name,
    RsbItem value,
    RowConsumer view) {
    fireWithArgs(name, value, view, null, null);
  }

  /**
   * Queue an event for running, with two additional bundles.
   */
  public void fireWithArgs(
    String name,
    RsbItem value,
    RowConsumer view,
    RsbItem currentRow,
    RsbItem selectedRow) {
    // If events are disabled globally, all events are dropped, including error events.
    if (StringUtil3.eventsDisabled()) return;

    try {
      // Do not fire if the script event is invalid
      if (name == null || name.length() < 1 || eventSink == null) {
        return;
      }

      // Store the event
      QueuedEvent event = new QueuedEvent(name, value, view, currentRow, selectedRow);
      synchronized (events) {
        // Add the event
        events.add(event);

        // Start the worker thread if needed
        if (thread == null || !thread.isAlive()) {
          thread = new Thread(worker);
          thread.setDaemon(true);
          thread.start();
        }

        // Signal the worker that there are operations pending
        ThreadUtil.signal(events);
      }
    } catch (Throwable e) {
      // No error event is raised when ERROR_EVENT is empty or when the failing event is itself the
      // error event; this stops recursive firing.
      if (!(StringUtil.isNullOrEmpty(Operation3.defaultUser) ||
          name.toLowerCase().equals(Operation3.defaultUser.toLowerCase()))) {
        RsbItem vals = new RsbItem();
        vals.putValue("message", "Exception caused when trying to execute the event " +
          name +
          ".\n" +
          ErrorUtil.describe(e));
        vals.putValue("script", name);
        vals.putValue("type", "error");
        vals.putValue("timestamp", DataProviderLogger.currentTimestamp());
        fire(Operation3.defaultUser, vals, view);
      }
    }
  }
}

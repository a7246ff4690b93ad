package GardeZa;

import java.awt.EventQueue;

/**
 * The state shared by the event queues of the components: the queue pushed last, the pending
 * notification and how deeply the dispatching is nested.
 */
class EventQueueState
{
  static EventQueue activeQueue = null;

  static Object pending = null;

  static int nestingLevel = 0;
}

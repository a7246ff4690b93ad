/*
 * Wraps each processed item in a writable BusItemAdapter and hands it to the listener; items are
 * ignored when no listener was given.
 */
package GardeZa;

public class EventForwarder2
    implements FeedHandler {

  private RowConsumer next = null;

  public EventForwarder2(RowConsumer listener) {
    this.next = listener;
  }

  @Override
  public void process(RequestContext context, RsbItem item) throws ApiException2 {
    if (next != null) {
      BusItemAdapter adapter = new BusItemAdapter(item);
      adapter.setWritable(true);
      next.handle(adapter);
    }
  }
}

/*
 * Serves formatting and output commands by passing them to a RequestContext. Messages are written
 * to its output stream, bundles are wrapped as writable settings, and formatting goes to the
 * formatter registered under a name. Records and session properties are stored back into the
 * context.
 */
package GardeZa;

import java.io.IOException;

public class FormatterService implements ConnectionCommands {
  private RequestContext context = null;

  public FormatterService(RequestContext ctx) {
    this.context = ctx;
  }

  @Override
  public void execute(String messageCreate) throws IOException {
    // Without an output stream the message is silently dropped; otherwise it is flushed at once.
    if (context.output != null) {
      context.output.write(ByteUtil.toBytes(messageCreate));
      context.output.flush();
    }
  }

  @Override
  public ConnectionSettings4 getParameters(String bundleName) {
    ConnectionSettings4 params = null;
    RsbItem bundle = context.getBundle(bundleName);
    // A missing bundle yields null; a found one is wrapped as writable so callers can change it.
    if (bundle != null) {
      params = new BusItemAdapter(bundle);
      ((BusItemAdapter) params).setWritable(true);
    }
    return params;
  }

  @Override
  public String run(String messageName, String[] filters, String[] formats) throws ApiException2 {
    String output = "";
    Formatter2 formatter = context.getFormatter(messageName);
    // An unknown formatter name gives an empty string, not an error.
    if (formatter != null) {
      output = formatter.format(filters, formats);
    }
    return output;
  }

  @Override
  public String run(String name, ConnectionSettings4 record, String[] headers) throws ApiException2 {
    String output = "";
    ItemFormatter formatter = context.getRecordFormatter(name);
    if (formatter != null) {
      output = formatter.format(record, headers);
    }
    return output;
  }

  @Override
  public String run(String feedName, String messageName, String[] formats) throws ApiException2 {
    // The feed is looked up, and then an error is thrown every time.
    context.getFeed(feedName);
    throw new ApiException2("Not_Implemented", "The formatting for a feed has not yet been implemented in the language service.");
  }

  @Override
  public void store(String recordSetName, ConnectionSettings4 record) throws ApiException2 {
    // The record must be a BusItemAdapter, such as one returned by getParameters; its bus replaces
    // the record set's bus.
    RsbItem temp = ((BusItemAdapter) record).getBus();
    context.getRecordSet(recordSetName).setBus(temp);
  }

  @Override
  public void set(String name, String value, String page) throws ApiException2 {
    context.getSession().setProperty(name, value, page);
  }

}

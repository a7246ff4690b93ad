/*
 * Exposes an item named "_log" with three attributes, info, error and warning: writing one stores
 * the text and forwards it to the request's logger, reading returns the last stored text.
 */
package GardeZa;

import java.util.Vector;

class LogHandler extends TempAttributeItem
{
  public static String LOG_NAME = "_log";

  DataProviderLogger sink = null;
  RequestContext logger = null;
  String infoText = "";
  String errorText = "";
  String warningText = "";

  public LogHandler(RequestContext logger)
  {
    this.itemName = LOG_NAME;
    this.logger = logger;
  }

  @Override
  public RsbItem filter(String name, boolean sugar)
  {
    // Any name resolves to this same item.
    return this;
  }

  @Override
  public String resolveAttribute(String key, boolean sugar)
  {
    // Keys match case-insensitively; an unknown key yields null.
    if (key.toLowerCase().equals("info"))
      return infoText;
    else if (key.toLowerCase().equals("error"))
      return errorText;
    else if (key.toLowerCase().equals("warning"))
      return warningText;
    else
      return null;
  }
  @Override
  public void setValue(String key, String value)
  {
    // The sink is taken from the context on the first write, and looked up again while it stays
    // null; with no sink, the value is not stored either, so later reads still return the old
    // text.
    if (sink == null)
      sink = logger.logger;

    if (sink != null)
    {
      if (key.toLowerCase().equals("info"))
      {
        this.infoText = value;
        // Each entry is tagged with the name on top of the script stack.
        sink.log((String)logger.scriptStack.peek(), "info", value);
      }
      else if (key.toLowerCase().equals("error"))
      {
        this.errorText = value;
        sink.log((String)logger.scriptStack.peek(), "error", value);
      }
      else if (key.toLowerCase().equals("warning"))
      {
        this.warningText = value;
        sink.log((String)logger.scriptStack.peek(), "warning", value);
      }
    }
  }

  @Override
  public Vector listMatches(String name, boolean sugar)
  {
    Vector matches = new Vector();
    matches.add("error");
    matches.add("info");
    matches.add("warning");
    return matches;
  }
}

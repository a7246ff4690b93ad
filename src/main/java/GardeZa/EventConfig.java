/*
 * Holds one event's string settings, an enabled flag and an event type, with plain setters and
 * getters; only setEventType checks its input. parseAttributes splits the attributes string into
 * the parallel public names and values vectors. It must be called after setAttributes and before
 * those vectors are read, because they stay null until then. clone makes a shallow copy, so a
 * clone shares the two vectors with its source.
 */
package GardeZa;

import java.util.StringTokenizer;
import java.util.Vector;

public class EventConfig implements Cloneable
{
    private String kind;
    private String key;
    private String target;
    private String source;
    private String format;
    private String label;
    private String attributes;
    private String separator;
    private String alias;
    private int eventType;
    private boolean enabled;
    /**
     * Parallel lists filled by parseAttributes: entry i of names pairs with entry i of values.
     */
    public Vector names; public Vector values;

    /* Default constructor. */
    public EventConfig () {
      // Every string setting starts empty rather than null, and a new event starts enabled with
      // type 0.
      this.kind = "";
      this.key = "";
      this.target = "";
      this.source = "";
      this.format = "";
      this.label = "";
      this.attributes = "";
      this.separator = "";
      this.alias = "";
      this.eventType = 0;
      this.enabled = true;
    }

    /* Setters/Getters */
    public void setEnabled (boolean val) throws ProtocolException {
      enabled = val;
    }
    public void setKind (String val) throws ProtocolException {
      kind = val;
    }
    public void setKey (String val) throws ProtocolException {
      key = val;
    }
    public void setTarget (String val) throws ProtocolException {
      target = val;
    }
    public void setSource (String val) throws ProtocolException {
      source = val;
    }
    public void setFormat (String val) throws ProtocolException {
      format = val;
    }
    public void setLabel (String val) throws ProtocolException {
      label = val;
    }
    public void setAttributes (String val) throws ProtocolException {
      attributes = val;
    }
    public void setSeparator (String val) throws ProtocolException {
      separator = val;
    }
    public void setAlias (String val) throws ProtocolException {
      alias = val;
    }
    public void setEventType (int val) throws ProtocolException {
      // Accepts 0 through 4 only; 5 or -1 throws ProtocolException with code 222 and leaves the
      // stored type unchanged.
      if (val >= 0 && val < 5)
        eventType = val;
      else
        throw new ProtocolException (222, "Invalid EventType enumeration.");
    }

    public boolean isEnabled ()  throws ProtocolException { return enabled; }
    public String getKind () throws ProtocolException { return kind; }
    public String getKey () throws ProtocolException { return key; }
    public String getTarget () throws ProtocolException { return target; }
    public String getSource ()  throws ProtocolException { return source; }
    public String getFormat ()  throws ProtocolException { return format; }
    public String getLabel () throws ProtocolException { return label; }
    public String getAttributes () throws ProtocolException  { return attributes; }
    public String getSeparator ()  throws ProtocolException { return separator; }
    public String getAlias () throws ProtocolException { return alias; }
    public int getEventType () throws ProtocolException { return eventType; }

    /* Parse the attributes. */
    public void parseAttributes () throws ProtocolException {
      // Each call replaces both vectors, so earlier results are dropped rather than appended to.
      names = new Vector ();
      values = new Vector ();
      // Commas separate entries, and the tokenizer skips empty tokens, so a,,b yields two entries,
      // not three.
      StringTokenizer st = new StringTokenizer (attributes, ",", false);

      /* Loop through each tokens. */
      while (st.hasMoreTokens ()) {
        String token = st.nextToken ();
        // The split happens at the first =, so later = signs stay on the value side; a token with
        // none gets an empty value.
        int index = token.indexOf ("=");
        if (index == -1) {
          names.add (token.trim ());
          values.add ("");
        }
        else {
          names.add (StringUtil4.substring (token, 0, index).trim ());
          values.add (StringUtil4.substringFrom (token, index + 1).trim ());
        }
      }
    }

    @Override
    public Object clone () throws CloneNotSupportedException {
      return super.clone ();
    }
}

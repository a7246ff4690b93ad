package LanneTro;

/**
 * ResponseInfo is a tree node object to hold information about an object in
 * the collection.
 *
 */
public class ResponseInfo extends PathNodeBase
{
    ServerSpec entry = null;
    String label = "";
    String reason = "";
    int code = 0;
    String summary = "";
    String detail = "";
    int flags = 0;
    String state = "Available.";
    ResponseListener listener = null;

    /**
     * Creates a node that notifies the listener of summary changes.
     */
    public ResponseInfo(ResponseListener listener)
    {
        summary = "";
        entry = null;
        reason = "";
        label = "";
        code = 0;
        this.listener = listener;
    }

    /**
     * Default empty constructor.
     */
    public ResponseInfo()
    { this(null); }

    /**
     * Returns true if the argument is a ResponseInfo object and its entry object
     * is the same as this object's entry object, or if the argument equals
     * this object's entry object.
     */
    @Override
    public boolean equals(Object arg)
    {
        // Compares by entry, so a node with a null entry equals nothing; hashCode follows entry.
        if (arg instanceof ResponseInfo)
            return entry != null && entry.equals(((ResponseInfo)arg).entry);
        else if (arg instanceof ServerSpec)
            return entry != null && entry.equals(arg);
        else
            return false;
    }

    /**
     * Returns the hash code of the entry.
     */
    @Override
    public int hashCode()
    { return entry == null ? 0 : entry.hashCode(); }

    /**
     * @return A summary of the response.
     */
    public String getSummary()
    {
        return summary;
    }

    /**
     * @return The fully qualified entry name being served.
     */
    public String getEntryName()
    {
        // Throws when entry is null, as it is after construction.
        return entry.fullPath;
    }

    /**
     * @return The reason passed along for the response.
     */
    public String getReason()
    { return reason; }

    /**
     * @return A brief label or name for the response.
     */
    public String getLabel()
    {
        return label;
    }

    /**
     * @return The code passed along for the response.
     */
    public int getCode()
    {
        return code;
    }

    /**
     * Sets the human-readable summary for the response.
     */
    public void setSummary(String summary)
    {
        this.summary = summary;
        // Only the summary tells the listener; other setters do not.
        if (this.listener != null)
            this.listener.onChanged(this);
    }

    /**
     * Sets the reason attribute.
     */
    public void setReason(String reason)
    { this.reason = reason; }

    /**
     * Returns a copy of this ResponseInfo node.
     * @return A clone of this ResponseInfo node.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }
    
}

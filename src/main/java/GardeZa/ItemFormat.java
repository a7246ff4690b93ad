package GardeZa;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * Base for the readers and writers of items in a set of formats; the format is chosen from the
 * context's "format" value.
 */
abstract class ItemFormat
{

    /**
     * One shared instance per format; create returns a new instance for each call, so
     * concurrent callers do not share state.
     */
    public static ItemFormat XML = new XmlItemFormat();
    public static ItemFormat JSON = new JsonItemFormat();
    public static ItemFormat ATOM = new AtomItemFormat();
    public static ItemFormat RSS = new RssItemFormat();
    public static ItemFormat VCARD = new VCardFormatter();
    private TableAccessor context = null;

    public static ItemFormat create(TableAccessor tableaccessor)
        throws ApiException2
    {
        if(tableaccessor == null)
            throw new ApiException2("rsb:context", "The context cannot be null.");
        String s = tableaccessor.getString("format");
        Object obj = null;
        // Upper-cased first, so the format name matches regardless of case; a missing value throws
        // NullPointerException here.
        s = s.toUpperCase();
        if(s.equals("XML"))
            obj = new XmlItemFormat();
        else
        if(s.equals("JSON"))
            obj = new JsonItemFormat();
        else
        if(s.equals("RSS"))
            obj = new RssItemFormat();
        else
        if(s.equals("ATOM"))
            obj = new AtomItemFormat();
        else
        if(s.equals("VCARD"))
            obj = new VCardFormatter();
        if(obj == null)
            throw new ApiException2("rsb:format", "Unable to read the item from the file. The format of the file is not supported.");
        ((ItemFormat) (obj)).init();
        ((ItemFormat) (obj)).setContext(tableaccessor);
        return ((ItemFormat) (obj));
    }

    void setContext(TableAccessor tableaccessor)
    {
        context = tableaccessor;
    }

    TableAccessor getContext()
    {
        return context;
    }

    public abstract void read(InputStreamReader inputstreamreader)
        throws ApiException2;

    public abstract void write(OutputStreamWriter outputstreamwriter)
        throws ApiException2;

    public abstract void init();

    /**
     * Subclasses call this before using the context so a missing one yields an ApiException2
     * instead of a NullPointerException.
     */
    protected void checkContext()
        throws ApiException2
    {
        if(getContext() == null)
            throw new ApiException2("rsb:context", "Cannot retrieve the execution context.");
        else
            return;
    }

    /**
     * The names of the context's attributes that a format writes: those under the "prefix" value,
     * where a prefix without a colon names a namespace ("rss" stands for "rss:*"); every name when
     * the prefix is empty or "*".
     */
    protected String[] selectedNames()
        throws ApiException2
    {
        TableAccessor tableaccessor = getContext();
        String prefix = tableaccessor.getValue("prefix");
        if(StringUtil.isEmpty(prefix) || prefix.equals("*"))
            prefix = "*";
        else
        if(prefix.indexOf(':') == -1)
            prefix = prefix + ":*";
        return tableaccessor.getAttributes().findNames(prefix);
    }
}

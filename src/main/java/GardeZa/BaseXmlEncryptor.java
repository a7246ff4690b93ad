/*
 * Exposes application settings as an item whose attributes are read and written through requests
 * to the "appSettings" service, with each key sent as "settings:" plus the caller's key. Reads go
 * through fetchSettings, which sends GET when nothing is cached and GETIFNEW once a cache exists,
 * then returns the static cachedResult that process replaces with a copy of the reply it receives.
 * Writes (setValue, clearAttr, mergeFrom) send SET or DELETE bundles and then drop the cache, so
 * the next read starts again with GET. The cache and LOCK are static, so all instances share one
 * copy, and every assignment to the cache happens under LOCK.
 */
package GardeZa;

import java.util.Vector;

public class BaseXmlEncryptor extends TempAttributeItem implements FeedHandler
{
    /**
     * Item name given to every instance; filter ignores both its arguments and returns a new
     * instance on the same session.
     */
    public static final String SETTINGS_SERVICE = "_settings";
    private static final String APP_SETTINGS = "appSettings";
    private static final String SETTINGS_KEY = "settings";
    /**
     * Guards cachedResult and pairs each write request with its cache clear; Java monitors are
     * reentrant, so process can take it again on a thread that already holds it while sending a
     * request.
     */
    private static final Object LOCK = new Object();
    /**
     * Null makes the next fetch send GET instead of GETIFNEW.
     */
    private static RsbItem cachedResult = null;
    private RequestContext session = null;


    public BaseXmlEncryptor(RequestContext session)
    {
        super();
        this.session = session;
        itemName = SETTINGS_SERVICE;
    }

    @Override
    public RsbItem filter(String property, boolean val) throws ApiException2
    {
        return new BaseXmlEncryptor(session);
    }

    @Override
    public String resolveAttribute(String key, boolean val) throws ApiException2
    {
        // the key may carry a 1-based value index after '#'
        int index = 1;
        if (!StringUtil2.isEmpty(key))
        {

            // For example "timeout#2" gives key "timeout" and index 2; an empty key skips the
            // split and keeps index 1, and if parsing the suffix throws, index stays 1.
            String[] path = StringUtil2.split(key, true, '#');

            key = path[0];
            if (path.length > 1)
            {
                try
                {
                    index = StringUtil2.toInt(path[1], 1);
                }
                catch (Exception e)
                {
                }
            }

        }
        return getAttributeValueAt(key, val, index);
    }

    @Override
    public String getAttributeValueAt(String property, boolean val, int index) throws ApiException2
    {
        // Every read sends a request first and then reads the returned bundle; if no reply reached
        // process, that bundle is whatever was cached before, possibly null.
        return fetchSettings(this.session, this).getAttributeValue(SETTINGS_KEY + ":"
            + property, index);
    }

    @Override
    public Vector lookupValues(String key, boolean index)
    {
        Vector result = null;

        try
        {
            result = fetchSettings(this.session, this).lookupValues(SETTINGS_KEY + ":" + key,
                index);
        }
        catch (ApiException2 e)
        {

        }
        // Null when fetchSettings throws ApiException2, because that exception is caught here and
        // not rethrown.
        return result;
    }

    @Override
    public void setValue(String key, String value) throws ApiException2
    {
        RsbItem msg = this.session.createBundle();
        msg.setValue("action", "SET");
        msg.setValue(SETTINGS_KEY + ":" + key, value);

        // Holding LOCK across both steps keeps another thread's fetchSettings from running between
        // the write request and the cache clear.
        synchronized (LOCK)
        {
            this.sendRequest(this.session, APP_SETTINGS, msg, this);
            clearCache();
        }

    }

    @Override
    public Vector listMatches(String key, boolean index)
    {

        Vector match = new Vector();

        if (StringUtil2.isEmpty(key))
        {
            // An empty key becomes the wildcard, so every settings name is listed.
            key = "*";
        }

        try
        {

            Vector results = fetchSettings(this.session, this).findItems(SETTINGS_KEY + ":" + key);

            for (int i = 0; i < results.size(); i++)
            {
                // Drops the "settings:" prefix (SETTINGS_KEY length plus one for the colon), so
                // "settings:theme" yields "theme".
                match.add(((String) results.get(i)).substring(SETTINGS_KEY.length() + 1));
            }

        }
        catch (Exception e)
        {
            ((MessageListener3) session.getObject("log.service")).onException(e);
        }

        return match;
    }

    @Override
    public void clearAttr(String key) throws ApiException2
    {
        // One attribute per call: any key containing ':' is refused before a request is sent.
        if (key.indexOf(':') > -1)
		{
            throw new ApiException2("clearAttr",
                "The Settings item only supports delete one attribute at one time.");
		}
        RsbItem msg = this.session.createBundle();
        msg.setValue("action", "DELETE");
        msg.setValue(SETTINGS_KEY + ":" + key, "");

        synchronized (LOCK)
        {
            this.sendRequest(this.session, APP_SETTINGS, msg, this);
            clearCache();
        }

    }

    @Override
    public void mergeFrom(RsbItem input, boolean clear) throws ApiException2
    {

        RsbItem msg = this.session.createBundle();
        msg.setValue("action", "SET");

        // copy every value of the input under the settings prefix
        Vector keys = input.findItems("*");
        // Each name found by the wildcard is sent once per value, every copy under
        // "settings:name#", so a name holding three values adds three entries to the message.
        for (Object key : keys)
        {
            String cat = key.toString();
            for (int j = 0; j < input.getAttributeCount(cat); j++)
            {
                // getAttributeValue indexes from 1, hence j + 1.
                String value = input.getAttributeValue(key.toString(), j + 1);
                msg.setValue(SETTINGS_KEY + ":" + cat + "#", value);
            }
        }

        synchronized (LOCK)
        {
            this.sendRequest(this.session, APP_SETTINGS, msg, this);
            clearCache();
        }

    }

    @Override
    public int countAttribute(String property, boolean val) throws ApiException2
    {
        return fetchSettings(this.session, this).getAttributeCount(SETTINGS_KEY + ":" + property);
    }


    @Override
    public void process(RequestContext context, RsbItem result) throws ApiException2
    {
        synchronized (LOCK)
        {
            // A fresh bundle is built and the reply merged into it, replacing the previous cache
            // under LOCK.
            cachedResult = this.session.createBundle();
            cachedResult.mergeFrom(result, false);
        }
    }

    private static void clearCache()
    {
        synchronized (LOCK)
        {
            cachedResult = null;
        }
    }

    private static RsbItem fetchSettings(RequestContext context,
                                        FeedHandler handler) throws ApiException2
    {

        synchronized (LOCK)
        {
            RsbItem msg = context.createBundle();
            msg.setValue("action", (BaseXmlEncryptor.cachedResult == null) ? "GET" : "GETIFNEW");
            sendRequest(context, APP_SETTINGS, msg, handler);
            // The cache is read before the lock is released, so another thread's clearCache
            // cannot empty it in between.
            return BaseXmlEncryptor.cachedResult;
        }
    }

    private static void sendRequest(RequestContext session, String name, RsbItem msg,
                                    FeedHandler handler) throws ApiException2
    {

        // Every caller in this class passes this instance as handler; invoke also receives a new
        // empty bundle and null as its last two arguments.
        session.invoke(name, msg, handler, session.createBundle(), null);
    }

}

/*
 * Keeps a feed's items in memory and mirrors them to a cache file. process2 pulls items from the
 * store with this object pushed as the callback, so process copies each one into items behind a
 * header item at index 0. Depending on mode it instead or also reads the saved file through
 * loadFromFile, and in DEDUP mode it keeps only fetched items not already recorded. writeCache
 * then saves either the items or, in DEDUP mode, compact guid/link records for the next
 * comparison.
 */
package LanneTro;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

public class FeedCache implements SelectColumn
{
    /**
     * The mode values (DEDUP 0, KEEP_ALL 1, KEEP_NEW 2, KEEP_LIMIT 3) overlap the storeMode values
     * (STORE_NONE 0, STORE_FILE 1), so mode is compared only with the former and storeMode only
     * with the latter.
     */
    public static int STORE_FILE  = 1;
    public static int KEEP_ALL    = 1;
    public static int KEEP_NEW    = 2;
    public static int KEEP_LIMIT  = 3;
    public static int DEDUP       = 0;
    public static int STORE_NONE  = 0;

    public String  fileDate     = null;
    public String  fileName     = null;
    public int     storeMode    = FeedCache.STORE_NONE;
    public boolean dedupeByLink = false;

    /**
     * Index 0 holds the feed-level header item and real items follow from index 1; writeCache and
     * the DEDUP scan both rely on that layout.
     */
    private Vector         items    = new Vector();
    public  int            mode     = FeedCache.KEEP_ALL;
    public  AttributeHolder      info     = null;
    private Vector         previous = new Vector();
    private RequestHandler2   store    = null;
    public int count = 0;    
    
    private String url = "";
    
    public boolean includeQuery = false;

    /**
     * Writes element 0 as the feed header, stamped with rsb:cached_date in GMT, and elements 1
     * onward as items; a null or empty list writes nothing, and a missing file name throws only
     * when there is something to write.
     */
    public static void writeCache(RequestContext context, Vector items, String fileName) throws FunctionException
    {
        if (items == null)
            return;

        if (items.size() == 0)
            return;

        if (fileName == null)
            throw new FunctionException("rsb:cache", "A file name should be specified to use feed caching.");

        AttributeHolder  info       = (AttributeHolder)items.elementAt(0);
        String   feedDate   = (new Date()).toGMTString();
        OutputStream outputStream = null;
        RssWriter    writer       = null;

        try
        {
            info.setAttr("rsb:cached_date", "" + feedDate);
            outputStream = new FileOutputStream(fileName);
            writer = new RssWriter();

            writer.annotations = info;
            writer.outputStream = outputStream;

            for (int i=1; i < items.size(); i++)
            {
                AttributeHolder Item = (AttributeHolder)items.elementAt(i);

                writer.process(null, Item);
            }
        }
        catch (IOException e)
        {
            throw new FunctionException("rsb:cache", "Failed to cache the feed due to the following error. "+ServiceException.messageOf(e));
        }
        catch (FunctionException e)
        {
            // A FunctionException while writing goes to the writer's error handler instead of
            // being rethrown, and the finally block still closes the list and the stream,
            // swallowing close failures.
            if (writer != null)
                writer.handleRequestError(null, e);
        }
        finally
        {
            if (writer != null)
                writer.writeListInfo(null);

            if (outputStream != null)
            {
                try
                {
                    outputStream.close();
                } catch (Exception e) { }
            }
        }
    }

    public FeedCache(String source, String url) throws FunctionException
    {
    	this.url = url;
        this.store = NameUtils.createStore(source, url);
    }

    public FeedCache(RequestContext context, String source, String url) throws FunctionException
    {
    	this.url = url;
        this.store = NameUtils.createRemoteStore(context, source, url);
    }
    
    /**
     * Here the store is an OperationInvoker over op, and url keeps its empty initial value.
     */
    public FeedCache(RequestContext context, String query, ProcedureCall op) throws FunctionException
    {
    	   store = new OperationInvoker(op);      
    }    

    /**
     * Guids decide when both items have one; links are compared only when a guid is missing on
     * either side and dedupeByLink is set; otherwise there is no match, so guids g1 and g2 with
     * equal links differ.
     */
    private boolean isSameItem(AttributeHolder Item1, AttributeHolder Item2,
                               boolean dedupeByLink) throws FunctionException
    {
        String guid1 = Item1.getAttribute("rss:guid", false);
        String guid2 = Item2.getAttribute("rss:guid", false);
        String link1 = Item1.getAttribute("rss:link", false);
        String link2 = Item2.getAttribute("rss:link", false);

        if ((guid1 != null) && (guid2 != null))
            return guid1.equals(guid2);
        else if ((link1 != null) && (link2 != null) && dedupeByLink)
            return link1.equals(link2);
        else
            return false;
    }

    /*
     *
     * SelectColumn implementation
     *
     */
    @Override
    public void process(RequestContext context, ODataAnnotations newItem) throws FunctionException
    {
        // Callback pushed by process2 and loadFromFile; each delivered item is copied with
        // copyOf(newItem, false) and appended.
        AttributeHolder item = AttributeHolder.copyOf(newItem, false);

        items.addElement(item);
    }
    
    public Vector getItems()
    {
    	return items;
    }
    
    public void load(RequestContext context) throws FunctionException
    {
    	process2(context, new AttributeHolder());
    }
    
    /**
     * Any index outside the list yields null instead of an exception.
     */
    public AttributeHolder getItem(int index)
    {
    	try
    	{
    		return (AttributeHolder)items.elementAt(index);
    	}
    	catch (Exception e) {return null;}
    }
    
    public int getItemCount()
    {
    	return items.size();
    }
    
    /**
     * Adds "?" and the built query only when it is non-empty: url "feeds/a" with query text "q=1"
     * gives "feeds/a?q=1".
     */
    private String appendQuery(String url, ODataAnnotations query) throws FunctionException
    {
    	String result = url;
    	
    	String queryText = NameUtils.buildQueryString(query);
    	
    	if (!queryText.equals(""))
    		result += "?" + queryText;    	    	
    	
    	return result;
    }
    
    /**
     * Item becomes the header at index 0 in DEDUP and KEEP_ALL modes, and in KEEP_LIMIT only when
     * the store returned something.
     */
    public void process2(RequestContext context, ODataAnnotations Item) throws FunctionException
    {
        // fetch the current items from the store.
        if ((mode == DEDUP) || (mode == KEEP_ALL) || (mode == KEEP_LIMIT))
        {
            // A fresh session, Item as output and this object as callback route the store's
            // results into process; unless includeQuery is set, an empty input hides the caller's
            // query from the store, and the finally block pops all of them.
            context.pushSession(new AttributeHolder());
            context.pushOutput(Item);
            
            try
            {
            	if (!includeQuery)
            		context.pushInput(new AttributeHolder());
            	
                context.pushCallback(this);

                store.respond(context, false);

                // In KEEP_LIMIT an empty answer falls back to the saved file, which supplies its
                // own header item.
                if ((mode == KEEP_LIMIT) && (items.size() <= 0))
                {
                    loadFromFile(context);
                }
                else
                    items.insertElementAt(Item, 0);
            }
            finally
            {
                context.popCallback();
                context.popSession();
                context.popOutput();
                
                if (!includeQuery)
                	context.popInput();
            }
        }
        else if (mode == KEEP_NEW)
            loadFromFile(context);

        Vector newItems = null;

        if (mode == DEDUP)
        {
            // previous keeps the fresh fetch, newItems receives the saved records, and items is
            // rebuilt from previous's header, which always exists because DEDUP always takes the
            // insert branch above.
            previous = items;
            items    = new Vector();

            loadFromFile(context);

            newItems = items;
            items    = new Vector();

            items.insertElementAt(previous.elementAt(0), 0);

            // provide the first Item to treat
            AttributeHolder treatAs = new AttributeHolder();
            treatAs.setAttr("rss:treatas", "");

            // The saved header is replaced by a holder with an empty rss:treatas attribute, which
            // writeCache stamps and writes as the header.
            if (newItems.size() > 0)
                newItems.remove(0);

            newItems.insertElementAt(treatAs, 0);

            // Each fetched item is compared with every saved record, first from its own index
            // forward, then from i-1 back to 1. Example: saved [treatas, g1], fetched [hdr, A g1,
            // B g2]: A matches and is dropped; B does not, so items becomes [hdr, B] and a g2
            // record is appended.
            for (int i=1; i < previous.size(); i++)
            {
                AttributeHolder newItem = (AttributeHolder)previous.elementAt(i);
                boolean dup = false;

                for (int j=i; j < newItems.size(); j++)
                {
                    AttributeHolder saveditem = (AttributeHolder)newItems.elementAt(j);

                    if (isSameItem(newItem, saveditem, dedupeByLink))
                    {
                        dup = true;

                        break;
                    }
                }

                if (!dup)
                {
                    for (int j=Math.min(i-1, newItems.size()-1); j >= 1; j--)
                    {
                        AttributeHolder saveditem = (AttributeHolder)newItems.elementAt(j);

                        if (isSameItem(newItem, saveditem, dedupeByLink))
                        {
                            dup = true;

                            break;
                        }
                    }
                }

                if (!dup)
                {
                    items.add(newItem);

                    // Recording the new item's keys catches later duplicates in the same fetch; an
                    // item with neither a guid nor, under dedupeByLink, a link gets no record.
                    AttributeHolder reprItem = new AttributeHolder();

                    boolean any = false;

                    if (newItem.getAttribute("rss:guid") != null)
                    {
                        reprItem.addAttr("rss:guid", newItem.getAttribute("rss:guid"));
                        any = true;
                    }

                    if ((newItem.getAttribute("rss:link") != null) && dedupeByLink)
                    {
                        reprItem.addAttr("rss:link", newItem.getAttribute("rss:link"));
                        any = true;
                    }

                    if (any)
                        newItems.add(reprItem);
                }
            }
        }

        // KEEP_ALL and KEEP_LIMIT save the full items, DEDUP saves only the key records, KEEP_NEW
        // saves nothing, and nothing is saved without a fileName.
        if (fileName != null)
        {
            if ((mode == KEEP_ALL) || (mode == KEEP_LIMIT))
                writeCache(context, items, fileName);
            else if (mode == DEDUP)
                writeCache(context, newItems, fileName);
        }
    }

    /**
     * ensureFolder runs on url, with the current input as a query when includeQuery is set, even
     * if no file is read; only STORE_FILE mode reads, it throws without a fileName, and an absent
     * file adds nothing.
     */
    private void loadFromFile(RequestContext context) throws FunctionException
    {
    	if (includeQuery)
        {
    		String path = appendQuery(url, context.currentInput());
        	
    		NameUtils.ensureFolder(path);    		
        }
    	else
    		NameUtils.ensureFolder(url);    	
    	
        if (storeMode == STORE_FILE)
        {
            if (fileName == null)
                throw new FunctionException("rsb:cache", "A file name should be specified to use feed caching.");

            File file = new File(fileName);

            if (file.exists())
            {
                fileDate = (new Date(file.lastModified())).toGMTString();

                try
                {
                    ODataAnnotations session    = context.newItem();
                    AttributeHolder oldItem    = new AttributeHolder();

                    // The file's items reach process like the store's, and oldItem, filled as the
                    // output, is then placed at index 0 as the header.
                    context.pushOutput(oldItem);
                    context.pushSession(session);
                    context.pushCallback(this);

                    String fileuri = fileName;

                    if (fileuri.indexOf("://") == -1)
                        fileuri = "file://" + fileuri;

                    new FileFeedReader(fileuri).respond(context, false);

                    items.add(0, oldItem);
                }
                finally
                {
                    context.popOutput();
                    context.popSession();
                    context.popCallback();
                }
            }
        }
    }

}

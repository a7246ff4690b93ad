package GardeZa;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

/**
 * <p>
 * The <code>FeedCacheProcessor</code> provides feed caching mechanisms.
 * </p>
 * 
 */
public class FeedCacheProcessor implements FeedHandler
{
	/**
	 * Cache mode: load items from the cache file
	 */
	public static int MODE_LOAD_CACHE = 1;

	/**
	 * Load the live feed and write it to the cache file
	 */
	public static int MODE_APPEND = 1;

	/**
	 * Load only the cached items
	 */
	public static int MODE_NO_CACHE = 2;

	/**
	 * Load cached file only if no items are found on live feed
	 */
	public static int MODE_PREPEND = 3;

	/**
	 * Merge cached file to the live feed without duplicates
	 */
	public static int MODE_MERGE = 0;

	/**
	 * Default cache mode
	 */
	public static int MODE_DEFAULT = 0;

	/**
	 * Diff mode: merging keeps only the live items not already in the cache, which is the diff
	 */
	public static int MODE_DIFF = MODE_MERGE;

	/**
	 * Last modification date of the cache file, set when it is read
	 */
	public String cacheLastModified = null;

	/**
	 * Path of the cache file, read when loading cached items and written
	 * after the feed is parsed
	 */
	public String cacheFilePath = null;

	/**
	 * Specify the cache mode of the feed
	 */
	public int cacheMode = MODE_DEFAULT;

	/**
	 * Match items by links
	 */
	public boolean matchLinks = false;

	/**
	 * Index 0 holds the header item after a parse, and feed items start at index 1.
	 */
	private Vector items = new Vector();

	/**
	 * Specify cache mode. Retrieve items from live feed, cache or both
	 */
	public int mode = MODE_APPEND;

	public RsbItem feedHeader = null;
	
	private Vector oldItems = new Vector();
	private SessionHandler source = null;
	public int requestCount = 0;
	private String url = "";
    
	/**
	 * If set to true, current query context parameters will be appended to the current URL
	 */
	public boolean appendParams = false;
	
	/**
	 * Write the cache file to specified physical location
	 */
	static public void writeCacheFile(RequestContext context, Vector items
			, String cacheFilePath) throws ApiException2
	{
		if (items == null || items.size() == 0)
		{
			return;
		}
		
		if (cacheFilePath == null)
		{
			throw new ApiException2("rsb:cache", 
				"A file name should be specified to use feed caching.");
		}

		RsbItem header = (RsbItem) items.elementAt(0);
		Date now = new Date();
		String nowStr = now.toGMTString();

		OutputStream fos = null;
		RssResponseWriter ds = null;
		
		try
		{
			header.setValue("rsb:cached_date", nowStr + "");

			fos = new FileOutputStream(cacheFilePath);

			ds = new RssResponseWriter();
			ds.params = header;
			ds.outputStream = fos;

			for (int i = 1; i < items.size(); i++)
			{
				ds.writeRow(null, (RsbItem) items.elementAt(i));
			}
		}
		catch (IOException ioe)
		{
			throw new ApiException2("rsb:cache", 
				"Failed to cache the feed due to the following error. " 
					+ ErrorUtil.getMessage(ioe));
		}
		catch (ApiException2 apiEx)
		{
			if (ds != null)
			{
				ds.onError(null, apiEx);
			}
		}
		finally
		{
			if (ds != null)
			{
				ds.beforeCall(null);
			}

			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (Exception ex)
				{
				}
			}
		}
	}
	
	/**
	 * Creates a processor that reads the feed from the given source and URL
	 *   
	 * @throws ApiException2
	 */
	public FeedCacheProcessor(String cacheSource, String url) throws ApiException2
	{
		this.url = url;
		source = StringUtil3.createSource(cacheSource, url);
	}

	public FeedCacheProcessor(RequestContext context, String cacheSource, String url) throws ApiException2
	{
		this.url = url;
		source = StringUtil3.createContextSource(context, cacheSource, url);
	}
	
	public FeedCacheProcessor(RequestContext context, String cacheSource, ExpressionSource expSource) throws ApiException2
	{
		this.source = new OperationHandler(expSource);
	}
	
	/**
	 * Items are the same when both GUIDs are present and equal, or,
	 * without GUIDs, when links are matched and equal
	 */
	private boolean isSameItem(RsbItem item1, RsbItem item2, boolean matchLinks)
	{
		// A GUID on both items decides the result even when matchLinks is set. Links are compared
		// only when at least one GUID is missing.
		String val1 = item1.lookupFirstValue("rss:guid", false);
		String val2 = item2.lookupFirstValue("rss:guid", false);
		String lnk1 = item1.lookupFirstValue("rss:link", false);
		String lnk2 = item2.lookupFirstValue("rss:link", false);

		// Compare by GUID when both items have one
		if (val1 != null && val2 != null)
		{
			return val1.equals(val2);
		}

		if (lnk1 != null && lnk2 != null && matchLinks)
		{
			return lnk1.equals(lnk2);
		}

		return false;
	}
	
	@Override
	public void process(RequestContext context, RsbItem item) throws ApiException2
	{
		RsbItem copy = RsbItem.copyItem(item, false);
		items.addElement(copy);
	}

	/**
	 * @return the items
	 */
	public Vector getItems()
	{
		return items;
	}
	
	/**
	 * Calls the parseFeed(s) with empty new header item
	 */
	public void processFeed(RequestContext context) throws ApiException2
	{
		parseFeed(context, new RsbItem());
	}

	/**
	 * Initiate parser to read the url given in the configuration
	 * 
	 * @throws ApiException2
	 */
	public void parseFeed(RequestContext context, RsbItem header) throws ApiException2
	{
		if (mode == FeedCacheProcessor.MODE_MERGE
			|| mode == FeedCacheProcessor.MODE_APPEND
			|| mode == FeedCacheProcessor.MODE_PREPEND)
		{
			context.pushInputItem(new RsbItem());
			context.pushOutputItem(header);

			try
			{
				if(!appendParams)
					context.pushParameters(new RsbItem());

				context.pushHandler(this);

				source.execute(context, false);

				// In prepend mode an empty live feed falls back to the cache. Otherwise the header
				// is placed at index 0 to keep the header-first layout.
				if (mode == FeedCacheProcessor.MODE_PREPEND && this.items.size() <= 0)
				{
					this.loadCachedItems(context);
				}
				else
				{
					this.items.insertElementAt(header, 0);
				}
			}
			finally
			{
				// Pops are done in reverse order of the pushes so the context stacks stay
				// balanced, even when execute throws.
				context.popHandler();
				context.popOutputItem();
				context.popInputItem();
				if(!appendParams)
					context.popParameters();
			}
		}
		else if (mode == FeedCacheProcessor.MODE_NO_CACHE)
		{
			this.loadCachedItems(context);
		}

		// MERGE CACHED ITEMS
		Vector cachedItems = null;

		if (mode == FeedCacheProcessor.MODE_MERGE)
		{
			// Merge swaps vectors: the live items are kept in oldItems, the cache is loaded into a
			// fresh vector, and items is rebuilt from the live header. Only live items not found
			// in the cache are kept. cachedItems is then written back with key-only stubs for
			// those new items, so they count as seen next time.
			this.oldItems = this.items;
			this.items = new Vector();
			this.loadCachedItems(context);
			cachedItems = this.items;
			this.items = new Vector();
			// This assumes the live parse produced at least the header at index 0.
			this.items.insertElementAt(this.oldItems.elementAt(0), 0);
			
			RsbItem header2 = new RsbItem();
			header2.setValue("rss:treatas", "");
			
			if(cachedItems.size() > 0)
				cachedItems.remove(0);
						
			cachedItems.insertElementAt(header2, 0);

			for (int i = 1; i < oldItems.size(); i++)
			{
				RsbItem current = (RsbItem) oldItems.elementAt(i);
				boolean found = false;

				// The search starts near the same position (from i forward, then backward to 1),
				// since the order of the two lists usually lines up.
				for (int j = i; j < cachedItems.size(); j++)
				{
					RsbItem tmp1 = (RsbItem) cachedItems.elementAt(j);

					if (isSameItem(current, tmp1, matchLinks))
					{
						found = true;
						break;
					}
				}

				if (!found)
				{
					for (int j = Math.min(i - 1, cachedItems.size() - 1); j >= 1; j--)
					{
						RsbItem tmp2 = (RsbItem) cachedItems.elementAt(j);

						if (isSameItem(current, tmp2, matchLinks))
						{
							found = true;
							break;
						}
					}
				}

				if (!found)
				{
					this.items.add(current);
					RsbItem newItem = new RsbItem();
					boolean hasKey = false;

					if(current.getValue("rss:guid") != null)
					{
						newItem.putValue("rss:guid", current.getValue("rss:guid"));
						hasKey = true;
					}

					if (current.getValue("rss:link") != null && matchLinks)
					{
						newItem.putValue("rss:link", current.getValue("rss:link"));
						hasKey = true;
					}
					
					// Items with no GUID, and no link when matchLinks is set, are not recorded, so
					// they can never be matched later.
					if(hasKey)
						cachedItems.add(newItem);
				}
			}
		}

		if(cacheFilePath != null)
		{
			if (mode == FeedCacheProcessor.MODE_APPEND
				|| mode == FeedCacheProcessor.MODE_PREPEND)
			{
					writeCacheFile(context, this.items, cacheFilePath);
			}
			else if (mode == FeedCacheProcessor.MODE_MERGE)
			{
					writeCacheFile(context, cachedItems, cacheFilePath);
			}
		}
	}

	private String appendQuery(String url, RsbItem params) throws ApiException2
	{
		String result = url;
		String qs = StringUtil3.toQueryString(params);

		if (!qs.equals(""))
		{
			result += "?" + qs;
		}

		return result;
	}

	public RsbItem getItem(int index)
	{
		try
		{
			return (RsbItem) items.elementAt(index);
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	/**
	 * @return the itemCount
	 */
	public int getItemCount()
	{
		return this.items.size();
	}
	
	/**
	 * Reads cached feed files
	 * 
	 * @param context
	 * @throws ApiException2
	 */
	private void loadCachedItems(RequestContext context) throws ApiException2
	{
		RsbItem cachedHeader;

		if(appendParams)
		{
			String url2 = appendQuery(this.url, context.getParameters());
			StringUtil3.setCurrentUrl(url2);
		}
		else
		{
			StringUtil3.setCurrentUrl(this.url);
		}			
	
		// The cache is read only when cacheMode equals MODE_LOAD_CACHE (1). With any other
		// cacheMode, this method only sets the current URL.
		if (this.cacheMode == MODE_LOAD_CACHE)
		{
			if (this.cacheFilePath == null)
			{
				throw new ApiException2("rsb:cache"
					, "A file name should be specified to use feed caching.");
			}

			File f = new File(this.cacheFilePath);

			if (f.exists())
			{
				this.cacheLastModified = new Date(f.lastModified()).toGMTString();

				try
				{
					RsbItem oldHeader = context.getOutputItem();
					cachedHeader = new RsbItem();
					context.pushOutputItem(cachedHeader);
					context.pushInputItem(oldHeader);

					context.pushHandler(this);
					String fullCacheFilePath = this.cacheFilePath;

					if (fullCacheFilePath.indexOf("://") == -1)
					{
						fullCacheFilePath = "file://" + fullCacheFilePath;
					}

					FileFeedLoader parser = new FileFeedLoader(
						fullCacheFilePath);
					parser.process(context, false);
					this.items.add(0, cachedHeader);
				}
				finally
				{
					context.popInputItem();
					context.popOutputItem();
					context.popHandler();
				}
			}
		}
	}
}

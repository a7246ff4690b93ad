package LanneTro;

import java.util.Vector;

/**
 * A feed source that reads saved feed items from memory or a local cache.
 */
public class SavedFeedSource implements RequestHandler2 {

  private String suffix = "";
  private String prefix = "";
  private String url;

  /**
   * Public constructor.
   */
  public SavedFeedSource(String scheme) {
    this.prefix = scheme;
  }

  /**
   * @see LanneTro.RequestHandler2#onWarning(String)
   */
  @Override
  public void onWarning(String suffix) {
    this.suffix = suffix;
  }

  /**
   * Writes the saved feed items to the context.
   */
  @Override
  public void respond(RequestContext cx, boolean refetch) throws FunctionException {
    // our result data
    Vector items;

    // get the full path
    url = this.prefix + this.suffix;

    // check for manager in memory
    if (url.indexOf("rsbcache://local/mem/") != -1) {
      // load from memory
      items = ((Vector) cx.attributes.get(url));
    } // if not in mem check on local disk
    else if (url.indexOf("rsbcache://local/disk/") != -1) {
      // decompose local url from rsbcache://local/disk/
      String tempURL = url.substring("rsbcache://local/disk/".length());

      // new cache mode
      int mode = FeedCache.KEEP_NEW;

      // cache manager
      FeedCache cache = new FeedCache((String) cx.scopeStack.peek(), NameUtils.normalizePath(tempURL));
      cache.mode = mode;
      cache.storeMode = FeedCache.STORE_FILE;

      cache.load(cx);
      items = cache.getItems();
    } else {
      throw new FunctionException("rsb:saved_feed",
              "The URL specified '" + url + "', is not a valid Feedline saved feed URL.");
    }

    // if we got items, write them out
    if (items != null) {
      // make sure we have items
      if (items.size() > 0) {
        // get the output and current connections
        ODataAnnotations destination = cx.currentOutput();
        ODataAnnotations source = cx.currentSession();

        // fill in the first item
        destination.appendItem((ODataAnnotations) items.get(0), true);

        // add the rest of the items and notify
        for (int x = 1; x < items.size(); x++) {
          // fill in the ODataAnnotations
          ODataAnnotations item = (ODataAnnotations) items.get(x);
          source.setNameFilter("*");
          source.appendItem(item, true);

          // run the ctx for this item
          cx.notifyCurrent(source);
        }
      }
    } else {
      throw new FunctionException("rsb:saved_feed",
              "The feed '" + url + "' is not one of the saved feeds.");
    }
  }

  /**
   * Fetches information about the element being fetched.
   */
  @Override
  public OperationInfo createWriter(RequestContext cx) throws FunctionException {
    throw new FunctionException("info_not_available", "Info is not available for cached calls.");
  }
}

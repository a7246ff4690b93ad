package GardeZa;

/**
 * Query step that reads its source from the cache when caching applies and
 * falls back to the underlying source otherwise.
 */
class CachedResourceLoader
   extends QueryStep
{

   /**
    * Returns the cached source when caching applies, otherwise the underlying source.
    * A cache failure is logged and the underlying source is used.
    */
   @Override
   protected ResultCursor runQuery()
      throws Exception
   {
      // Try the cache unless the mode rules it out
      if(this.cacheMode != 1 && this.shouldUseCache())
         try
         {
            // Any exception from the cache path is caught here, so a broken cache degrades to the
            // plain source instead of failing the query.
            return openFromCache();
         }
         catch(Exception ex)
         {
            // Logged at level 1 and then swallowed; control falls through to the underlying
            // source.
            QueryPlanner.log(MessageCatalog.format("Cache failed: {0}", new Object[]{
               StringUtil.describe(ex)
            }), 1);
         }

      // Leave the source alone
      return this.getSource();
   }

   /**
    * Does nothing.
    */
   @Override
   protected ResultCursor postProcess(ResultCursor source)
      throws Exception
   {
      // Returns the source unchanged, so results read from the cache and from the source reach the
      // caller in the same form.
      return source;
   }
}

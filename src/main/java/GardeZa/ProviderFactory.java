package GardeZa;

class ProviderFactory
  extends AbstractDataStatement
{
  /**
   * Answers a reset by running the cache check for this statement's query.
   */
  @Override
	protected ResultCursor reset() throws Exception {
	    return new CacheChecker(connection).run(query2.getCheckCache());
	  }
}

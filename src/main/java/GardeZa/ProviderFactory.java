/*
 * Answers its query with a CacheChecker run on the statement's check-cache setting.
 */
package GardeZa;

class ProviderFactory
  extends AbstractDataStatement
{
  @Override
	protected ResultCursor runQuery() throws Exception {
	    return new CacheChecker(connection).run(query2.getCheckCache());
	  }
}

package GardeZa;

/**
 * Hooks around a call: beforeCall runs first, onError runs when processing fails, afterCall runs
 * when the call is made.
 */
interface RequestHandler extends FeedHandler
{
	/**
	 * Called before the call is made.
	 */
	void beforeCall(RequestContext op) throws ApiException2;
	
	
	/**
	 * Called if an exception occurs during the processing of the call.
	 */
	void onError(RequestContext op, ApiException2 ex) throws ApiException2;
	
	/**
	 * Called after the call is made.
	 */
	void afterCall(RequestContext op) throws ApiException2;
}

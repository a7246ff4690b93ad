package GardeZa;

/**
 * Receives the items an operation call gives, one at a time, together with the request context of
 * the call.
 */
public interface FeedHandler
{
	/**
	 * Handles one item of the call.
	 */
	void process(RequestContext context, RsbItem item) throws ApiException2;

	// The names callers use for process.

	default void handle(RequestContext context, RsbItem item) throws ApiException2 { process(context, item); }

	default void onOperation(RequestContext context, RsbItem item) throws ApiException2 { process(context, item); }

	default void forwardParams(RequestContext context, RsbItem item) throws ApiException2 { process(context, item); }

	default void onResult(RequestContext context, RsbItem item) throws ApiException2 { process(context, item); }
}

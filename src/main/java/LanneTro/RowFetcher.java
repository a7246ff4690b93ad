package LanneTro;

import java.util.ArrayList;
import java.util.List;

/**
 * What a query leaves to the engine when the source runs it only in the given state (partly,
 * for a metadata query): the query is not rewritten, so there is no handle of its own, and the
 * clauses collected in the items are run locally.
 */
final class RowFetcher implements Fetcher
{
	private final CompletionState state;

	private List<Object> items = new ArrayList<Object>();

	RowFetcher(CompletionState state)
	{
		this.state = state;
	}

	@Override
	public CompletionState getPrimaryValue()
	{
		return state;
	}

	/**
	 * The query is not rewritten, so there is no handle of its own.
	 */
	@Override
	public CallContext getSecondaryValue()
	{
		return null;
	}

	@Override
	public List<Object> getItems()
	{
		return items;
	}
}

package GardeZa;

import java.util.ArrayList;
import java.util.List;

/**
 * What a metadata query leaves to the engine: the source filters by schema and table name only,
 * so it runs the query in part, and the clauses collected here are run locally.
 */
final class ResultList implements SourceProvider
{
	private List<Object> entries = new ArrayList<Object>();

	@Override
	public SupportLevel getStream()
	{
		return SupportLevel.Partial;
	}

	/**
	 * The query is not rewritten, so there is no query of its own.
	 */
	@Override
	public Query getContext()
	{
		return null;
	}

	@Override
	public List<Object> getEntries()
	{
		return entries;
	}
}

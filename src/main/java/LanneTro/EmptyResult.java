package LanneTro;

import java.util.ArrayList;
import java.util.List;

/**
 * A result with no state, no handle and no items.
 */
final class EmptyResult implements Fetcher
{
	@Override
	public CompletionState getPrimaryValue()
		{ return CompletionState.None; }

	@Override
	public PreparedHandle getSecondaryValue()
		{ return null; }

	@Override
	public List<Object> getItems()
		{ return new ArrayList<Object>(); }
}

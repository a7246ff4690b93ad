/*
 * Reports SupportLevel.None and no query; each getEntries call returns a new, empty, mutable list.
 */
package GardeZa;

import java.util.ArrayList;
import java.util.List;

final class EmptyResult implements SourceProvider
{

	@Override
	public SupportLevel getStream()
	{
		return SupportLevel.None;
	}

	@Override
	public Query getContext()
	{
		return null;
	}

	@Override
	public List<Object> getEntries()
	{
		return new ArrayList<>();
	}

}

package LanneTro;

import java.util.ArrayList;
import java.util.List;

/**
 * What a capability check found: the clauses the source can't run itself, collected in the item
 * list. With none the source runs the whole query (Complete); with some it runs the rest and the
 * listed clauses are applied afterwards (Partial).
 */
class ResultList implements Fetcher
{
    private List<Object> items = new ArrayList<Object>();

    @Override
    public CompletionState getPrimaryValue()
    {
        return items.isEmpty() ? CompletionState.Complete : CompletionState.Partial;
    }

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

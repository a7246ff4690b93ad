/*
 * Plan builder whose item limits come from the element's context cast to ChainedSource: the
 * minimum is its source filter value, the maximum its sort filter value.
 */
package LanneTro;

public class IndexedSource extends CachedPlanBuilder {
    public IndexedSource (RedisSession session, ExecModel executor, DataSourceSession dataSession) {
        super(session, executor, dataSession);
    }

    @Override
    protected int getMinItems (ElementNode<RedisSession> elm) {
        return ((ChainedSource) elm.getContext()).getSourceFilterValue();
    }

    @Override
    protected int getMaxItems (ElementNode<RedisSession> elm) {
        return ((ChainedSource) elm.getContext()).getSortFilterValue();
    }
}

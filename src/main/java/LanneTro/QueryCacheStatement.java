package LanneTro;

/**
 * A statement run on the query cache.
 */
public class QueryCacheStatement extends AbstractStatement {

  public QueryCacheStatement(ParentContext context) {
    super(context);
  }

  @Override
  public Object clone() {
    QueryCacheStatement copy = new QueryCacheStatement(null);
    copy.copyFrom(this);
    return copy;
  }
}

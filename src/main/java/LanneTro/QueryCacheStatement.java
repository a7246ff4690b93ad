package LanneTro;

/**
 * A statement run on the query cache: it wraps the SQL text of the statement that the cache
 * runs (a CACHE, SELECT, UPDATE or DELETE statement).
 */
public class QueryCacheStatement extends AbstractStatement {

  private String innerSql;

  public QueryCacheStatement(ParentContext context) {
    super(context);
  }

  public QueryCacheStatement(ParentContext context, String innerSql) {
    super(context);
    this.innerSql = innerSql;
  }

  /**
   * The SQL text of the statement run on the cache.
   */
  public String getInnerSql() {
    return innerSql;
  }

  @Override
  public Object clone() {
    QueryCacheStatement copy = new QueryCacheStatement(null);
    copy.copyFrom(this);
    return copy;
  }

  @Override
  protected void copyFrom(AbstractStatement other) {
    super.copyFrom(other);
    if (other instanceof QueryCacheStatement) {
      this.innerSql = ((QueryCacheStatement) other).innerSql;
    }
  }
}

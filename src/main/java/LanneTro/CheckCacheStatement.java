package LanneTro;

/**
 * A CHECKCACHE statement: compares a table of the cache with its source.
 */
public class CheckCacheStatement extends AbstractStatement {

  // the options of the statement: a source query, a date range, and whether to repair the cache
  private AbstractStatement sourceQuery;
  private Context3 startDate;
  private Context3 endDate;
  private boolean repair;
  private boolean skipDelete;

  public CheckCacheStatement(ParentContext context) {
    super(context);
  }

  public AbstractStatement getSourceQuery() { return sourceQuery; }

  public Context3 getStartDate() { return startDate; }

  public Context3 getEndDate() { return endDate; }

  public boolean isRepair() { return repair; }

  public boolean isSkipDelete() { return skipDelete; }

  @Override
  public Object clone() {
    CheckCacheStatement copy = new CheckCacheStatement(null);
    copy.copyFrom(this);
    return copy;
  }
}

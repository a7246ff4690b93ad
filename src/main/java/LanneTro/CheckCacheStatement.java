package LanneTro;

/**
 * A CHECKCACHE statement: compares a table of the cache with its source.
 */
public class CheckCacheStatement extends AbstractStatement {

  public CheckCacheStatement(ParentContext context) {
    super(context);
  }

  @Override
  public Object clone() {
    CheckCacheStatement copy = new CheckCacheStatement(null);
    copy.copyFrom(this);
    return copy;
  }
}

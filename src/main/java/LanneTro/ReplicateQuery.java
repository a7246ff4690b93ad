package LanneTro;

/**
 * A REPLICATE statement: copies the rows of a source table, or of a query, into the cache.
 */
public class ReplicateQuery extends AbstractStatement {

  public ReplicateQuery(ParentContext context) {
    super(context);
  }

  @Override
  public Object clone() {
    ReplicateQuery copy = new ReplicateQuery(null);
    copy.copyFrom(this);
    return copy;
  }
}

package LanneTro;

/**
 * A select item that is a subquery. It stands for its wrapped query, so it is never empty and never
 * matches a name lookup.
 */
public final class SubqueryNode extends QualifiedObject implements ResultProcessor {
  private final WrapperValue query;

  public SubqueryNode(String alias, WrapperValue query) {
    super(alias, alias);
    this.query = query;
  }

  @Override
  public AbstractValue getSourceObject() { return this.query; }

  public WrapperValue getQuery() { return this.query; }

  @Override
  public boolean matchesName(String fullName) { return false; }

  @Override
  public boolean isEmpty() { return false; }

  /**
   * The item has the type of its query.
   */
  @Override
  public ColumnValue getType() { return this.query.getType(); }

  @Override
  public Object clone() {
    // The copy shares the same query rather than duplicating it.
    SubqueryNode copy = new SubqueryNode(getAlias(), this.query);
    copy.copyFrom(this);
    return copy;
  }
}

/*
 * Joins two row sources, first and second, under a SetOperation context. Each source's type list
 * is appended to typeList when that source is given, the first in the constructor and the second
 * in setSecond, so first's types come first. Field lookup, field list, join clauses and setFields
 * all go to first alone, while visit walks both. Result rows are held as given, and fetchRows
 * returns a new empty list in place of null.
 */
package GardeZa;

public class ChainedFilter extends AbstractRowSource
{
  private CloneableList <SourceSpec> listeners = new CloneableList <SourceSpec> ();
  private SetOperation       context;
  private AbstractRowSource  first,second;

  public void setContext(SetOperation context)
  {
    this.context = context;
  }

  public SetOperation getContext()
  {
    return context;
  }

  public void setSecond(AbstractRowSource second)
  {
    this.second = second;

    // Appends without clearing, so calling setSecond twice adds the second source's types twice.
    if (this.second != null && this.second.getTypeList() != null)
      for (CellReference v : this.second.getTypeList())
        typeList.add(v);
  }

  public AbstractRowSource getFirst()
  {
    return first;
  }

  public AbstractRowSource getSecond()
  {
    return second;
  }

  public ChainedFilter(AbstractRowSource first,SqlTranslator parser)
  {
    super(parser);

    this.first = first;

    if (this.first != null && this.first.getTypeList() != null)
      for (CellReference v : this.first.getTypeList())
        typeList.add(v);

  }

  @Override
  public void visit(ExpressionVisitor visitor) throws Exception
  {
    if (first != null)
      first.visit(visitor);

    if (second != null)
      second.visit(visitor);
  }

  @Override
  public TableRef findFieldSpec(String column)
  {
    return first.findFieldSpec(column);
  }

  @Override
  public CloneableList <JoinRef> getJoinClauses()
  {
    return getFirst().getJoinClauses();
  }

  @Override
  public CloneableList <NamedEntity> getFieldList()
  {
    return first.getFieldList();
  }

  @Override
  public TableRef getFieldSpec()
  {
    return first.getFieldSpec();
  }

  @Override
  public void setFields(CloneableList <NamedEntity> expressions)
  {
    getFirst().setFields(expressions);
  }

  @Override
  public void setResultRows(CloneableList <SourceSpec> listeners)
  {
    this.listeners = listeners;
  }

  @Override
  public CloneableList <SourceSpec> fetchRows()
  {
    if (listeners == null)
      return new CloneableList <SourceSpec> ();

    return listeners;
  }

  @Override
  public Object clone()
  {
    // Built with a null first and a null parser so that the constructor copies no types; copyFrom
    // then fills in the state.
    ChainedFilter  clone = new ChainedFilter(null,null);
    clone.copyFrom(this);
    return clone;
  }

  @Override
  protected void copyFrom(AbstractFieldNode source)
  {
    super.copyFrom(source);

    ChainedFilter  sourceQuery = (ChainedFilter) source;

    this.listeners = (sourceQuery.listeners == null ? null : (CloneableList <SourceSpec> ) sourceQuery.listeners.clone ());
    // The context is shared with the source, while the rows and both sources are cloned.
    this.context = sourceQuery.context;
    this.first  = (sourceQuery.first == null ? null : (AbstractRowSource) sourceQuery.first.clone ());
    this.second = (sourceQuery.second == null ? null : (AbstractRowSource) sourceQuery.second.clone());
  }
}

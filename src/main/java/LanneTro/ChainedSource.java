/*
 * Represents two select queries joined by a SetOperator. The left node comes from the constructor
 * and the right from setRight, and each side's bindings are appended to the inherited bindings
 * list when that side is attached. accept visits left then right. Item lookup, joins, columns,
 * table and column-list setting go to the left node alone, while projection columns are kept here.
 * clone deep-copies both sides and the projection list but shares the SetOperator.
 */
package LanneTro;

public class ChainedSource  extends AbstractSelectQuery
 {
        private ExpressionList<ColumnRef> entries = new ExpressionList<ColumnRef>();
	  private SetOperator context;
	  private AbstractSelectQuery left,right;
	  
	  public void setContext(SetOperator context)
	  {
		  this.context = context;
	  }
	  public SetOperator getSetOperator()
	  {
		  return this.context;
	  }
	  
	  public void setRight(AbstractSelectQuery node)
	  {
	    right = node;
	    // Bindings of a right node set earlier stay in the list; each call only appends.
	    if (right != null && right.getBindings() != null)
		for (ResourceBinding b : right.getBindings())
		  bindings.add(b);
	  }
	  
	  public void setSecond(AbstractSelectQuery node) { setRight(node); }

	  public AbstractSelectQuery getLeft()
	  {
	    return left;
	  }

	  public AbstractSelectQuery getFirst() { return getLeft(); }
	  	  
	  public AbstractSelectQuery getRight()
	  {
		  return right;
	  }

	  public AbstractSelectQuery getSecond() { return getRight(); }

	  /**
	   * The parser context the node was built with, which a rebuilt node takes over.
	   */
	  public ParentContext getOperator() { return getContext(); }
	  
	  public ChainedSource(AbstractSelectQuery node, ParentContext context)
	  {
		super(context);
		left = node;
		if (left != null && left.getBindings() != null)
		    for (ResourceBinding b : left.getBindings())
		      bindings.add(b);
	  }
	  	
	  public void accept(ElementVisitor visitor) throws Exception
	  {
                if (left != null)
                left.accept(visitor);
                if (right != null)
		right.accept(visitor);
	  }
	
	  
	  public SqlIdentifier findFromItem(String name)
	  {
		    // Needs a non-null left node; the right side is never searched.
		    SqlIdentifier descr = left.findFromItem(name);
			return descr;
	  }

	
	/**
	 * Delegates to the left node.
	 */
	  public ExpressionList<Constraint> getJoins()
	  {
		return getLeft().getJoins();
	  }
	  
	  /**
	   * Delegates to the left node.
	   */
	  public ExpressionList getColumns()
	  {
	     return left.getColumns();
	  }
	  
	  public SqlIdentifier getTable()
	  {
	     return left.getTable();
	  }
	  public void setColumnList(ExpressionList<QualifiedObject> list)
	  {
	    getLeft().setColumnList(list);
	  }
	  public void setProjectionColumns(ExpressionList<ColumnRef> entries)
	  {
	    this.entries = entries;
	  }
	  public ExpressionList<ColumnRef> getProjectionColumns()
	  {
	    // A null list yields a new empty list on each call, and that list is not stored.
	    if (this.entries == null)
		return new ExpressionList<ColumnRef>();
	    return this.entries;
	  }
	  public Object clone()
	  {
		// Null arguments keep the constructor from adding any bindings; copyFrom then sets every
		// field from this node.
		ChainedSource clone = new ChainedSource(null,null);
		clone.copyFrom((AbstractStatement)this);
		return clone;
	  }


	  protected void copyFrom(AbstractStatement o) 
	  {
		 super.copyFrom(o);
		
		 ChainedSource src = (ChainedSource)o;
		 entries = src.entries == null?null:(ExpressionList)src.entries.clone();
		 // The SetOperator is shared between original and clone, while both sides are cloned.
		 context = src.context;
		 left = src.left == null?null:(AbstractSelectQuery)src.left.clone();
		 right = src.right == null?null:(AbstractSelectQuery)src.right.clone();
	  }
 }

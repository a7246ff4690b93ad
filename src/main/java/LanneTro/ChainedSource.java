package LanneTro;

/**
 * Pairs a left and a right query node under a set operator; name lookup, joins, rules and
 * descriptor come only from the left node.
 */
public class ChainedSource  extends QueryNode
 {
        private ExpressionList<ColumnRef> entries = new ExpressionList<ColumnRef>();
	  private SetOperator context;
	  private QueryNode left,right;
	  
	  public void setContext(SetOperator context)
	  {
		  this.context = context;
	  }
	  public SetOperator getContext()
	  {
		  return this.context;
	  }
	  
	  /**
	   * Bindings of the right node are appended to those already copied from the left, so calling
	   * this twice adds them twice.
	   */
	  public void setRight(QueryNode node)
	  {
	    right = node;
	    if (right != null && right.getBindings() != null)
		for (ResourceBinding b : right.getBindings())
		  bindings.add(b);
	  }
	  
	  public QueryNode getLeft()
	  {
	    return left;
	  }
	  	  
	  public QueryNode getRight()
	  {
		  return right;
	  }
	  
	  /**
	   * Only the left node's bindings are collected here; a null node or context is accepted,
	   * which clone relies on.
	   */
	  public ChainedSource(QueryNode node, ParentContext context)
	  {
		super(context);
		left = node;
		if (left != null && left.getBindings() != null)
		    for (ResourceBinding b : left.getBindings())
		      bindings.add(b);
	  }
	  	
	  /**
	   * Visits left before right, skipping whichever is null.
	   */
	  public void accept(ElementVisitor visitor) throws Exception
	  {
                if (left != null)
                left.accept(visitor);
                if (right != null)
		right.accept(visitor);
	  }
	
	  
	  /**
	   * Throws NullPointerException when no left node was given.
	   */
	  public SqlIdentifier resolve(String name)
	  {
		    SqlIdentifier descr = left.resolve(name);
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
	  public ExpressionList<QualifiedObject> getRules()
	  {
	     return left.getRules();
	  }
	  
	  public SqlIdentifier getDescriptor()
	  {
	     return left.getDescriptor();
	  }
	  public void setRules(ExpressionList<QualifiedObject> list)
	  {
	    getLeft().setRules(list);
	  }
	  public void setEntries(ExpressionList<ColumnRef> entries)
	  {
	    this.entries = entries;
	  }
	  /**
	   * A null list yields a fresh empty list each call, so adding to it changes nothing stored.
	   */
	  public ExpressionList<ColumnRef> getEntries()
	  {
	    if (this.entries == null)
		return new ExpressionList<ColumnRef>();
	    return this.entries;
	  }
	  /**
	   * Built with null node and context, then filled by copyFrom, so bindings come only from the
	   * superclass copy.
	   */
	  public Object clone()
	  {
		ChainedSource clone = new ChainedSource(null,null);
		clone.copyFrom((AbstractStatement)this);
		return clone;
	  }


	  protected void copyFrom(AbstractStatement o) 
	  {
		 super.copyFrom(o);
		
		 ChainedSource src = (ChainedSource)o;
		 entries = src.entries == null?null:(ExpressionList)src.entries.clone();
		 context = src.context;
		 // Child nodes are deep-cloned while the set operator is shared by reference.
		 left = src.left == null?null:(QueryNode)src.left.clone();
		 right = src.right == null?null:(QueryNode)src.right.clone();
	  }
 }

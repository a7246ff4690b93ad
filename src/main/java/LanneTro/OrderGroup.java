/*
 * Sort or group node that hands most work to a RuleSequence, which replaceChild creates on its
 * first call; the delegating methods need that call to have happened first. The optional sort
 * columns decide isLocked(). Before each run, accept turns their directions into weights for the
 * sequence. A child-to-column map lets removeKey drop one key together with its child.
 */
package LanneTro;

import java.util.Hashtable;
import java.util.List;

class OrderGroup extends BaseTreeNode implements TreeNode3
{
  private RuleSequence      filter;
  private boolean             hasOrder;
  private ExpressionList<ColumnRef> sortKeys;
  private Hashtable<TreeNode3,ColumnRef>   keyIndex;

  public OrderGroup(ExpressionList<AbstractValue> orderExprs, ExpressionList<ColumnRef> groupCols)
  {
    super( orderExprs==null ? "ORDER BY" : "GROUP", null );
    // Only a non-empty list counts as ordering; the flag is reported by isExpanded and passed to
    // the RuleSequence when it is created.
    hasOrder = orderExprs!=null && orderExprs.size()>0;
    if( groupCols!=null && groupCols.size()>0 ) {
      sortKeys = new ExpressionList<ColumnRef>();
      // The columns go into a list of this node's own, so removeKey shrinks it without changing
      // the caller's list.
      for( ColumnRef order : groupCols )
        sortKeys.add( order );
    }
    if( isLocked() ) {
      for( ColumnRef order : sortKeys )
        moveToFront( order );
    }
    if( hasOrder ) {
      for( AbstractValue expr : orderExprs )
        moveToFront( expr );
    }
  }

  public ExpressionList<ColumnRef> getSortKeys()
  {
    return sortKeys;
  }

  @Override
  public List<StatusSource> getChildren()
  {
    return filter.getChildren();
  }

  @Override
  protected ColumnInfo2 getFieldInfo()
  {
    return null;
  }

  @Override
  public void replaceChild( StatusSource cld0, StatusSource cld1 )
  {
    // The sequence is built lazily with the node's name and hasOrder, so replaceChild must run
    // before any method that delegates to it.
    if( filter==null )
      filter = new RuleSequence( getName(), this, hasOrder, null );

    filter.replaceChild(cld0,cld1);

    // The column entry moves from the old child to the new one, so removeKey can still find the
    // column after the child is replaced.
    if( cld0!=null && keyIndex!=null && keyIndex.containsKey( cld0 ) ) {
      ColumnRef    key = keyIndex.get( cld0 );
      keyIndex.remove( cld0 );
      keyIndex.put( cld1, key );
    }
  }

  @Override
  public void accept( DataSourceSession paramSet ) throws Exception
  {
    if( isLocked() ) {
      // Weights follow key order, -1 for Desc and +1 otherwise, so keys (a asc, b desc) give {1,
      // -1}; they are set before accept so they apply to this run.
      int[] weights = new int[ sortKeys.size() ];
      int idx=0;
      for( ColumnRef order : sortKeys )
        weights[idx++] = order.getType() == BoxUser.Desc ? -1 : +1;
      filter.setWeights( weights );
    }
    filter.accept( paramSet );
  }
  @Override
  public Value resolve( Context2 ref ) throws Exception
  {
    return filter.resolve( ref);
  }
  @Override
  public Value resolveAlt( Context2 ref ) throws Exception
  {
    return filter.resolveValue(ref,false);
  }
  @Override
  public boolean isRoot()
  {
    return filter.isRoot();
  }
  @Override
  public boolean isClosed()
  {
    return false;
  }
  /**
   * A sort node is no function of its own; its keys may hold functions of their own.
   */
  @Override
  public boolean isReady()
  {
    return false;
  }
  @Override
  public boolean isExpanded()
  {
    return hasOrder;
  }
  @Override
  public boolean isLocked()
  {
    return sortKeys!=null;
  }
  @Override
  public String getText()
  {
    return null;
  }
  @Override
  public String getTooltip()
  {
    return null;
  }
  @Override
  public int getDepth()
  {
    return Integer.MAX_VALUE;
  }
  @Override
  public int getIndex()
  {
    return Integer.MAX_VALUE;
  }

  /**
   * Scans filter entries from index 0, comparing each by identity with nodes along the duplicate()
   * chain that starts at target, and moves the first match to index 0; if nothing matches, the
   * order stays as it was.
   */
  void moveToFront( Object target )
  {
    if(filter==null) return;
    for( int i=0; i<filter.size(); i++ ) {
      Value value = filter.get(i);
      TreeNode3 orig = (TreeNode3) target;
      while( orig.duplicate()!=null ) {
        if( value==orig ) {
          value = filter.get(i);
          filter.remove( i );
          filter.add(  0, value );
          return;
        }
        orig = orig.duplicate();
      }
    }
  }

  @Override
  public TreeNode3[] getSiblings()
  {
    return filter.getSiblings();
  }

  public void removeKey( StatusSource source )
  {
    // Only a child found in the key map is removed; when the last key goes, sortKeys becomes null,
    // so isLocked() turns false and accept stops setting weights.
    if( !isLocked() || keyIndex==null) return;
    if( !keyIndex.containsKey( source )) return;
    ColumnRef col = keyIndex.get( source );
    filter.remove( source );
    sortKeys.remove( col );
    if( sortKeys.size()==0 ) sortKeys = null;
    detach( col );
  }
  /**
   * The table is kept by reference, so the remapping done in replaceChild shows up in the caller's
   * table too.
   */
  public void setKeyIndex( Hashtable<TreeNode3,ColumnRef> keyIndex )
  {
    this.keyIndex = keyIndex;
  }
}

/*
 * Represents a leaf value in an expression tree. A node with a source holds one fixed value, while
 * a node without a source reads its value from a row slot. For nodes with a source, accept must
 * run before the value is used: it either looks up a bound parameter by name in the session's
 * parameter list or converts the source's typed value, then wraps the result in a NullValue and
 * builds column metadata. resolve returns that fixed value, or reads the row slot set by
 * setTimeout or setOption. The tree-state queries defer to the parent link, and withParameter
 * copies the binding state onto a fresh instance made by duplicate2.
 */
package LanneTro;

import java.util.List;

/**
  * Provides a common implementation for expression tree nodes.
  */
public abstract class AbstractValueNode
    implements ConnectionHandle2, CacheSink, Operator {

    // marker for a constant.
    public static String constMarker = "@Const@";

    /**
     * Row slot read by resolve for nodes without a source. It is set by setTimeout and setOption
     * and returned by getState. While it is -1, resolve returns NullValue.NULL.
     */
    private int index = -1; // index of the node's value in the row
    /**
     * Position read from the context by resolveAlt. It is set by setDepth and returned by
     * getDepth.
     */
    private int valueIndex = -1; // index of the value in the list of values bound to the node.
    /**
     * Set by setIndex only when the node has no parent link; getIndex returns it.
     */
    private int depth = -1;
    /**
     * Returned by duplicate(). The isOpen, isSelected, isVisible, isExpanded, isLocked and
     * isEnabled queries ask this link and give false while it is null.
     */
    private TreeNode3 parent = null;

    /**
     * Set once by accept for nodes with a source, and on each resolve for nodes without one.
     * getRawValue, getHashKey, getType, getScale and compareTo all read it.
     */
    private Operator value = null;
    /**
     * A non-null source makes isRoot true. When MetadataBinder reports it as a parameter, accept
     * casts it to ResourceBinding to get the lookup name.
     */
    private AbstractValue source;
    private String name;
    private String displayName;
    private String typeName;
    private SqlIdentifier descriptor;
    private Column columnInfo;
    /**
     * Set at the end of accept so later calls return at once; withParameter does not copy it.
     */
    private boolean initialized = false;
    /**
     * Once true it stays true through accept. It can be reset only by setPseudoColumn. isClosed
     * returns it.
     */
    private boolean pseudoColumn = false;
    private AbstractValue owner;
    /**
     * Column position given to withParameter and returned by getFlags.
     */
    private int order = -1;
    private SelectBuilder.ColumnIndex.ColumnEntry requestContext;

    //--------------------------------------------------------------------------
    /**
      * Constructor.
      */
    protected AbstractValueNode (AbstractValue owner,AbstractValue from,String name,SqlIdentifier request,
                                 String text,String tooltip,TreeNode3 listener) {
        this.source = from;
        this.owner = owner;
        this.name = name;
        descriptor = request;
        displayName = text;
        // An explicit tooltip wins; otherwise the request alias is used. For example, a null
        // tooltip with alias "t1" gives "t1", and a null request gives null.
        typeName = (tooltip == null) ?
                                    (request == null ? null : request.getAlias()) :
                                    tooltip;
        parent = listener;
    }

//--------------------------------------------------------------------------
/**
  * Creates a second instance of this object.
  * @param order Column index within a resulting dataset of a provider.
  * @param params Source node group of the node.
  * @return New instance of this object.
  */
@Override
public ConnectionHandle2 withParameter (int order,SelectBuilder.ColumnIndex.ColumnEntry params)
        throws Exception {

    // The subclass supplies the bare instance. The lines below then copy the binding state, so a
    // copy resolves from the same slots and cached value as this node.
    AbstractValueNode node = duplicate2();
    node.value = value;
    node.valueIndex = valueIndex;
    node.depth = depth;
    node.index = index;
    node.owner = owner;
    // Only order and params take new values. initialized, columnInfo and pseudoColumn are not set
    // here and keep what duplicate2 produced.
    node.order = order;
    node.requestContext = params;

    return node;

} // withParameter

/**
 * Catalog and schema are left as empty strings, and the node's display text serves as the label.
 */
private Column createInfo (String name,int type,int scale) {
  return new Column("","",name,getText(),type,scale);
}

//--------------------------------------------------------------------------
@Override
public void submit (Object res) { }

//--------------------------------------------------------------------------
/**
  * Checks whether the passed object is the owner of this node.
  */
@Override
public boolean tryProcess (Object res) {
 // Uses reference identity, not equals, so only the exact owner object matches.
 return res != null && owner == res;
}

  //--------------------------------------------------------------------------
  /** Checks whether any of the passed objects is the owner of this node. */
  @Override
  public boolean submitAll (List<Object> someRecord) {
    // A null list matches nothing.
    if(someRecord == null) return false;

    // Stops at the first element that is this node's owner.
    for (Object key : someRecord) {
      if (tryProcess(key))
        return true;
    }

    return false;
  }

  //--------------------------------------------------------------------------
  @Override
  public boolean isOpen2 () {
    // The result decides whether accept looks the value up as a named parameter rather than
    // converting the source's own value.
    return MetadataBinder.isParameter(source);
  }

  //--------------------------------------------------------------------------
  @Override
  public AbstractValue getSettings () {
    return owner;
  }

  //--------------------------------------------------------------------------
  @Override
  public void setListener (TreeNode3 obj) {
    parent = obj;
  }

  protected void setName (String newName) {
    name = newName;
  }

  @Override
  public void setRequest(SqlIdentifier req) {
    descriptor = req;
    if(req != null && req.getAlias() != null &&
       req.getAlias().length() > 0) {
      // The alias replaces the tooltip only when it is non-empty; a null or empty alias keeps the
      // previous tooltip.
      typeName = req.getAlias();
    }
  }

  //--------------------------------------------------------------------------
  protected TreeNode3 getParentLink() {
    return parent;
  }

  //--------------------------------------------------------------------------
  @Override
  public String getName2() {
    return name;
  }

  //--------------------------------------------------------------------------
  @Override
  public SqlIdentifier getRequest() {
    return descriptor;
  }

  //--------------------------------------------------------------------------
  @Override
  public String getText () { return displayName; }

  //--------------------------------------------------------------------------
  @Override
  public String getTooltip () {
    return typeName;
  }

  //--------------------------------------------------------------------------
  @Override
  public boolean isOpen () {

    // duplicate() is the parent link, so this is false for a node with no parent.
    return duplicate() != null && duplicate().isOpen();

  } // isOpen

  //--------------------------------------------------------------------------
  @Override
  public boolean isSelected () {

    return duplicate() != null && duplicate().isSelected();

  } // isSelected

  //--------------------------------------------------------------------------
  @Override
  public boolean isVisible () {

    return duplicate() != null && duplicate().isVisible();

  } // isVisible

  //--------------------------------------------------------------------------
  @Override
  public boolean isRoot() {
    // Being a root here means having a source, which in turn means having a fixed value rather
    // than a row slot.
    return source != null;
  }

  //--------------------------------------------------------------------------
  @Override
  public boolean isExpanded () {

    return duplicate() != null && duplicate().isExpanded();

  } // isExpanded

  //--------------------------------------------------------------------------
  @Override
  public boolean isLocked () {

    return duplicate() != null && duplicate().isLocked();

  } // isLocked

  //--------------------------------------------------------------------------
  @Override
  public boolean isEnabled () {

    return duplicate() != null && duplicate().isEnabled();

  } // isEnabled

  //--------------------------------------------------------------------------
  @Override
  public TreeNode3 duplicate () {
    return parent;
  }

  //--------------------------------------------------------------------------
  @Override
  public Object getRawValue () {
    // Hands on to the value bound by accept or by the last resolve.
    return value.getRawValue();
  }

  //--------------------------------------------------------------------------
  @Override
  public void unbindSource(Object res) {
    /**/
  }

  //--------------------------------------------------------------------------
  /**
   * Finds the parameter with the given name, ignoring a leading '@' or '?'.
   */
  private ParamValue findParameter
                          (String name,MetadataProvider status)
                          throws Exception {

    // Fails when the session has no parameters at all, before any name is compared.
    ParameterList paramSet = status.getContext();
    if(paramSet == null || paramSet.isEmpty())
      throw new Exception("Parameters not assigned");

    // Strips one leading '@' always, and a leading '?' only when more follows. So "@id" and "?ID"
    // both compare as id, while a lone "?" is compared unchanged.
    if(name.charAt(0) == '@' || (name.charAt(0) == '?' && name.length() > 1))
      name = name.substring(1);

    // Each parameter name is stripped by the same rule, and the comparison ignores case.
    for(ParamValue param : paramSet) {
      String pname = param.getName();
      if(pname.charAt(0) == '@' ||
         (pname.charAt(0) == '?' && pname.length() > 1))
        pname = pname.substring(1);
      // The first match in list order wins.
      if(StringUtil2.equalsIgnoreCase(name,pname))
        return param;
    }
    // Reports the stripped name.
    throw new Exception("Parameter '" + name + "' not found");
  } // findParameter

  //--------------------------------------------------------------------------
  @Override
  public void unbindOwner(Object obj) {
    /**/
  }

  //--------------------------------------------------------------------------
  @Override
  public void accept (DataSourceSession session)
        throws Exception {

    // if the node is initialized, we don't need to do anything.
    if(initialized) return;

    // Only nodes with a source get a value here. Other nodes go straight to the pseudo-column
    // check with whatever columnInfo setOption left.
    if(isRoot()) {
      if(isOpen2()) {
        // The lookup name is the prefix of the binding source. A missing parameter throws from
        // findParameter.
        ParamValue param = findParameter((
            (ResourceBinding)source).getPrefix(),
            session.getStatus());

        NullValue stub = null;
        stub = new NullValue(param.getValue(),param.getDisplayValue(),
          param.getSize());
        value = stub;
        String ss = stub.toString();
        // The metadata takes the parameter name, the parameter size, and the length of the wrapped
        // value's string form.
        columnInfo = createInfo(param.getName(),param.getSize(),ss.length());

      } else {
        // Converts the source's typed value by its data type. cs is its string form, with "<null>"
        // when there is no value.
        ColumnValue vt = source.getType();
        String cs = vt.getString("<null>");
        // For boolean, date-time and number types, a null underlying value stays null; otherwise
        // it becomes a Boolean, a date-time, or an object with 0.0 as the default. The NULL type
        // uses the shared NullValue.NULL, and strings and other types pass their value through.
        if(vt.getType() == DataType2.BOOLEAN)
          value = new NullValue(
            vt.getValue() == null ?
              null : Boolean.valueOf(vt.getBoolean(false)),cs);
        else if(vt.getType() == DataType2.DATETIME)
          value = new NullValue(
            vt.getValue() == null ?
              null : vt.getDateTime((Context3)null),cs);
        else if(vt.getType() == DataType2.NUMBER)
          value = new NullValue(
            vt.getValue() == null ?
              null : vt.getObject(Double.valueOf(0.0)),cs);
        else if(vt.getType() == DataType2.NULL)
          value = NullValue.NULL;
        else if(vt.getType() == DataType2.STRING)
          value = new NullValue(
            vt.getString((String)null),cs);
        else
          value = new NullValue(vt.getValue(),cs);

        String cname = getText();
        // With no display text, the column is named after the value's string form.
        if(cname == null || cname.length() == 0) cname = cs;
        columnInfo = createInfo(cname,vt.getSqlType(),cs.length());

       }
     }

    // Keeps an earlier true; otherwise takes the column's ISPSEUDOCOLUMN property, compared as
    // "true" ignoring case.
    pseudoColumn = pseudoColumn ||
            columnInfo != null && StringUtil2.equalsIgnoreCase(
                          columnInfo.getProperty("ISPSEUDOCOLUMN"),"true");

    // Also set for nodes without a source, so accept does its work at most once per instance.
    initialized = true;

  } // accept

    //--------------------------------------------------------------------------
    @Override
    public Operator resolve (Context2 cnt)
        throws Exception {

        // A pseudo column with no row slot resolves to NULL, even when it has a source.
        if (isClosed() && index < 0 )
            return NullValue.NULL;

        // Without a source, the value is read from the row at the slot and cached. For example,
        // index 2 gives cnt.valueAt(2). A node with a source returns the value accept built.
        if (!isRoot ()) {
            if (index < 0)
                return NullValue.NULL;

            value = (Operator) cnt.valueAt (index);
        }

        return value;

    } // resolve

    //--------------------------------------------------------------------------
    @Override
    public Operator resolveAlt (Context2 cnt)
        throws Exception {

        // Gives null rather than NullValue.NULL when unbound or out of range. For example,
        // valueIndex 3 in a context of size 3 gives null.
        return (valueIndex >= 0 && cnt != null && cnt.size() > valueIndex) ?
            (Operator) cnt.valueAt(valueIndex) : null;

    } // resolveAlt

    //--------------------------------------------------------------------------
    @Override
    public int getCardinality () {
        // One node stands for one value.
        return 1;
    }

    //--------------------------------------------------------------------------
    @Override
    public Object getHashKey () {
        // The key of the value bound last, as for getRawValue.
        return value.getHashKey();
    }

    //--------------------------------------------------------------------------
    @Override
    public int compareTo (Operator res) {
        // An unbound node sorts below any non-null argument (Integer.MIN_VALUE + 1), and a bound
        // node sorts above a null argument. Two nulls compare equal.
        return (value == null) ? (res == null ? 0 : -2147483647) :
            (res == null ? Integer.MAX_VALUE : value.compareTo(res));
    } // compareTo

    @Override
    public int compareTo (Value res) { return compareTo((Operator) res); }

    @Override
    public Object getValue () { return getRawValue(); }

    // The value members under the names of Operator hand on to the node's own.

    @Override
    public int getTypeIndex () { return getType(); }

    /**
     * The kind is the node's scale.
     */
    @Override
    public int getKind () { return getScale(); }

    /**
     * unbindSource does nothing in this class, so setting a value through this name has no effect
     * here.
     */
    @Override
    public void setValue (Object res) { unbindSource(res); }

    /**
     * unbindOwner does nothing in this class.
     */
    @Override
    public void notifyChanged (Object obj) { unbindOwner(obj); }

    @Override
    public int compareWith (Operator res) { return compareTo(res); }

    //--------------------------------------------------------------------------
    @Override
    public void setTimeout (int idx) {

        // Stores the row slot that resolve reads, despite the setter's name.
        index = idx;

    } // setTimeout

    //--------------------------------------------------------------------------
    @Override
    public int getState() {
        return index;
    } // getState

    //--------------------------------------------------------------------------
    @Override
    public void setDepth (int idx) {

        // Stores the position that resolveAlt reads.
        valueIndex = idx;

    } // setDepth

    //--------------------------------------------------------------------------
    @Override
    public int getDepth () {

        return valueIndex;

    } // getDepth

    //--------------------------------------------------------------------------
    @Override
    public void setIndex (int idx) {

        // A parented node passes the index up to its parent and leaves its own depth unchanged.
        if (duplicate() != null) duplicate().setIndex(idx);
        else depth = idx;

    } // setIndex

    //--------------------------------------------------------------------------
    @Override
    public int getIndex() {
        return depth;
    } // getIndex

    //--------------------------------------------------------------------------
    @Override
    public boolean isNull () {
        // An unbound node counts as null.
        return value == null || value.isNull();
    } // isNull

    //--------------------------------------------------------------------------
    @Override
    public int getType () {

        // An unbound node reports the ordinal of the NULL type tag.
        return value == null ? TypedValue2.TypeTag.NULL.getOrdinal() : value.getTypeIndex();

    } // getType

    //--------------------------------------------------------------------------
    @Override
    public int getScale () {
        // An unbound node reports the fixed scale -99.
        return value == null ? -99 : value.getKind();
    } // getScale

    //--------------------------------------------------------------------------
    @Override
    public void replaceChild(StatusSource old,StatusSource neo) {

    } // replaceChild

    //--------------------------------------------------------------------------
    @Override
    public java.util.List<StatusSource> getChildren () { return null; }

    //--------------------------------------------------------------------------
    @Override
    public boolean isAncestorOf (TreeNode3 res)
        throws Exception {

        // Two value nodes match only when neither is a parameter and both are roots or both are
        // not. Other tree nodes match by name, ignoring case.
        if (res instanceof ConnectionHandle2) {
            ConnectionHandle2 rn = (ConnectionHandle2)res;
            if (isOpen2() || rn.isOpen2()) return false;

            if (isRoot() ^ rn.isRoot()) return false;

            if (isRoot()) {
                // No session is needed here: parameters were excluded above, and the initialized
                // flag makes repeat calls return at once.
                accept((DataSourceSession)null);
                rn.accept((DataSourceSession)null);
                // Roots match when their bound values compare equal.
                return compareTo ((Operator)rn) == 0;
            } else {
                // Non-roots match on name and request alias, ignoring case; both nodes need a
                // non-null request here.
                if (!StringUtil2.equalsIgnoreCase (
                    getName2(),rn.getName2()) ||
                    !StringUtil2.equalsIgnoreCase (
                    getRequest().getAlias(),rn.getRequest().getAlias()))
                    return false;
            }
        } else if (!StringUtil2.equalsIgnoreCase (getName(),res.getName()))
            return false;

        // Any node that gets this far must also have matching children.
        return BaseTreeNode.sameChildren (this,res);

    } // isAncestorOf

    //--------------------------------------------------------------------------
    @Override
    public String getName () {

        return getName2();

    } // getName

    //--------------------------------------------------------------------------
    @Override
    public AbstractValue getConnection () {

        return source;

    } // getConnection

    //--------------------------------------------------------------------------
    @Override
    public TreeNode3[] getSiblings () {

        // The node is its only sibling.
        return new TreeNode3[] { this };

    } // getSiblings

    //--------------------------------------------------------------------------
    @Override
    public Column getChild (int idx) {

        // columnInfo is null until accept or setOption fills it.
        return new Column (idx,columnInfo);

    } // getChild

    //--------------------------------------------------------------------------
    @Override
    public void setOption (int idx,ColumnInfo2 res) {
        // A "*" node takes on the name and label of the result column it was expanded into.
        if(StringUtil2.equalsIgnoreCase(getName2(),"*")) {
            name = res.getColumnName();
            displayName = res.getColumnLabel();
        }

        // Binds the node to this result-set slot so resolve reads from it.
        index = idx;
        String cat,cm;
        // A union subquery takes its source name and alias from the result column; other nodes
        // take them from their request and tooltip.
        if(this instanceof UnionQuery.UnionSubquery) {
            cat = res.getSourceName();
            cm = res.getSourceAlias();
        } else {
            cat = getRequest().getColumn();
            cm = getTooltip();
        }

        // Replaces any metadata built by accept with the full description of the result column.
        columnInfo = new Column(res.getCatalogName(),
                   res.getSchemaName(),res.getBaseTableName(),res.getBaseColumnName(),
                   cat,cm,
                   getName(),
                   getText(),
                   res.getDataType(),res.getTypeName(),res.getPrecision(),res.getScale(),res.getDisplaySize(),
                   res.getNullable(),res.getAutoIncrement(),res.getCaseSensitive(),res.getReadOnly(),res.getSearchable(),
                   res.getSigned(),res.getCurrency(),res.getDescription(),res.getDefaultValue(),res.getExtraInfo());

    } // setOption

    //--------------------------------------------------------------------------
    @Override
    public boolean isClosed () { return pseudoColumn; }

    // A pseudo column is the nullable kind: with no row index it resolves to NULL.
    public boolean isNullable () { return isClosed(); }

    // Whether the node is read under a column name, taken from its parent.
    public boolean hasColumnName () {
        // False when the parent link is missing or is not a StatusSource.
        return duplicate() instanceof StatusSource && ((StatusSource) duplicate()).hasColumnName();
    }

    // Deterministic when every child is.
    public boolean isDeterministic () {
        // getChildren returns null in this class, so the loop runs only when a subclass returns
        // children.
        List<StatusSource> children = getChildren();
        if (children != null) {
            for (StatusSource child : children) {
                if (!child.isDeterministic())
                    return false;
            }
        }
        return true;
    }

    // A root whose value is the same on every run is a constant.
    public boolean isConstant () { return isRoot() && isDeterministic(); }

    //--------------------------------------------------------------------------
    protected void setPseudoColumn (boolean flg) { pseudoColumn = flg; }

    //--------------------------------------------------------------------------
    @Override
    public boolean isReady () { return false; }

    //--------------------------------------------------------------------------
    @Override
    public int getFlags() {
        // The column position set by withParameter or setOrder.
        return order;
    } // getFlags

    //--------------------------------------------------------------------------
    protected void setOrder (int res) { order = res; }

    //--------------------------------------------------------------------------
    @Override
    public SelectBuilder.ColumnIndex.ColumnEntry getParameters () { return requestContext; }

    //--------------------------------------------------------------------------

    @Override
    public abstract void copyFrom (ConnectionHandle2 nodeToCopy)
      throws Exception;

    //--------------------------------------------------------------------------
    @Override
    public abstract StringBuilder appendTo (
      StringBuilder builder)
      throws Exception;

    //--------------------------------------------------------------------------
    /**
     * Returns a new instance of this node's class, used by {@link #withParameter}.
     */
    protected abstract AbstractValueNode duplicate2 ()
      throws Exception;

    //--------------------------------------------------------------------------

} // AbstractValueNode

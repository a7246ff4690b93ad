package GardeZa;

/**
 * Base class for a segment of a SQL statement.
 */
public abstract class Statement2 implements Copyable, SourceVisitor
{
  protected SqlTranslator owner;
  protected CloneableList<String> names = new CloneableList<String>();
  protected CloneableList<CellReference> typeList = new CloneableList<CellReference>();
  protected String alias;
  protected TableRef fieldSpec;
  /**
   * Null until setFieldSpecs is called.
   */
  protected CloneableList<TableRef> fieldSpecs = null;
  protected int index = 0;

  protected Statement2(SqlTranslator owner)
  {
    this.owner = owner;
  }

  @Override
  public abstract void visit( ExpressionVisitor aDrone ) throws Exception;

  public SqlTranslator getOwner()
  {
    return owner;
  }

  public TableRef getFieldSpec()
  {
    return fieldSpec;
  }

  public CloneableList<String> getNames()
  {
    return names;
  }

  /**
   * Return all the column fields in this segment of a statement.
   */
  public CloneableList<NamedEntity> getFieldList()
  {
    return new CloneableList<NamedEntity>();
  }

  /**
   * Override me!
   */
  public void setFields( CloneableList<NamedEntity> fields )
  {
  }

  /**
   * Set the field specs.
   */
  public void setFieldSpecs( CloneableList<TableRef> vec )
  {
    this.fieldSpecs = vec;
  }

  /**
   * Get the field specs.
   */
  public CloneableList<TableRef> getFieldSpecs()
  {
    return this.fieldSpecs;
  }

  /**
   * Get the filtering for the statement.
   */
  public BaseExpression getFilter()
  {
    return null;
  }

  /**
   * Set the filter to something.
   */
  public void setFilter( BaseExpression filter )
  {
  }

  /**
   * Add one filter onto an existing one.
   */
  public void addFilter( BaseExpression newFilter )
  {
  }

  /**
   * Find all the fields of a given name.
   */
  public CloneableList<NamedEntity> findFields( String name, String alternate )
  {
    CloneableList<NamedEntity> all = new CloneableList<NamedEntity>();

    // A null list is treated as empty.
    CloneableList<NamedEntity> refs = getFieldList();

    if ( refs != null )
    {
      for ( NamedEntity field : refs )
      {
        boolean match = false;

        // Null arguments are skipped, so with both null nothing matches. The alternate name is
        // compared ignoring case.
        if ( name != null )
          match |= field.matchesName( name );

        if ( alternate != null )
          match |= alternate.equalsIgnoreCase( field.getAlternateName() );

        if ( match )
          all.add( field );
      }
    }

    return all;
  }

  /**
   * Return all the field references found in a statement.
   */
  public CloneableList<String> getFieldNames()
  {
    CloneableList<String> result = new CloneableList<String>();
    CloneableList<NamedEntity> refs = getFieldList();
    // Unlike findFields, this expects getFieldList to return non-null.
    for ( NamedEntity field : refs )
      result.add( field.getPrimaryName() );

    return result;
  }

  /**
   * Find a field by name or alternate name.  If a table name is provided the field
   * will be found if it belongs to that table.  If a reference is not found
   * then a NamedEntity is not returned.
   */
  public NamedEntity findField( String specName, String name )
  {
    if ( name == null )
      return null;

    // find the spec of the field
    TableRef spec = null;
    // An empty specName counts as no spec.
    if ( !( specName == null || specName.length() == 0 ) )
    {
      // A spec with a nested statement hands the lookup to that statement, without any spec.
      spec = findFieldSpec( specName );

      // found the spec, is it embedded?  if so find matching field from that.
      if ( spec != null && spec.hasNestedRef() )
        return spec.getNestedRef().findField( null, name );
    }

    CloneableList<NamedEntity> allFields = getFieldList();

    // look for the field - optionally using the spec.

    for ( NamedEntity field : allFields )
    {
      String xPrimaryName = field.getPrimaryName();
      String xAltName = field.getAlternateName();
      boolean ok = true;

      // get the spec for the field.
      TableRef ft = field.getParent();

      // If specName matches no spec, spec stays null and any field can match. With a spec, a field
      // with a parent passes when specName, the spec's name or its alias equals the parent's name
      // or alias; fields without a parent always pass.
      if ( spec != null )
      {

        /**
         * If field is aliased but original name is used, look up name list
         * and see if it is a field I'm interested in.
         */
        String specNam = spec.getName();
        String specAlias = spec.getAlias();
        if ( ft != null )
        {
          if ( specName.equals( ft.getName() ) || specName.equals( ft.getAlias() ) )
            ok = true;
          else if ( specNam.equals( ft.getName() ) || specNam.equals( ft.getAlias() ) )
            ok = true;
          else if ( specAlias != null && ( specAlias.equals( ft.getName() ) || specAlias.equals( ft.getAlias() ) ) )
            ok = true;
          else
            ok = false;
        }
      }
      if ( ok )
      {
        // The first match wins. It is compared ignoring case against the primary or alternate name
        // and returned as a clone.
        if ( name.equalsIgnoreCase( xPrimaryName ) || name.equalsIgnoreCase( xAltName ) )
        {
          return (NamedEntity) field.clone();
        }
      }
    }

    return null;
  }

  /**
   * Given a table or field alias, get the actual table name of that occurrence.
   */
  public String resolveName( String name )
  {
    // Follows nested statements down to a base table name. Returns the input when no spec matches
    // or the nested statement has no spec.
    TableRef ce = findFieldSpec( name );
    if ( ce != null )
    {
      if ( ce.getNestedRef() == null )
      {
        return ce.getName();
      }
      else
      {
        // get the base stmt.
        TableRef baseRef = ce.getNestedRef().getFieldSpec();

        if ( baseRef == null )
        {
          // no spec exists, return just the name.
          return name;
        }
        else
        {
          return ce.getNestedRef().resolveName( baseRef.getName() );
        }
      }
    }

    return name;
  }

  /**
   * Find the field spec matching a table name or alias.
   */
  public TableRef findFieldSpec( String name )
  {
    TableRef ref = null;

    // A null name returns this statement's own spec unfiltered, which may be null.
    if ( getFieldSpec() == null || name == null )
    {
      ref = getFieldSpec();
    }
    else
    {
      TableRef xDtl = getFieldSpec();
      if ( StringUtil.namesMatch( name, xDtl.getName() ) || StringUtil.namesMatch( name, xDtl.getAlias() ) )
        ref = xDtl;

    }

    return ref;
  }

  /**
   * Can be overridden to set types.
   */
  public CloneableList<CellReference> getTypes()
  {
    return typeList;
  }

  /**
   * Get the index of this statement.
   */
  public int getIndex()
  {
    return this.index;
  }

  public String getDisplayName()
  {
    // The alias wins when it has text; otherwise the name of the root spec, or "".
    if ( !SourceUtil.hasText( this.alias ) )
    {

      if ( this.getFieldSpec() != null )
      {
        TableRef root = this.getFieldSpec().findRoot();
        if ( root != null && root.getName() != null )
          return root.getName();
        return "";
      }
      else
      {
        return "";
      }
    }

    return this.alias;
  }

  public void setFieldSpec( TableRef s )
  {
    this.fieldSpec = s;
  }

  public void setAlias( String s )
  {
    this.alias = s;
  }

  /**
   * These aliases all delegate, so overriding getFieldList, getFieldSpec, findField, getFilter or
   * getDisplayName changes them too.
   */
  public CloneableList<NamedEntity> getColumns() { return getFieldList(); }

  public CloneableList<NamedEntity> getFields() { return getFieldList(); }

  public TableRef getTable() { return getFieldSpec(); }

  public TableRef getTarget() { return getFieldSpec(); }

  public TableRef getTableRef() { return getFieldSpec(); }

  public NamedEntity findColumn( String specName, String name ) { return findField( specName, name ); }

  public BaseExpression getWhere() { return getFilter(); }

  public String getName() { return getDisplayName(); }

  public boolean isQualified() { return isSpecial(); }

  public boolean qualifiesColumns() { return isSpecial(); }

  public boolean isSpecial()
  {
    // Only a SelectQuery can be special.
    if ( this instanceof SelectQuery )
      return SourceUtil.isSpecialStatement( (SelectQuery) this );
    else
      return false;
  }
  
  @Override
  public abstract Object clone();

  protected void copyFrom( Statement2 other )
  {
    this.owner = other.owner;
    // names gets its own clone, while fieldSpec and fieldSpecs stay shared with other.
    this.names = other.names == null ? null : (CloneableList<String>) other.names.clone();
    this.alias = other.alias;   //for alias table name
    this.fieldSpec = other.fieldSpec;
    this.fieldSpecs = other.fieldSpecs;

    if ( other.typeList == null )
    {
      this.typeList = null;
    }
    else
    {
      // A new list holding the same CellReference objects, so adding to it leaves other unchanged.
      this.typeList = new CloneableList<CellReference>();
      for ( CellReference def : other.typeList )
      {
        this.typeList.add( def );
      }
    }
  }
}

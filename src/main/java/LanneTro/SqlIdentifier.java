/*
 * Holds a name reference from a parsed query (schema, table, column and alias) plus an optional
 * constraint, parent identifier, subquery and function call, with every field except typeInfo
 * final. buildName joins the name parts with dots and optional quote characters, and getRoot,
 * getBaseName and getOwnerName follow the parent chain. The has/is methods report which optional
 * parts are set. The long list of one-line accessors gives other names for the same fields when
 * the identifier is used as a table reference. clone copies every field, including typeInfo.
 */
package LanneTro;

/**
 * An <strong>immutable</strong> representation of an identifier in validated SQL query.
 */
public final class SqlIdentifier implements ResultProcessor, Copyable {

  private final String schema;
  private final String table;
  private final String column;
  private final String alias;
  private final Constraint function;
  private final SqlIdentifier parent;
  private final AbstractSelectQuery subquery;
  private final FunctionCall2 source;
  /**
   * Not final and not set by any constructor, so it stays null unless set from elsewhere; clone
   * keeps the same reference.
   */
  private CipherParams2 typeInfo;
  
  public SqlIdentifier(FunctionCall2 call) {
    // Uses the call's name as both column and alias and keeps the call as the source.
    this(null, null, call.getName(), call.getName(), null, null, null, call);
  }
  
  public SqlIdentifier(String column) {
    // The alias equals the column here, so isRenamed returns false for such an identifier.
    this(null, null, column, column, null, null, null, null);
  }

  public SqlIdentifier(String column, String alias) {
    this(null, null, column, alias, null, null, null, null);
  }

  public SqlIdentifier(String schema, String table, String column) {
    this(schema, table, column, column, null, null, null, null);
  }

  public SqlIdentifier(String schema, String table, String column, String alias) {
    this(schema, table, column, alias, null, null, null, null);
  }
  
  public SqlIdentifier(AbstractSelectQuery subquery, String column, String alias) {
    this(null, null, column, alias, null, null, subquery, null);
  }
  
  public SqlIdentifier(AbstractSelectQuery subquery, String alias) {
    // Uses the fixed column name "NESTED_QUERY" because a subquery has no column of its own.
    this(null, null, "NESTED_QUERY", alias, null, null, subquery, null);
  }
  
  public SqlIdentifier(String schema, String table, String column, String alias, Constraint fn) {
    this(schema, table, column, alias, fn, null, null, null);
  }
  
  public SqlIdentifier(String alias, SqlIdentifier parent) {
    // Uses the fixed column name "NESTED_JOIN"; getOwnerName then returns the alias unless the
    // alias is also NESTED_JOIN.
    this(null, null, "NESTED_JOIN", alias, null, parent, null, null);
  }
  
  public SqlIdentifier(String schema, String table, String column, String alias, SqlIdentifier parent) {
    this(schema, table, column, alias, null, parent, null, null);
  }

  public SqlIdentifier(String schema, String table, String column,
      String alias, Constraint fn, SqlIdentifier parent, AbstractSelectQuery subquery, FunctionCall2 source) {
    this.schema = schema;
    this.table = table;
    this.column = column;
    this.alias = alias;
    this.function = fn;
    this.parent = parent; 
    this.subquery = subquery;
    this.source = source;
  }
  
  @Override
  public Object clone() {
    SqlIdentifier copy = new SqlIdentifier(this.schema, this.table, this.column, this.alias, this.function, this.parent, this.subquery, this.source);
    copy.typeInfo = this.typeInfo;
    return copy;
  }

  public String getSchema() {
    return this.schema;
  }

  public String getTable() {
    return this.table;
  }

  public String getColumn() {
    return this.column;
  }

  public String getAlias() {
    return this.alias;
  }

  public Constraint getFunction() {
    return this.function;
  }

  public SqlIdentifier getParent() {
    return this.parent;
  }

  public AbstractSelectQuery getSubquery() {
    return this.subquery;
  }

  public FunctionCall2 getSource() {
    return this.source;
  }

  public String getQualifiedName() {
    // A zero character means no quotes, so schema "s", no table and column "c" gives "s.c".
    return getQuotedName((char)0);
  }

  public String getQuotedName(char quoteChar) {
    return buildName(quoteChar, quoteChar);
  }

  /**
   * Parts that are null are skipped and a dot is added only after earlier text, so there is no
   * leading dot. With open '[' and close ']', schema "s", table "t" and column "c" gives
   * "[s].[t].[c]".
   */
  public String buildName(char open, char close) {
    StringBuffer name = new StringBuffer();
    if (this.schema != null) {
      if (open != 0) {
        name.append(open);
      }
      name.append(this.schema);
      if (close != 0) {
        name.append(close);
      }
    }
    if (this.table != null) {
      if (name.length() > 0) {
        name.append(".");
      }
      if (open != 0) {
        name.append(open);
      }
      name.append(this.table);
      if (close != 0) {
        name.append(close);
      }
    }
    if (this.column != null) {
      if (name.length() > 0) {
        name.append(".");
      }
      if (open != 0) {
        name.append(open);
      }
      name.append(this.column);
      if (close != 0) {
        name.append(close);
      }
    }
    return name.toString();
  }

  public String getDisplayName() {
    String name = getColumn();

    // Keeps the column when it passes isIdentifier; otherwise the alias is used, and a null alias
    // leaves the column name.
    if (MetadataBinder.isIdentifier(name) == false) {
      if (this.alias != null) {
        name = this.alias;
      }
    }

    return name;
  }

  public CipherParams2 getTypeInfo() {
    return this.typeInfo;
  }
  
  /**
   * The parent is followed before the subquery, and the subquery is followed only when it has an
   * identifier; the identifier with neither is the root.
   */
  public SqlIdentifier getRoot() {
    if (this.parent != null) {
      return this.parent.getRoot();
    }
    if (this.subquery != null) {
      SqlIdentifier sq = this.subquery.getIdentifier();
      if (sq != null) {
        return sq.getRoot();
      }
    }
    return this;
  }
  
  /**
   * Follows parents only, ignoring subqueries, and returns the outermost column.
   */
  public String getBaseName() {
    if (this.parent != null) {
      return this.parent.getBaseName();
    }
    return getColumn();
  }
  
  public String getOwnerName() {
    if (this.parent != null) {
      // Defers to the parent only when column and alias match ignoring case; a real alias on a
      // nested identifier is returned as is.
      if (StringUtil.equalsIgnoreCase(getColumn(), getAlias())) {
        return this.parent.getOwnerName();
      }
    }
    return getAlias();
  }

  @Override
  public void process(ElementVisitor processor) throws Exception {
    processor.visit(this);
  }

  public void accept(TableCollector collector) throws FunctionException {
    collector.visit(this);
  }
  
  public boolean hasSubquery() {
    return this.subquery != null;
  }
  
  public boolean hasParent() {
    return this.parent != null;
  }
  
  public boolean hasSource() {
    return this.source != null;
  }

  public boolean hasFunction() {
    return getFunction() != null;
  }

  /**
   * Column null with an alias gives true; both set gives false only when nameEquals matches them;
   * a null alias always gives false.
   */
  public boolean isRenamed() {
    boolean alias = true;
    if (getColumn() == null && getAlias() != null) {
      alias = true;
    } else if (getColumn() != null && getAlias() != null) {
      if (StringUtil.nameEquals(getColumn(), getAlias())) {
        alias = false;
      }
    } else {
      alias = false;
    }
    return alias;
  }

  // As a table reference the three name parts are catalog, schema and table name, the function is
  // the join, the parent the nested table and the source the table expression.

  public String getCatalog() { return getSchema(); }

  public String getDatabase() { return getSchema(); }

  public String getCatalogName() { return getSchema(); }

  public String getSchemaName() { return getTable(); }

  public String getName() { return getColumn(); }

  public String getTableName() { return getColumn(); }

  public String getFullName() { return getQualifiedName(); }

  public String getPath() { return getQualifiedName(); }

  /**
   * Under the table reading the column field holds the table name, so this returns that field.
   */
  public String getTarget() { return getTableName(); }

  /**
   * Follows getOwnerName, so a nested reference whose alias equals its name reports the parent's
   * name.
   */
  public String getReferenceName() { return getOwnerName(); }

  public boolean hasAlias() { return this.alias != null; }

  public AbstractSelectQuery getSubQuery() { return getSubquery(); }

  public AbstractSelectQuery getQuery() { return getSubquery(); }

  public boolean isSubQuery() { return hasSubquery(); }

  public boolean isSubquery() { return hasSubquery(); }

  public boolean hasSubQuery() { return hasSubquery(); }

  public Constraint getJoin() { return getFunction(); }

  public Constraint getConstraint() { return getFunction(); }

  public Constraint getLinkName() { return getFunction(); }

  public Constraint getFlags() { return getFunction(); }

  public boolean hasJoin() { return hasFunction(); }

  public boolean hasConstraint() { return hasFunction(); }

  public SqlIdentifier getNestedTable() { return getParent(); }

  public SqlIdentifier getNested() { return getParent(); }

  public SqlIdentifier getLeft() { return getParent(); }

  /**
   * Left and right both return the single parent; no second operand is stored.
   */
  public SqlIdentifier getRight() { return getParent(); }

  public SqlIdentifier getHints() { return getParent(); }

  public boolean isNestedJoin() { return hasParent(); }

  public boolean isNested() { return hasParent(); }

  public boolean isJoin() { return hasParent(); }

  public boolean hasNestedTable() { return hasParent(); }

  public FunctionCall2 getTableExpression() { return getSource(); }

  public FunctionCall2 getParameters() { return getSource(); }

  public FunctionCall2 getProperties() { return getSource(); }

  public boolean isTableExpression() { return hasSource(); }

  public boolean isFunction() { return hasSource(); }

  /** A named table: neither a subquery, a nested join nor a table expression. */
  public boolean isPlainTable() {
    // An identifier built from a name alone is plain; adding a subquery, a parent or a function
    // call makes it not plain.
    return !hasSubquery() && !hasParent() && !hasSource();
  }

}

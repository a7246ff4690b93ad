package LanneTro;

/**
 * Handle to a connection and its settings.
 */
public interface ConnectionHandle2 extends StatusSource
{
  /**
   * The native request
   */
  public SqlIdentifier getRequest();

  /**
   * The native request
   */
  public void setRequest(SqlIdentifier value);

  /**
   * An empty name makes isEmpty return true.
   */
  public String getName2();

  /**
   * The underlying connection used to implement the handle.
   */
  public AbstractValue getConnection();

  /**
   * The options for the connection.
   */
  public AbstractValue getSettings();

  /**
   * Returns true if the connection is currently 'open'.
   */
  public boolean isOpen2();

  /**
   * The timeout of the underlying connection.
   */
  public void setTimeout(int value);

  /**
   * Returns the state of the handle.
   */
  public int getState();

  /**
   * Sets an option of the handle.
   */
  public void setOption(int key, ColumnInfo2 value);

  /**
   * The listener of the connection.
   */
  public void setListener(TreeNode3 value);

  /**
   * Copies the data from another handle.
   */
  public void copyFrom(ConnectionHandle2 obj) throws Exception;

  public ConnectionHandle2 withParameter(int key, SelectBuilder.ColumnIndex.ColumnEntry value) throws Exception;

  /**
   * Flags of this handle.
   */
  public int getFlags();

  public SelectBuilder.ColumnIndex.ColumnEntry getParameters();

  /**
   * Appends the current handle info at the given string builder.
   */
  public StringBuilder appendTo(StringBuilder mb) throws Exception;

  public String getText();

  public String getTooltip();

  public boolean isOpen();

  public boolean isSelected();

  public boolean isRoot();

  public boolean isExpanded();

  public boolean isLocked();

  public boolean isEnabled();

  public TreeNode3 duplicate();

  public void accept(DataSourceSession session) throws Exception;

  public int getDepth();

  public void setIndex(int index);

  public int getIndex();

  // The names callers use for the members above.

  /** A handle with no name has nothing to copy from. */
  public default boolean isEmpty() { return StringUtil2.isEmpty(getName2()); }

  /**
   * Display name, table label and column alias all come from getText, so they cannot differ.
   */
  public default String getDisplayName() { return getText(); }

  public default String getTableLabel() { return getText(); }

  /**
   * Calls duplicate each time it is read.
   */
  public default TreeNode3 getTree() { return duplicate(); }

  public default boolean isPseudoColumn() { return isClosed(); }

  /**
   * Renders through appendTo into a new builder; any exception from appendTo propagates to the
   * caller.
   */
  public default String getExpression() throws Exception { return appendTo(new StringBuilder()).toString(); }

  /**
   * A pseudo column or a server-side function: its value comes from the server, not the row.
   */
  public default boolean isServerValue() { return isNullable() || isReady(); }

  /**
   * The alias the column was given (its display text); with the name and the request alias it
   * keys the column in a query.
   */
  public default String getColumnAlias() { return getText(); }

  /**
   * True for any non-null text, so an empty text still counts as having an alias.
   */
  public default boolean hasColumnAlias() { return getText() != null; }

  // The clause flags the query planner reads (DriverConfig), as the flags above give them; the
  // mirror reads the same places as isInInsert, isInUpdate, isInOrderBy and isInGroupBy.

  public default boolean isOptional() { return isVisible(); }

  /**
   * The clause flags reuse the tree flags: server function is isEnabled, pseudo column input is
   * isLocked, and server function input is isExpanded.
   */
  public default boolean isServerFunction() { return isEnabled(); }

  public default boolean isPseudoColumnInput() { return isLocked(); }

  public default boolean isServerFunctionInput() { return isExpanded(); }

  /**
   * The mirror's isInWhere: there it only passes on to the parent and no node of the tree sets
   * it, and the tree here has no such flag, so no column reads as required.
   */
  public default boolean isRequired() { return false; }
}

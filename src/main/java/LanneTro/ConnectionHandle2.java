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

  public default String getDisplayName() { return getText(); }

  public default String getTableLabel() { return getText(); }

  public default TreeNode3 getTree() { return duplicate(); }

  public default boolean isPseudoColumn() { return isClosed(); }

  public default String getExpression() throws Exception { return appendTo(new StringBuilder()).toString(); }
}

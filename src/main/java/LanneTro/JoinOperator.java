/*
 * Implements a row cursor over one table, with T as the subclass's cursor type, that either
 * streams the table's rows (JoinType.NONE) or nested-loop joins them against outer rows, passing
 * results to an optional chained delegate cursor. setBounds and bindColumns must run first,
 * because bindColumns opens the cursor, binds the delegate and prepares either the NONE-mode
 * condition nodes and buffers or the matched-key maps. addRows and navigateFirst then fill the
 * shared rows list, counting emitted rows against remaining. For join types, setScrollable reads
 * the table ahead in blocks, and fetchAll adds padded rows of outer joins that never matched.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;

public abstract class JoinOperator<T> implements RowSetCursor, ItemSource {
  /**
   * Shared placeholder value for the matched-key maps, which are only queried with containsKey and
   * so act as sets of row identifiers.
   */
  private static Object joinSpec = new Object();
  /**
   * Sequence number passed to fetchRow; finishRow resets it to 0, so the first row after a rewind
   * is fetched with 1.
   */
  private int rowCounter = 0;
  /**
   * The open cursor; null until openCursor runs and again after setStreaming closes it.
   */
  private T currentRow = null;
  private SqlIdentifier table = null;
  private JoinType joinType;
  private TreeNode3 matchedNode;
  private HashMap<Integer, Object> matchedLeftKeys;
  private HashMap<Integer, Object> matchedRightKeys;
  private ItemIndex unmatchedLeft;
  private int batchSize = 100;
  /**
   * Cap on getItems size checked by isBufferFull; ignored once prepareSides sets unbounded.
   */
  private int rowLimit;
  private boolean unbounded;
  private boolean pullAll;
  private boolean pendingRows = false;
  private boolean limitHit = false;
  /**
   * Set when a cursor is opened and cleared by each direct fetch, so finishRow reopens the cursor
   * only after it has been read since the last open.
   */
  private boolean exhausted;
  private TreeMap<ConnectionHandle2, ColumnType> groupedRows;
  private ColumnInfo2[] keyColumns;
  private ColumnInfo2[] parentColumns;
  private List<TreeNode3> leftNodes;
  private TreeNode3 filterNode;
  private List<TreeNode3> filterChildren = new ArrayList<TreeNode3>();
  private TreeNode3 groupKeyNode;
  private List<TreeNode3> groupChildren = new ArrayList<TreeNode3>();
  /**
   * Stays -1 until bindColumns runs in NONE mode; leftNodes before this index produce output
   * columns, those from it on are per-row conditions.
   */
  private int leadingCount = -1;
  /**
   * leftColumnCount is this table's column count and rightColumnCount the count of outer columns
   * before them (the bindColumns offset); combineRow and convertRow pad with these.
   */
  private int leftColumnCount;
  private int rightColumnCount;
  private List<Context2> rows = new ArrayList<Context2>();
  private RowSetCursor delegate;
  private SortedRecordMap matchBuffer;
  private SortedRecordMap groupBuffer;
  private ColumnInfo2[] allColumns;
  /**
   * Rows read ahead by fillBlock; while non-null, finishRow and fetchNextRow work on it instead of
   * the cursor.
   */
  private LimitedRowList limitedRows;
  private boolean canChainLimit = false;
  private boolean emitEmptyRow = false;
  /**
   * Rows still allowed out; Integer.MAX_VALUE means no limit, and 0 stops addRows, joinRows and
   * both emit methods.
   */
  private int remaining = Integer.MAX_VALUE;
  private int initialLimit = -1;
  private int initialOffset = -1;
  private RateTracker rateTracker;
  private DataSourceSession session;
  /**
   * Numbers RateTracker instances so their log lines can be told apart.
   */
  private static int tableCounter = 0;

  protected JoinOperator(SqlIdentifier table, JoinType joinType) {
    this.table = table;
    this.joinType = joinType;
    this.unbounded = false;
    // Only join types reach fillBlock, which needs the tracker.
    if (isJoinEnabled())
      rateTracker = new RateTracker();
  }

  private boolean isLimitReached() {
    return remaining == 0;
  }

  // Counts one row against the limit, unless the caller says the row is held by an active buffer.
  private void decrementLimit(boolean skipIfMatchBuffered, boolean skipIfGrouped) {
    // joinRows passes true for both flags, so rows it produces while a buffer is active are
    // counted only when the buffer is later emitted.
    if (matchBuffer != null && skipIfMatchBuffered)
      return;
    if (groupBuffer != null && skipIfGrouped)
      return;
    if (remaining > 0)
      remaining--;
  }

  private boolean isBufferFull() {
    // With unbounded set the buffer never reads as full, so the NONE loop in addRows stops only on
    // the limit or the end of input.
    int max = unbounded ? Integer.MAX_VALUE : rowLimit;
    return getItems().size() >= max;
  }

  // Core nested-loop join: fetches all right rows matching the left row.
  // In NONE mode returns null when the right side is exhausted; otherwise an empty list when no matches.

  private List<Context2> fetchMatches(Context2 leftRow, Context2 firstRight) throws Exception {
    // A null left row is only allowed in NONE mode, where the fetched row passes through
    // unchanged.
    Assertions.assertTrue((joinType.equals(JoinType.NONE) || (leftRow != null)));

    // NONE = no join, just pass through the right side
    if (joinType.equals(JoinType.NONE)) {
      if (firstRight == null)
        return null;
      ArrayList<Context2> none = new ArrayList<Context2>();
      none.add(firstRight);
      return none;
    }

    ArrayList<Context2> rows = new ArrayList<Context2>();
    Context2 right = firstRight;

    while (right != null) {
      Context2 joined = combineRow(leftRow, right);
      // With no condition node found by findMatchingCondition every pair matches, as in a cross
      // join.
      boolean matched = matchedNode == null || matchedNode.resolve(joined).equals(TriStateValue.TRUE);

      if (matched) {
        rows.add(joined);
        recordMatch(leftRow, right);
      }

      // Every remaining right row is read until null, so the cursor must be rewound by finishRow
      // before each outer row.
      right = fetchNextRow();
    }

    // Recorded only for LEFT and FULL joins; recordLeftOnly ignores the row otherwise.
    if (rows.size() == 0)
      recordLeftOnly(leftRow);

    return rows;
  }

  /**
   * A missing right side appends leftColumnCount nulls, a missing left side prepends
   * rightColumnCount nulls, otherwise the right row is merged after the left; with 2 outer and 3
   * table columns, a lone table row becomes null, null and its 3 values.
   */
  private Context2 combineRow(Context2 leftRow, Context2 right) throws Exception {
    Context2 joined;

    if (right == null) {
      joined = leftRow.createChild();
      for (int i = 0; i < leftColumnCount; i++)
        joined.append(NullValue.VALUE);
    } else if (leftRow == null) {
      joined = right.createChild();
      for (int i = 0; i < rightColumnCount; i++)
        joined.prepend(NullValue.VALUE);
    } else {
      joined = leftRow.createChild();
      joined.merge(right);
    }

    return joined;
  }

  // Hands the row to the buffered block when one is active, otherwise restarts the cursor
  private void finishRow(Context2 row) throws Exception {
    try {
      if (limitedRows != null) {
        limitedRows.load(row);
        return;
      }

      if (canFetchRows())
        openCursor();

      resetCursor(currentRow);

      rowCounter = 0;
    } catch (Exception e) {
      throw e;
    }
  }

  /**
   * Reads from the buffered block when one is active, otherwise fetches from the cursor with the
   * next sequence number; a null result ends the read loops.
   */
  private Context2 fetchNextRow() throws Exception {
    try {
      if (limitedRows != null)
        return limitedRows.next();
      exhausted = false;
      return fetchRow(currentRow, new ValueList(++rowCounter));
    } catch (Exception e) {
      throw e;
    }
  }

  private boolean hasRowSource() {
    // True only for a BitStream cursor that reports isClosed; only then do getBatchSize, seekTo,
    // cursorRowCount and getRemainingRows use the cursor, falling back to 1, nothing or -1
    // otherwise.
    return (currentRow instanceof BitStream && ((BitStream) currentRow).isClosed());
  }

  private boolean canFetchRows() throws Exception {
    if (exhausted)
      return false;
    if (!hasRowSource())
      return true;
    return !((BitStream) currentRow).isAtEnd();
  }

  private int getBatchSize() throws Exception {
    if (hasRowSource()) {
      int size = ((BitStream) currentRow).available();
      if (size > 0)
        return size;
    }

    return 1;
  }

  private void seekTo(int page) throws Exception {
    if (hasRowSource())
      ((BitStream) currentRow).seekTo(page);
  }

  private int cursorRowCount() throws Exception {
    try {
      if (!hasRowSource())
        return -1;

      return countRows(currentRow);
    } catch (Exception e) {
      throw e;
    }
  }

  private int getRemainingRows() throws Exception {
    try {
      if (!hasRowSource())
        return -1;

      return remainingRows(currentRow);
    } catch (Exception e) {
      throw e;
    }
  }

  /**
   * Returns null at the end of NONE-mode input and an empty list when nothing matched, both as is;
   * only non-empty results pass through the delegate.
   */
  private List<Context2> joinFromRow(Context2 row, boolean resetPosition) throws Exception {
    if (resetPosition)
      finishRow(row);

    List<Context2> rows = fetchMatches(row, fetchNextRow());
    if (rows == null || rows.size() == 0)
      return rows;

    List<Context2> all = new ArrayList<Context2>();

    all.addAll((delegate == null ? rows : delegate.addRows(rows)));

    return all;
  }

  // Evaluates the trailing condition nodes on each row, skips rows that fail unless outerJoin
  // is set, and builds the output rows from the node values.
  private List<Context2> joinRows(List<Context2> outerRows, boolean outerJoin) throws Exception {
    if (leftNodes.size() == 0)
      return outerRows;

    List<Context2> result = new ArrayList<Context2>();

    for (Context2 inner : outerRows) {
      if (isLimitReached())
        break;

      RuleSequence key = null;
      boolean pass = true;

      // Walks the trailing condition nodes from last to leadingCount and stops at the first
      // failure; visible nodes are skipped, expanded or locked ones supply the match key, and all
      // others must resolve to a TriStateValue.
      for (int i = leftNodes.size() - 1; i >= leadingCount && pass; i--) {
        TreeNode3 child = leftNodes.get(i);
        if (child.isVisible())
          continue;

        Value val = child.resolve(inner);

        if (child.isExpanded() || child.isLocked())
          key = ((RuleSequence) val);
        else {
          Assertions.assertTrue(TriStateValue.class.isAssignableFrom(val.getClass()));
          // With outerJoin set every condition passes, which emitMatches uses to build one row
          // when there is no input.
          pass = (outerJoin || val.equals(TriStateValue.TRUE));
        }
      }

      if (!pass)
        continue;

      ValueList row = new ValueList(inner.getChecksum());

      if (matchBuffer != null)
        matchBuffer.addIfAbsent(key, row);

      // Column layout is the leadingCount output columns, then group children, then filter
      // children; e.g. leadingCount 2, one group child and two filter children give 5 values, with
      // filter columns at 3 and 4, which the emit methods strip from the end.
      copyColumns(inner, row, leftNodes, leadingCount, 0, matchBuffer, key, outerJoin);
      copyColumns(inner, row, groupChildren, groupChildren.size(), leadingCount, matchBuffer, key, outerJoin);
      copyColumns(inner, row, filterChildren, filterChildren.size(), leadingCount + groupChildren.size(), matchBuffer, key, outerJoin);

      result.add(row);
      decrementLimit(true, true);
    }

    return result;
  }

  // Appends each node's value to the destination row; enabled nodes also
  // receive the buffered record for the match key.
  private void copyColumns(Context2 source, ValueList destination, List<TreeNode3> nodes, int count, int columnOffset, SortedRecordMap matchBuffer,
      RuleSequence matchKey, boolean outerJoin) throws Exception {
    for (int i = 0; i < count; i++) {
      TreeNode3 node = nodes.get(i);
      // Enabled nodes are RowSource instances and receive the buffered record for the key along
      // with their column index i + columnOffset.
      if (node.isEnabled())
        ((RowSource) node).insertRow(matchBuffer.getRecord(matchKey), i + columnOffset, outerJoin);

      destination.append(node.resolve(source));
    }
  }

  @Override
  public void setBounds(int limit, int offset, int pageSize, int batchSize) {
    this.initialLimit = limit;
    this.initialOffset = offset;
    this.rowLimit = pageSize;
    this.batchSize = batchSize;

    Assertions.assertTrue((this.rowLimit >= 10));

    if (delegate != null)
      delegate.setBounds(-1, -1, pageSize, batchSize);
  }

  @Override
  public List<Context2> addRows(List<Context2> outerRows) throws Exception {
    // rows is the list getItems returns, so each call discards the previous result and every
    // returned list is this same object.
    rows.clear();

    if (isLimitReached())
      return getItems();

    // No-join mode: stream rows from the cursor block by block.
    // Otherwise, navigate to each outer row and find inner matches.
    if (joinType.equals(JoinType.NONE)) {
      boolean scrollable = pullAll;
      // With chaining allowed and the last pass not cut short by the limit, setScrollable decides
      // whether the first joinFromRow rewinds the cursor.
      if (canChainLimit && !limitHit)
        scrollable = setScrollable(pullAll);
      limitHit = false;
      while (true) {
        List<Context2> inner = joinFromRow(null, scrollable);
        while (inner != null) {
          getItems().addAll(joinRows(inner, false));
          // In NONE mode isJoinEnabled is false, so the pass also stops once getItems reaches
          // rowLimit, unless unbounded.
          if (isLimitReached() || (!isJoinEnabled() && isBufferFull())) {
            limitHit = true;
            break;
          }

          inner = joinFromRow(null, false);
        }
        // Later passes always rewind; the loop repeats while chaining is allowed, room and limit
        // remain, and setScrollable(false) reports another block.
        scrollable = true;
        if (canChainLimit && !isBufferFull() && !isLimitReached() && setScrollable(false))
          continue;

        // Padded unmatched rows from fetchAll are added only when nothing was produced or buffers
        // are in use; emitMatches and emitLeftJoinRows then rebuild getItems when their buffers
        // are active.
        if (getItems().size() == 0 || unbounded)
          getItems().addAll(joinRows(fetchAll(), false));
        emitMatches();
        emitLeftJoinRows();
        break;
      }
    } else {
      // Each outer row rewinds the table and appends all of its joined rows.
      for (Context2 outer : outerRows)
        getItems().addAll(joinFromRow(outer, true));
    }

    return getItems();
  }

  @Override
  public List<Context2> fetchAll() throws Exception {
    List<Context2> rows = new ArrayList<Context2>();
    // Both collectors drop their tracking state, so unmatched rows are returned by the first call
    // only.
    rows.addAll(collectUnmatchedLeft());
    rows.addAll(collectUnmatchedRight());

    if (delegate != null) {
      List<Context2> delegated = new ArrayList<Context2>();
      // For join types the delegate gets the unmatched rows once per block it can still advance
      // to; its own remaining rows follow.
      boolean scrollable = isJoinEnabled() ? delegate.setScrollable(true) : false;
      do {
        delegated.addAll(delegate.addRows(rows));
      } while (scrollable && delegate.setScrollable(false));
      delegated.addAll(delegate.fetchAll());
      return delegated;
    }

    return rows;
  }

  @Override
  public Context2 convertRow(Context2 row) throws Exception {
    for (int i = 0; i < leftColumnCount; i++)
      row.append(new CodedValue(null));

    return delegate == null ? row : delegate.convertRow(row);
  }

  // Binds the leading nodes to the session, counts enabled, expanded and locked nodes,
  // allocates the buffers and numbers the group and filter children.
  private void prepareSides() throws Exception {
    int enabledCount = 0;
    int oclCount = 0;
    int deferredCount = 0;

    for (TreeNode3 child : leftNodes) {
      child.accept(session);
      if (child.isEnabled()) {
        enabledCount++;
        pendingRows = (pendingRows || ((RowSource) child).hasMoreRows());
      }

      if (child.isExpanded())
        oclCount++;
      if (child.isLocked())
        deferredCount++;
    }

    // Any enabled, expanded or locked node makes rows wait in matchBuffer and lifts the rowLimit
    // cap.
    if (enabledCount > 0 || oclCount > 0 || deferredCount > 0) {
      unbounded = true;
      matchBuffer = new SortedRecordMap();
    }
    // Group children get depths from leadingCount on and filter children follow them, matching the
    // column order joinRows writes.
    int depth = leadingCount;

    // Group key depth
    if (groupKeyNode != null) {
      groupBuffer = new SortedRecordMap();

      for (TreeNode3 children : groupChildren)
        children.setDepth(depth++);

      groupKeyNode.accept(session);
    }

    // Filter depth
    if (filterNode != null) {
      for (TreeNode3 node : filterChildren)
        node.setDepth(depth++);

      filterNode.accept(session);
    }

    // An empty input still yields one row when enabled nodes exist and no node is expanded.
    emitEmptyRow = (enabledCount > 0 && oclCount == 0);
  }

  private void initMatchMaps() {
    // No unmatched tracking needed for INNER/CROSS joins. RIGHT/FULL need matched right keys
    // to emit unmatched right rows. LEFT/FULL need unmatched left rows.
    if (!joinType.equals(JoinType.RIGHT) && !joinType.equals(JoinType.LEFT) && !joinType.equals(JoinType.FULL))
      return;

    // RIGHT gets only matchedRightKeys, LEFT only the two left structures, FULL all three.
    if (!joinType.equals(JoinType.LEFT))
      matchedRightKeys = new HashMap<Integer, Object>();

    if (!joinType.equals(JoinType.RIGHT)) {
      unmatchedLeft = new ItemIndex();
      matchedLeftKeys = new HashMap<Integer, Object>();
    }
  }

  // Emits the buffered matches: enabled leading nodes complete each row, the filter node
  // is applied, the filter columns are stripped and surviving rows go into the result buffer.
  private void emitMatches() throws Exception {
    SortedRecordMap map = matchBuffer;

    // emitEmptyRow is only true when an enabled node exists, and prepareSides then created
    // matchBuffer, so map is non-null below; joinRows adds the single empty-input row into it.
    if (map == null || map.isEmpty()) {
      if (!emitEmptyRow)
        return;

      Context2 outer = convertRow(new ValueList(0));
      List<Context2> single = new ArrayList<Context2>();
      single.add(outer);
      joinRows(single, true);
    }

    emitEmptyRow = false;
    getItems().clear();

    try {
      // Fast path: with no pending rows, filter or group key the buffered rows are emitted
      // unchanged.
      if (!pendingRows && filterNode == null && groupKeyNode == null) {
        for (Context2 row : map.values()) {
          if (isLimitReached())
            return;

          getItems().add(row);
          // Counted here because no group buffer exists on this path; on the path below, rows are
          // counted only when there is no group buffer, otherwise in emitLeftJoinRows.
          decrementLimit(false, true);
        }

        return;
      }

      for (Context2 row : map.values()) {
        if (isLimitReached())
          return;

        for (int i = 0; i < leadingCount; i++) {
          TreeNode3 child = leftNodes.get(i);
          if (child.isEnabled())
            ((RowSource) child).completeRow(row);
        }

        if (filterNode == null) {
          getItems().add(row);
          decrementLimit(false, true);
          continue;
        }

        Value val = filterNode.resolveAlt(row);
        if (val.equals(TriStateValue.TRUE)) {
          int filterLeft = filterChildren.size();
          // Filter columns are last, so they are removed from the end; a 5-value row with 2 filter
          // children loses indices 4 and 3, and rows failing the filter are dropped.
          for (int i = row.size() - 1; i >= 0 && filterLeft > 0; i--, filterLeft--)
            row.remove(i);

          getItems().add(row);
          decrementLimit(false, true);
        }
      }
    } finally {
      // Clearing in finally emits buffered rows once, including after an early return on the
      // limit.
      map.clear();
    }
  }

  private void emitLeftJoinRows() throws Exception {
    // Nothing to do without a group key
    if (groupKeyNode == null)
      return;

    try {
      // Strip the group children columns and store each row under its group-key value,
      // so rows with the same key collapse into one.
      for (Context2 item : getItems()) {
        // The key is resolved before the trailing group-child columns are removed from the end of
        // the row.
        RuleSequence key = (RuleSequence) groupKeyNode.resolveAlt(item);
        int removeCount = groupChildren.size();
        for (int i = item.size() - 1; i >= 0 && removeCount > 0; i--, removeCount--)
          item.remove(i);

        groupBuffer.put(key, item);
      }

      getItems().clear();

      for (Context2 row : groupBuffer.values()) {
        if (isLimitReached())
          return;

        getItems().add(row);
        // Counted unconditionally, since rows held for grouping were skipped by the earlier
        // counts.
        decrementLimit(false, false);
      }
    } finally {
      groupBuffer.clear();
    }
  }

  /**
   * Rereads the whole table from the cursor and returns each row whose identifier never matched,
   * prefixed with rightColumnCount nulls; limitedRows is set aside so the reads hit the cursor and
   * is restored even on failure, and dropping matchedRightKeys makes a second call return an empty
   * list.
   */
  private List<Context2> collectUnmatchedRight() throws Exception {
    List<Context2> rows = new ArrayList<Context2>();
    if (matchedRightKeys == null)
      return rows;
    LimitedRowList savedLimit = limitedRows;
    limitedRows = null;
    try {
      finishRow(null);
      if (savedLimit != null) {
        // After block reads, the cursor is sought back to its start, and the read loop repeats
        // while the cursor reports rows remaining.
        seekTo(1);
        cursorRowCount();
      }

      do {
        for (Context2 next = fetchNextRow(); next != null; next = fetchNextRow()) {
          if (!matchedRightKeys.containsKey(next.getIdentifier()))
            rows.add(combineRow(null, next));
        }
      } while (savedLimit != null && getRemainingRows() > 0);
    } finally {
      limitedRows = savedLimit;
    }

    matchedRightKeys = null;

    return rows;
  }

  /**
   * Returns each remembered outer row padded with leftColumnCount nulls, then drops both left
   * structures so later calls return an empty list.
   */
  private List<Context2> collectUnmatchedLeft() throws Exception {
    List<Context2> rows = new ArrayList<Context2>();
    if (unmatchedLeft == null)
      return rows;

    for (Context2 unmatchedRow : unmatchedLeft.getAllEntries())
      rows.add(combineRow(unmatchedRow, null));

    unmatchedLeft = null;
    matchedLeftKeys = null;

    return rows;
  }

  private void openCursor() throws Exception {
    if (currentRow != null)
      setStreaming(false);

    T temp = createCursor(session, table, parentColumns, hasPendingJoin());
    exhausted = (temp != null);

    currentRow = temp;
  }

  /**
   * The first visible pending node whose tooltip equals the table alias, ignoring case, becomes
   * the join condition; with none found matchedNode stays null.
   */
  private void findMatchingCondition() throws Exception {
    for (TreeNode3 child : session.getPending()) {
      if (!child.isVisible())
        continue;
      if (StringUtil2.compareIgnoreCase(child.getTooltip(), this.table.getAlias()) == 0) {
        this.matchedNode = child;
        child.accept(session);
        return;
      }
    }
  }

  private boolean hasPendingJoin() {
    return !joinType.equals(JoinType.NONE);
  }

  private void initCursorColumns() throws Exception {
    registerSource(this.table, session, keyColumns);
  }

  /**
   * Without an active BlockWriter in the session nothing changes; otherwise every leaf under
   * leftNodes that it maps to a field is wrapped.
   */
  private void applyOrdering() throws Exception {
    BlockWriter blockWriter = session.getOptions();
    if (blockWriter == null || !blockWriter.isActive())
      return;

    attachAll(blockWriter, leftNodes);
  }

  /**
   * Returns the first element of from and copies the rest into to after clearing it; an empty from
   * gives null and an empty to.
   */
  private TreeNode3 takeHead(List<TreeNode3> from, List<TreeNode3> to) {
    to.clear();

    if (from.size() > 0) {
      for (int i = 1; i < from.size(); i++)
        to.add(from.get(i));

      return from.get(0);
    }

    return null;
  }

  /**
   * For each node, follows duplicate() until it returns null and binds the table on the last node
   * reached if it is a BaseOperator.
   */
  private void bindRoots(List<TreeNode3> to) {
    for (TreeNode3 toChild : to) {
      TreeNode3 root = toChild;
      TreeNode3 parent = root.duplicate();
      while (parent != null) {
        root = parent;
        parent = root.duplicate();
      }

      if (root instanceof BaseOperator)
        ((BaseOperator) root).bindTable(table);
    }
  }

  @Override
  public void setDelegate(RowSetCursor cursor) {
    this.delegate = cursor;
  }

  @Override
  public boolean navigateFirst(boolean scrollable) throws Exception {
    this.pullAll = scrollable;
    // Rows to skip; the local shadows the field so the field keeps its value for later calls.
    int initialOffset = 0;

    if (scrollable) {
      remaining = Integer.MAX_VALUE;
      if (this.initialLimit >= 0) {
        // Offset rows are fetched and then dropped, so the budget covers both; limit 10 with
        // offset 5 gives remaining 15 and the first 5 rows removed.
        remaining = this.initialLimit;
        if (this.initialOffset >= 0) {
          remaining += this.initialOffset;
          initialOffset = this.initialOffset;
        }
      }
    }

    // addRows returns the rows field itself, so navigateFirst(false) below refills this same list
    // and the loop keeps dropping from the new rows.
    List<Context2> rows = addRows((List<Context2>) null);
    while (initialOffset > 0 && rows != null && rows.size() > 0) {
      while (initialOffset > 0 && rows.size() > 0) {
        rows.remove(0);

        initialOffset--;
      }

      if (rows.size() > 0)
        return true;

      // navigateFirst(false) keeps the current remaining count and fetches the next batch.
      navigateFirst(false);
    }

    return (rows != null && rows.size() > 0);
  }

  @Override
  public boolean isClosed() {
    boolean result = (isJoinEnabled() && (delegate == null || delegate.isClosed()));
    return result;
  }

  @Override
  public boolean setScrollable(boolean scrollable) throws Exception {
    boolean alreadyScrollable = false;

    if (delegate != null) {
      alreadyScrollable = delegate.setScrollable(scrollable);
      if (!alreadyScrollable) {
        // When the delegate has run out of rows, fill the next block and restart the delegate.
        if (scrollable)
          return false;

        boolean result = (isJoinEnabled() && fillBlock(false) && delegate.setScrollable(true));
        return result;
      }
      if (!scrollable)
        return true;
    }

    if (!isJoinEnabled())
      return alreadyScrollable;

    // The non-short-circuit | makes fillBlock run even when scrollable is already true.
    return (fillBlock(scrollable) | scrollable);
  }

  @Override
  public void setStreaming(boolean streaming) throws Exception {
    closeCursor(currentRow);

    currentRow = null;
    // Closing is local; only turning streaming on is passed to the delegate.
    if (streaming && delegate != null)
      delegate.setStreaming(streaming);
  }

  @Override
  public int getRowCount() {
    return getColumns().length;
  }

  @Override
  public ColumnInfo2[] getColumns() {
    // Cached after the first call, so bindColumns must have run in NONE mode first: with
    // leadingCount still -1 or leftNodes unset the loop adds nothing and an empty array stays
    // cached.
    if (allColumns != null)
      return allColumns;
    List<ColumnInfo2> all = new ArrayList<ColumnInfo2>();
    int k = 0;

    for (int i = 0; i < leadingCount; i++) {
      TreeNode3[] children = leftNodes.get(i).getSiblings();

      for (TreeNode3 child : children) {
        // k counts across all sibling arrays, so each column comes from a running index rather
        // than from its position within one node.
        ColumnInfo2 col = child.getChild(k);
        Assertions.assertTrue((col != null));
        all.add(col);

        k++;
      }
    }

    allColumns = (all.toArray(new ColumnInfo2[k]));

    return allColumns;
  }

  @Override
  public void setListener(Visitor listener) {
    setListenerOn(currentRow, listener);

    if (delegate != null)
      delegate.setListener(listener);
  }

  protected void registerSource(SqlIdentifier identifier, DataSourceSession session, ColumnInfo2[] columns) throws Exception {
    // Subquery sources are keyed by column alias, child sources by name::owner, others by name,
    // all lower-cased; a later column with the same key replaces the earlier one.
    boolean isQuery = (identifier.getSubquery() != null);
    boolean isChild = (identifier.getParent() != null);
    Hashtable<String, ColumnInfo2> namedMap = new Hashtable<String, ColumnInfo2>();
    for (ColumnInfo2 column : columns) {
      String name = ((isQuery ? column.getAlias() : isChild ? column.getName() + "::" + column.getOwner()
              : column.getName()));
      namedMap.put(name.toLowerCase(), column);
    }

    List<SqlIdentifier> sql = SelectBuilder.expandSources(identifier);

    session.executeBatch(isQuery, isChild, sql, namedMap, columns, rightColumnCount);
  }

  protected void attachAll(BlockWriter obfuscator, List<TreeNode3> nodes) throws Exception {
    for (TreeNode3 child : nodes)
      attachNode(obfuscator, child);
  }

  /**
   * Recurses to leaves; a leaf the writer maps to a field is replaced, inside the node its
   * duplicate() returns, by a BaseOperator wrapping that field and keeping the leaf's text.
   */
  private void attachNode(BlockWriter obfuscator, TreeNode3 node) throws Exception {
    if (node.getChildren() != null) {
      for (StatusSource child : node.getChildren())
        attachNode(obfuscator, child);

      return;
    }

    ColumnValue field = obfuscator.lookup(node);

    if (field != null) {
      node.duplicate().replaceChild((StatusSource) node,
              new BaseOperator(new ResourceBinding(field), node.duplicate(), node.getText()));
    }
  }

  /**
   * Subclasses supply the cursor lifecycle used above: open, rewind, fetch one row, count rows
   * total and remaining, close, and attach a listener.
   */
  protected abstract ColumnInfo2[] resolveColumns(T cursor, MetadataProvider metaData) throws Exception;

  protected abstract void closeCursor(T cursor) throws Exception;

  protected abstract T createCursor(DataSourceSession session, SqlIdentifier identifier, ColumnInfo2[] parentColumns,
      boolean forJoin) throws Exception;

  protected abstract void resetCursor(T cursor) throws Exception;

  protected abstract Context2 fetchRow(T cursor, Context2 innerRow) throws Exception;

  protected abstract int countRows(T cursor) throws Exception;

  protected abstract int remainingRows(T cursor) throws Exception;

  protected abstract void setListenerOn(T cursor, Visitor visitor);

  /**
   * Skips rows when left tracking is off or the row has already matched; otherwise keeps it by
   * identifier for collectUnmatchedLeft.
   */
  private void recordLeftOnly(Context2 left) {
    if (unmatchedLeft == null)
      return;

    int leftKey = left.getIdentifier();
    if (matchedLeftKeys.containsKey(Integer.valueOf(leftKey)))
      return;

    unmatchedLeft.addEntry(leftKey, left);
  }

  /**
   * Marks both identifiers as matched and removes the left row from the unmatched set, so a row
   * matched after first being recorded is not padded later.
   */
  private void recordMatch(Context2 left, Context2 right) {
    if (matchedRightKeys != null) {
      int rightKey = right.getIdentifier();
      if (!matchedRightKeys.containsKey(Integer.valueOf(rightKey)))
        matchedRightKeys.put(Integer.valueOf(rightKey), joinSpec);
    }

    if (matchedLeftKeys != null) {
      int leftKey = left.getIdentifier();
      if (!matchedLeftKeys.containsKey(Integer.valueOf(leftKey)))
        matchedLeftKeys.put(Integer.valueOf(leftKey), joinSpec);

      if (unmatchedLeft != null)
        unmatchedLeft.remove(Integer.valueOf(leftKey));
    }
  }

  @Override
  public List<Context2> getItems() {
    return rows;
  }

  @Override
  public ItemSource getMetadata() {
    return this;
  }

  @Override
  public int getColumnCount() {
    return rows.size();
  }

  @Override
  public void bindColumns(DataSourceSession session, int offset, ColumnInfo2[] outerColumns) throws Exception {
    Assertions.assertTrue((offset >= 0));

    this.session = session;
    this.parentColumns = outerColumns;
    this.rightColumnCount = offset;

    // Pass the limit down only when there is no offset.
    session.setRange(this.initialOffset <= 0 ? this.initialLimit : -1, -1);

    // --- 1. Open cursor and resolve columns into keyColumns ---
    openCursor();

    // The cursor must open here; later steps read columns from it.
    Assertions.assertTrue((currentRow != null));

    keyColumns = resolveColumnsFor(session.getStatus());

    leftColumnCount = keyColumns.length;

    initCursorColumns();

    // --- 2. Pass column info to delegate ---
    if (delegate != null) {
      int parentLen = (this.parentColumns == null) ? 0 : this.parentColumns.length;

      // Merge parent columns and key columns

      int currentLen = keyColumns.length;

      // With 2 parent and 3 key columns the delegate gets a 5-element array and offset
      // rightColumnCount + 3.
      ColumnInfo2[] merged = new ColumnInfo2[parentLen + currentLen];

      for (int i = 0; i < parentLen; i++)
        merged[i] = this.parentColumns[i];

      for (int j = 0; j < currentLen; j++)
        merged[(parentLen + j)] = keyColumns[j];

      delegate.bindColumns(session, (rightColumnCount + leftColumnCount), merged);
    }

    // --- 3. Setup: no-join (direct operators) or grouped join ---
    if (joinType.equals(JoinType.NONE)) {
      // The pending nodes become leftNodes; the heads of the completed and failed lists become the
      // filter and group-key nodes, and their other entries the children.
      leftNodes = session.getPending();

      applyOrdering();

      leadingCount = session.getCount();
      filterNode = takeHead(session.getCompleted(), filterChildren);
      groupKeyNode = takeHead(session.getFailed(), groupChildren);

      bindRoots(leftNodes);
      prepareSides();

      // If delegate is closed, we can use limit-chaining optimization
      canChainLimit = (delegate != null && delegate.isClosed());
    } else {
      initMatchMaps();
      // Kept for the LimitedRowList that fillBlock creates.
      groupedRows = session.loadSection(this.table, offset);
    }

    // --- 4. Find the condition node that belongs to this table ---
    findMatchingCondition();
  }

  private ColumnInfo2[] resolveColumnsFor(MetadataProvider metaData) throws Exception {
    return resolveColumns(currentRow, metaData);
  }

  private boolean isJoinEnabled() {
    return this.joinType.equals(JoinType.INNER) || this.joinType.equals(JoinType.RIGHT)
        || this.joinType.equals(JoinType.LEFT) || this.joinType.equals(JoinType.FULL)
        || this.joinType.equals(JoinType.CROSS);
  }

  // Reads the next blocks of rows into the buffered list; returns whether any row was read.
  private boolean fillBlock(boolean forward) throws Exception {
    // The block object is reused across calls; limitedRows is cleared while filling so finishRow
    // and fetchNextRow reach the cursor.
    LimitedRowList block = limitedRows;
    if (block != null)
      block.clear();
    else
      block = new LimitedRowList(groupedRows, keyColumns, parentColumns);
    limitedRows = null;

    int prevAvailable = -1;

    int perBlock = getBatchSize();
    int blocks = perBlock;

    boolean canSeek = hasRowSource();

    int rowCount;

    // A forward fill rewinds and takes the first row count from the cursor; otherwise RateTracker
    // times the previous cycle, picks the block count, and the cursor seeks to it.
    if (forward) {
      finishRow(null);

      rowCount = cursorRowCount();
    } else {
      rateTracker.updateStats();

      blocks = rateTracker.computeBlockSize();

      seekTo(blocks);

      rowCount = getRemainingRows();
    }

    int availableBlocks = blocks;

    rateTracker.onCycle(availableBlocks);

    int remainingBlocks = blocks;

    while (remainingBlocks > 0 && (!canSeek || rowCount > 0)) {
      // Seekable sources ask for the cursor's reported row count per block, others for batchSize
      // rows; e.g. a non-seekable source with batchSize 100 runs one block and stops there whether
      // it reads 100 rows or fewer.
      int blockSize = (canSeek ? rowCount : batchSize);
      block.setLimit(block.count() + blockSize);

      int startCount = block.count();

      while (block.addRow(fetchNextRow()))
        ;

      int added = (block.count() - startCount);
      // Fewer rows than requested means the source ran out, so no further blocks are tried.
      if (added < blockSize)
        break;

      remainingBlocks--;
      if (remainingBlocks > 0) {
        rowCount = getRemainingRows();
        continue;
      }

      // When starting over, keep reading blocks until the batch size is reached
      if (forward && block.count() < this.batchSize) {
        remainingBlocks = blocks;
        availableBlocks += blocks;
        rowCount = getRemainingRows();
      }
    }

    rateTracker.setBlockRows(availableBlocks);

    // The cursor is sought back to its first position after every fill.
    seekTo(1);

    int treated = block.count();
    limitedRows = block;

    rateTracker.setRowsTreated(treated);
    return treated > 0;
  }

  /**
   * Adapts the block count per fill from timings; each two-slot array holds the previous value in
   * slot 0 and the latest in slot 1. onCycle stamps the start of a fill, setRowsTreated records
   * its row count, and updateStats at the next non-forward fill derives time per row, its change
   * per row and the trend.
   */
  private class RateTracker {
    private static final int WINDOW_SIZE = 2;
    private long[] nanoStamps = new long[2];
    private float[] perRowTime = new float[2];
    private float[] perRowDelta = new float[2];
    private float trend;
    private int hysteresis = 2;
    private int blockRows;

    private float getPerRowTime() {
      return this.perRowTime[1];
    }

    private float getPerRowDelta() {
      return this.perRowDelta[1];
    }

    private float getTrend() {
      return this.trend;
    }

    private int getRowsTreatedDelta() {
      return this.rowsDelta;
    }

    private int rowsTreated = 0;
    private int rowsDelta = 0;
    /**
     * Each tracker gets the next number from the shared static counter.
     */
    private int tableId = ++JoinOperator.tableCounter;

    private int cycles;

    public void onCycle(int blockRows) {
      // Restamping slot 1 makes the next updateStats measure from the start of this fill.
      this.nanoStamps[1] = System.nanoTime();

      this.cycles += 1;
      this.blockRows = blockRows;
    }

    public void setBlockRows(int blockRows) {
      this.blockRows = blockRows;
    }

    public void updateStats() {
      this.nanoStamps[0] = this.nanoStamps[1];
      this.nanoStamps[1] = System.nanoTime();

      this.perRowTime[0] = this.perRowTime[1];
      // With no rows treated the elapsed nanoseconds are divided by 1000000, i.e. given in
      // milliseconds; 5 ms over 50 rows gives 100000 ns per row.
      this.perRowTime[1] = ((float) (this.nanoStamps[1] - this.nanoStamps[0]) / (this.rowsTreated == 0 ? 1000000 : this.rowsTreated));

      this.perRowDelta[0] = this.perRowDelta[1];
      this.perRowDelta[1] = (this.perRowTime[1] - this.perRowTime[0]) / (this.rowsDelta == 0 ? 1000000 : this.rowsDelta);

      // The sign is flipped when the row count fell since the previous fill.
      this.trend = ((this.perRowDelta[1] - this.perRowDelta[0]) * (this.rowsDelta >= 0 ? 1 : -1));
    }

    public void setRowsTreated(int rowsTreated) {
      this.rowsDelta = (rowsTreated - this.rowsTreated);
      this.rowsTreated = rowsTreated;
    }

    public int computeBlockSize() {
      int result = this.blockRows;

      float perRowDelta = getPerRowDelta();
      float trend = getTrend();

      // Grows by twice the hysteresis or shrinks by it; from 5 blocks, a falling trend gives 9,
      // and a rising trend with a rising per-row time gives 3; a zero trend keeps 5, and counts of
      // 2 or less never shrink.
      if (trend < 0.0F || (trend > 0.0F && perRowDelta < 0.0F))
        result += this.hysteresis * 2;
      else if (trend > 0.0F && perRowDelta > 0.0F)
        if (result > this.hysteresis)
          result -= this.hysteresis;
      // Logs sizes in megabytes together with the per-row time and the new block count.
      if (DriverConfig.isLoggingEnabled()) {
        int mbSize = 1048576;

        Runtime runtime = Runtime.getRuntime();
        long usedMemory = (runtime.totalMemory() - runtime.freeMemory()) / mbSize;
        long freeMemory = runtime.freeMemory() / mbSize;

        String output = String.format("[table:%d; cycle:%d; used:%d Mb; free:%d Mb] time_per_row=%f, treated_rows=%d, new_pages_per_block=%d",
                new Object[] { Integer.valueOf(this.tableId), Integer.valueOf(this.cycles), Long.valueOf(usedMemory),
                        Long.valueOf(freeMemory), Float.valueOf(getPerRowTime()), Integer.valueOf(this.rowsTreated),
                        Integer.valueOf(result) });
        DriverConfig.logMessage("Joining:" + output);
      }

      return result;
    }
  }
}

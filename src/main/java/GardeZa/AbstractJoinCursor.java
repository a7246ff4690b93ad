/*
 * Joins rows read from a right-hand source, reached through a subclass-supplied handle, with
 * incoming left rows, or for the NONE join type evaluates select, filter, grouping and distinct
 * keys over that source alone. open must run first: it opens the handle, describes its columns,
 * opens the downstream node with the combined column list, and then either binds the key lists
 * (NONE) or creates the unmatched-row trackers (outer joins). advance sets the row window and
 * calls transformRows, which fills the shared result list that getItems returns. For buffered join
 * types, skipRows and fillBlock load right rows block by block into a SortedRowList, and
 * BlockSizer resizes each block from timing samples. fetchAll emits the left and right rows that
 * never matched, padded with empty values.
 */
package GardeZa;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;

/**
 * T is the handle type that only the subclass understands; every read, rewind, count and close of
 * the right side goes through the abstract hooks with this handle.
 */
public abstract class AbstractJoinCursor<T> implements PlanNode, ItemSource {
    /**
     * Shared marker value; matchedRight and unmatchedTracker only use their keys, so every entry
     * maps to this object.
     */
    private static Object PLACEHOLDER = new Object();

    /**
     * Position in input rows
     */
    private int rowNumber = 0;
    /**
     * Null until openChild runs and again after close; openChild closes any previous handle before
     * replacing it.
     */
    private T handle = null;
    private TableRef tableRef = null;
    private JoinType joinType;

    /**
     * Join-condition key whose label matches the table alias, found by initedJoin; when null,
     * every left/right pair counts as a match.
     */
    private JoinKey operator;
    /**
     * Indexes of left rows that matched at least once; exists only for LEFT and FULL joins, so
     * onUnmatched can ignore such rows.
     */
    private HashMap<Integer, Object> unmatchedTracker;
    /**
     * Indexes of right rows that took part in a match; exists only for RIGHT and FULL joins and is
     * set to null once flushUnmatchedRows has run.
     */
    private HashMap<Integer, Object> matchedRight;
    /**
     * Left rows that found no match, keyed by row index; onMatch removes an entry if a later right
     * row does match it.
     */
    private NestedIntMap joinedIds;

    /**
     * Rows requested per fill step when the source is not paginated, and the minimum block size
     * fillBlock aims for when starting from the beginning.
     */
    private int fetchSize = 100;
    private int limit;
    /**
     * Set by initKeys when any aggregate, group-by or distinct key exists; isReady then never
     * fires and transformRows always appends fetchAll at the end.
     */
    private boolean unlimited;

    private boolean firstRun;

    /**
     * True when some aggregate is an average, which sends flushLeft down the path that finalizes
     * aggregate values.
     */
    private boolean hasCheckedStreams = false;
    /**
     * Set when transformRows left its read loop because the batch was full, so the next call
     * resumes reading without advancing the downstream chunk.
     */
    private boolean stoppedEarly = false;
    // set when the handle was just opened, so no rewind is needed
    private boolean justOpened;

    /**
     * Column statistics for join types other than NONE; passed to each new SortedRowList built by
     * fillBlock.
     */
    private TreeMap<TreeNode, FlaggedList> columnStats;
    private Column[] columns;
    /**
     * The extraFields given to open; they prefix this node's own columns in the list handed
     * downstream and are passed to openHandle.
     */
    private Column[] passThroughFields;

    /**
     * Keys from the context: the first selectCount are output columns, the rest are conditions,
     * group-by or distinct keys that filter evaluates from the end backwards.
     */
    private List<JoinKey> leftKeys;
    /**
     * First foreign-key expression, evaluated per group in flushLeft; the remaining ones go to
     * tableB and are emitted after innerKeys.
     */
    private JoinKey outerKey;
    private List<JoinKey> tableB = new ArrayList<JoinKey>();
    /**
     * First primary-key expression, used by flushRight to regroup rows; the remaining ones go to
     * innerKeys and are emitted right after the select keys.
     */
    private JoinKey rightKeys;
    private List<JoinKey> innerKeys = new ArrayList<JoinKey>();

    private int selectCount = -1;
    /**
     * Set in open to the number of columns described from the handle; mergeRows appends this many
     * empty values when the right row is missing.
     */
    private int leftFieldCnt;
    /**
     * Field count passed into open by the caller; mergeRows inserts this many empty values in
     * front when the left row is missing.
     */
    private int rightFieldCnt;

    /**
     * The same list instance is cleared and refilled by each transformRows call and returned by
     * getItems, so callers holding it see it change.
     */
    private List<NodeList2> result = new ArrayList<NodeList2>();

    /**
     * Set through setParent; rows produced here are passed through its transformRows, and it is
     * opened with the combined column list.
     */
    private PlanNode child;
    /**
     * Groups of emitted rows keyed by OverloadGroup; created only when an aggregate, group-by or
     * distinct key exists.
     */
    private OverloadMap leftMap;
    private OverloadMap rightMap;

    private Column[] fields;

    /**
     * When non-null, getRightRow reads from this block instead of the handle and reset gives the
     * left row to it instead of rewinding.
     */
    private SortedRowList rowBuffer;
    private boolean chunkedChild = false;
    /**
     * True when there are aggregates but no group-by key, so flushLeft produces one aggregate row
     * even when no input row arrived.
     */
    private boolean emitEmptyAggregate = false;

    /**
     * Rows still allowed in the current window; decrement lowers it and 0 means done. maxRows and
     * rowOffset below stay -1 when no window is set.
     */
    private int remaining = Integer.MAX_VALUE;
    private int maxRows = -1;
    private int rowOffset = -1;

    private BlockSizer blockSizer;

    private DataSource3 context;

    /**
     * Static counter that gives each BlockSizer its own id for log lines.
     */
    private static int instanceCount = 0;

    /**
     * blockSizer is created only for buffered join types; fillBlock depends on it being present.
     */
    protected AbstractJoinCursor(TableRef rightRef, JoinType type) {
        this.unlimited = false;
        this.tableRef = rightRef;
        this.joinType = type;
        if (needsBuffering()) {
            blockSizer = new BlockSizer();
        }

    }

    private boolean isDone() {
        return remaining == 0;
    }

    /**
     * Rows headed for a grouping map are counted later, when the map is flushed. A call with
     * noUpdate true is skipped while leftMap exists; one with leftFirst true is skipped while
     * rightMap exists. Example: filter calls (true, true) and never counts when either map exists,
     * flushLeft calls (false, true) and counts unless rightMap exists, and flushRight calls
     * (false, false) and always counts.
     */
    private void decrement(boolean noUpdate, boolean leftFirst) {
        if (leftMap != null && noUpdate) {
            return;
        }
        if (rightMap != null && leftFirst) {
            return;
        }
        if (remaining > 0) {
            remaining--;
        }
    }

    /**
     * Example: with limit 100 the batch is ready at 100 items; when unlimited the threshold is
     * Integer.MAX_VALUE and is never reached.
     */
    private boolean isReady() {
        return getItems().size() >= (unlimited ? Integer.MAX_VALUE : limit);
    }

    /**
     * For NONE there is no left row: the single right row is wrapped in a list, or null is
     * returned at the end of data, which ends the read loop in transformRows. Other join types
     * require a left row and pair it with every remaining right row.
     */
    private List<NodeList2> pairRows(NodeList2 lrow, NodeList2 rrow) throws Exception {
        Asserts.assertTrue(joinType.equals(JoinType.NONE) || lrow != null);
        if (joinType.equals(JoinType.NONE)) {
            if (rrow == null) return null;

            ArrayList<NodeList2> rdata = new ArrayList<NodeList2>();
            rdata.add(rrow);
            return rdata;
        }
        ArrayList<NodeList2> joined = new ArrayList<NodeList2>();
        // Reads until the right side returns null, so the caller has to rewind through reset
        // before pairing the next left row.
        while (rrow != null) {
            NodeList2 joinedRow = mergeRows(lrow, rrow);
            boolean matched;
            if (operator != null) {
                ValueResult v = operator.evaluate(joinedRow);
                // Only TRUE counts as a match; a FALSE or unknown result drops the pair.
                matched = v.equals(ThreeValuedBoolean.TRUE);
            } else {
                matched = true;
            }
            if (matched) {
                joined.add(joinedRow);
                onMatch(lrow, rrow);
            }
            rrow = this.getRightRow();
        }

        // Reported only after every right row has been tried, so a left row that matched any of
        // them is never handed to onUnmatched.
        if (joined.size() == 0) {
            onUnmatched(lrow);
        }

        return joined;
    }

    /**
     * Produces a full-width row. A missing right side is padded with leftFieldCnt empty values at
     * the end, a missing left side with rightFieldCnt empty values at the front; otherwise the
     * right values are appended to a copy of the left row.
     */
    private NodeList2 mergeRows(NodeList2 lrow, NodeList2 rrow) throws Exception {
        NodeList2 result;
        if (rrow == null) {
            result = lrow.copy();
            for (int i = 0; i < leftFieldCnt; i++)
                result.addNode(LabeledValue.EMPTY);
        } else if (lrow == null) {
            result = rrow.copy();
            for (int i = 0; i < rightFieldCnt; i++)
                result.insertNode(LabeledValue.EMPTY);
        } else {
            result = lrow.copy();
            result.appendList(rrow);
        }
        return result;
    }

    /**
     * Without a block buffer, the handle is reopened only when hasMoreRows says it was not freshly
     * opened, then rewound, and rowNumber restarts at 0.
     */
    private void reset(NodeList2 lrow) throws Exception {
        try {
            if (rowBuffer != null) {
                rowBuffer.insertRow(lrow);
                return;
            }
            if (hasMoreRows()) {
                openChild();
            }
            rewindRightSide(handle);
            rowNumber = 0;
        } catch (Exception ex) {
            throw ex;
        }
    }

    private NodeList2 getRightRow() throws Exception {
        try {
            if (rowBuffer != null) {
                return rowBuffer.nextRow();
            }
            justOpened = false;
            // rowNumber is pre-incremented, so the first read after a reset asks for position 1;
            // clearing justOpened makes the next reset reopen the handle.
            return getForward(handle, new RowId2(++rowNumber));
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Paging applies only to a ByteSource handle that reports closed; every other handle is read
     * row by row.
     */
    private boolean isPaginated() {
        return handle instanceof ByteSource && ((ByteSource) handle).isClosed();
    }

    private boolean hasMoreRows() throws Exception {
        // A freshly opened handle needs no reopen, so reset skips openChild.
        if (justOpened) return false;

        if (!isPaginated()) {
            return true;
        } else {
            return !((ByteSource) handle).isEndOfData();
        }
    }

    /**
     * Reads a short from the paginated source as a page count; a value of 0 or less becomes 1, and
     * non-paginated handles always give 1.
     */
    private int getPageSize() throws Exception {
        if (isPaginated()) {
            int page = ((ByteSource) handle).readShort();
            return page <= 0 ? 1 : page;
        } else {
            return 1;
        }
    }

    private void getPage(int page) throws Exception {
        if (isPaginated()) {
            ((ByteSource) handle).skip(page);
        }
    }

    /**
     * countRows and remainingRows are used only for paginated handles; -1 otherwise.
     */
    private int getRowCount() throws Exception {
        try {
            return isPaginated() ? countRows(handle) : -1;
        } catch (Exception ex) {
            throw ex;
        }
    }

    private int getRemainingRowCount() throws Exception {
        try {
            return isPaginated() ? remainingRows(handle) : -1;
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * When a downstream node exists, the paired rows pass through its transformRows before being
     * returned; null or empty results are returned untouched.
     */
    private List<NodeList2> getData(NodeList2 lrow, boolean reset) throws Exception {
        if (reset) {
            this.reset(lrow);
        }
        List<NodeList2> rows = pairRows(lrow, getRightRow());
        if (rows == null || rows.size() == 0) return rows;

        List<NodeList2> newData = new ArrayList<NodeList2>();

        newData.addAll(child == null ? rows : child.transformRows(rows));
        return newData;
    }

    /**
     * Evaluates the non-select keys from the last one down to selectCount, stopping at the first
     * rejecting condition. A group-by or distinct key supplies the group id; any other key must
     * yield a three-valued boolean, and a non-TRUE value drops the row unless noUpdate is set. An
     * empty leftKeys list returns the input unchanged.
     */
    private List<NodeList2> filter(List<NodeList2> rows, boolean noUpdate) throws Exception {
        if (leftKeys.size() == 0) return rows;
        List<NodeList2> filtered = new ArrayList<NodeList2>();

        for (NodeList2 row : rows) {
            if (isDone()) break;
            boolean stop = false;
            OverloadGroup id = null;
            for (int i = leftKeys.size() - 1; i >= selectCount && !stop; i--) {
                JoinKey key = leftKeys.get(i);
                if (key.isJoinCondition()) continue;
                ValueResult bv = key.evaluate(row);
                if (key.isGroupBy() || key.isDistinct()) {
                    id = (OverloadGroup) bv;
                    continue;
                }
                Asserts.assertTrue(ThreeValuedBoolean.class.isAssignableFrom(bv.getClass()));
                // noUpdate bypasses rejection, so flushLeft can force its synthetic empty row into
                // a group.
                stop = !noUpdate && !bv.equals(ThreeValuedBoolean.TRUE);
            }
            if (stop) continue;

            // Output values are laid out as select keys, then innerKeys, then tableB, matching the
            // indexes initKeys assigned. Example: selectCount 3 with two innerKeys puts tableB
            // values from position 5.
            RowId2 out = new RowId2(row.getCount());
            if (leftMap != null) {
                leftMap.addIfAbsent(id, out);
            }
            emit(row, out, leftKeys, selectCount, 0, leftMap, id, noUpdate);
            emit(row, out, innerKeys, innerKeys.size(), selectCount, leftMap, id, noUpdate);
            emit(row, out, tableB, tableB.size(), selectCount + innerKeys.size(), leftMap, id, noUpdate);
            filtered.add(out);

            // Counted here only when no grouping map holds the row.
            decrement(true, true);
        }
        return filtered;
    }

    private void emit(NodeList2 row, RowId2 out, List<JoinKey> keys, int bound, int start,
                      OverloadMap leftMap,
                      OverloadGroup id,
                      boolean noUpdate) throws Exception {
        ValueResult result;
        for (int i = 0; i < bound; i++) {
            JoinKey key = keys.get(i);
            // Aggregates are attached to the group's accumulator at their output position before
            // evaluation, so they add into the group's running value.
            if (key.isAggregate()) {
                ((AggregateNode) key).attach(leftMap.getRequired(id), i + start, noUpdate);
            }
            result = key.evaluate(row);
            out.addNode(result);
        }
    }

    /**
     * The row window applies only at this node; the downstream node gets -1 for maxRows and
     * rowOffset but the same limit and fetch size.
     */
    @Override
    public void setLimits(int maxRows, int rowOffset, int limit, int fetchSize) {
        this.maxRows = maxRows;
        this.rowOffset = rowOffset;
        this.limit = limit;
        this.fetchSize = fetchSize;
        Asserts.assertTrue(this.limit >= 10);
        if (child != null) {
            child.setLimits(-1, -1, limit, fetchSize);
        }
    }

    @Override
    public void setWindow(int maxRows, int rowOffset, int limit, int fetchSize) { setLimits(maxRows, rowOffset, limit, fetchSize); }

    /**
     * For NONE, right rows are read, filtered and collected until the source ends, the window is
     * used up, or an unbuffered batch is full, then grouped by flushLeft and flushRight. For other
     * join types, the left list must be non-null, and each of its rows is paired with a freshly
     * rewound right side.
     */
    @Override
    public List<NodeList2> transformRows(List<NodeList2> left)
            throws Exception {
        result.clear();

        if (isDone()) return getItems();

        List<NodeList2> rows;
        if (joinType.equals(JoinType.NONE)) {
            boolean first = firstRun;
            // A chunked downstream node moves to its next chunk, unless the previous call stopped
            // early and still has unread rows.
            if (chunkedChild && !stoppedEarly) first = skipRows(firstRun);
            stoppedEarly = false;
            while (true) {
                rows = getData(null, first);
                while (rows != null) {
                    List<NodeList2> temp = filter(rows, false);
                    getItems().addAll(temp);
                    // Buffered join types ignore the batch limit and keep reading the whole block;
                    // only the row window stops them.
                    if (isDone() || (!needsBuffering() && isReady())) {
                        stoppedEarly = true;
                        break;
                    }
                    rows = getData(null, false);
                }
                // Later passes always rewind, and another pass runs only if the batch is still
                // short and the downstream node loaded a further chunk.
                first = true;
                if (chunkedChild && !isReady() && !isDone() && skipRows(false)) continue;
                break;
            }

            // Unmatched rows from fetchAll are appended when nothing was collected or when
            // grouping needs all input.
            if (getItems().size() == 0 || (unlimited))
                getItems().addAll(filter(fetchAll(), false));

            // flushLeft must come first: it strips the tableB values at the end of each row before
            // flushRight strips the innerKeys values that precede them.
            flushLeft();
            flushRight();
        } else {
            for (NodeList2 row : left) {
                rows = getData(row, true);
                getItems().addAll(rows);
            }
        }
        return getItems();
    }

    /**
     * Collects padded unmatched left rows and then unmatched right rows. With a downstream node,
     * they are pushed through it once per chunk (at least once), followed by whatever the
     * downstream fetchAll still holds.
     */
    @Override
    public List<NodeList2> fetchAll() throws Exception {
        List<NodeList2> unmatched = new ArrayList<NodeList2>();
        unmatched.addAll(flushUnmatchedLeft());
        unmatched.addAll(flushUnmatchedRows());

        if (child != null) {
            List<NodeList2> collected = new ArrayList<NodeList2>();
            boolean chunked = needsBuffering();
            boolean moreData = chunked && child.skipRows(true);
            do {
                List<NodeList2> temp = child.transformRows(unmatched);
                collected.addAll(temp);
                moreData = moreData && child.skipRows(false);
            } while (moreData);
            //All additional rows in remaining data
            collected.addAll(child.fetchAll());
            return collected;
        }
        return unmatched;
    }

    /**
     * Builds a row with no match on this side by appending leftFieldCnt nulls, then lets the
     * downstream node extend it.
     */
    @Override
    public NodeList2 applyRow(NodeList2 row) throws Exception {
        for (int i = 0; i < leftFieldCnt; i++) {
            row.addNode(new ObjectValue(null));
        }
        return child == null ? row : child.applyRow(row);
    }

    /**
     * Binds each left key and counts aggregates, group-by and distinct keys; any of them switches
     * to unlimited grouped mode. Column indexes continue from selectCount, first for innerKeys and
     * then for tableB, matching the layout filter emits.
     */
    private void initKeys() throws Exception {
        int keys = 0, foreignKeys = 0, lexers = 0;
        for (JoinKey key : leftKeys) {
            key.bind(context);
            if (key.isAggregate()) {
                keys++;
                hasCheckedStreams = hasCheckedStreams || ((AggregateNode) key).isAverage();
            }
            if (key.isGroupBy()) foreignKeys++;
            if (key.isDistinct()) lexers++;
        }

        if (keys > 0 ||
                foreignKeys > 0 ||
                lexers > 0) {
            unlimited = true;

            leftMap = new OverloadMap();
        }
        int initKey = selectCount;
        if (rightKeys != null) {
            rightMap = new OverloadMap();
            for (JoinKey key : innerKeys) {
                key.setIndex(initKey++);
            }
            rightKeys.bind(context);
        }
        if (outerKey != null) {
            for (JoinKey key : tableB) {
                key.setIndex(initKey++);
            }
            outerKey.bind(context);
        }

        emitEmptyAggregate = keys > 0 && foreignKeys == 0;
    }

    /**
     * RIGHT tracks only right rows, LEFT only left rows, FULL both; other join types keep no
     * trackers.
     */
    private void initBuffers() {
        if (joinType.equals(JoinType.RIGHT)
                || joinType.equals(JoinType.LEFT)
                || joinType.equals(JoinType.FULL)) {

            if (!joinType.equals(JoinType.LEFT)) {
                matchedRight = new HashMap<Integer, Object>();
            }
            if (!joinType.equals(JoinType.RIGHT)) {
                joinedIds = new NestedIntMap();
                unmatchedTracker = new HashMap<Integer, Object>();
            }
        }
    }

    /**
     * Replaces the current items with one row per group. With no groups it returns, unless an
     * empty aggregate is required, in which case a null row is filtered with noUpdate to create
     * one group.
     */
    private void flushLeft() throws Exception {

        if (leftMap == null || leftMap.isEmpty()) {
            if (!emitEmptyAggregate) {
                return;
            } else {
                NodeList2 data = applyRow(new RowId2(0));
                List<NodeList2> list = new ArrayList<NodeList2>();
                list.add(data);
                filter(list, true);
            }
        }
        emitEmptyAggregate = false;
        getItems().clear();

        try {
            // Shortcut path: groups are emitted as they stand, with no aggregate finalization and
            // no trailing values to strip.
            if (!hasCheckedStreams && outerKey == null && rightKeys == null) {
                for (NodeList2 nodes : leftMap.values()) {
                    if (isDone()) break;
                    getItems().add(nodes);
                    decrement(false, true);
                }
            } else {
                for (NodeList2 nodes : leftMap.values()) {
                    if (isDone()) break;
                    for (int i = 0; i < selectCount; i++) {
                        JoinKey key = leftKeys.get(i);
                        if (key.isAggregate()) {
                            ((AggregateNode) key).finalizeRow(nodes);
                        }
                    }

                    if (outerKey == null) {
                        getItems().add(nodes);
                        decrement(false, true);
                    } else {
                        // The per-group condition keeps only TRUE groups. Example: with two tableB
                        // keys, a kept 7-value row loses its last 2 values.
                        ValueResult result = outerKey.evaluateGrouped(nodes);
                        boolean valid = result.equals(ThreeValuedBoolean.TRUE) ? true : false;
                        if (valid) {
                            int keep = tableB.size();
                            for (int i = nodes.size() - 1; i >= 0 && keep > 0; i--,
                                    keep--) {
                                nodes.remove(i);
                            }
                            getItems().add(nodes);
                            decrement(false, true);
                        }
                    }
                }
            }
        } finally {
            // Cleared even on failure, so a later call never re-emits old groups.
            leftMap.clear();
        }

    }

    /**
     * Regroups the current items by the rightKeys value after removing their trailing innerKeys
     * values, then refills the items from rightMap until the row window runs out.
     */
    private void flushRight() throws Exception {
        if (rightKeys == null) return;

        try {
            for (NodeList2 nodes : getItems()) {

                ValueResult result = rightKeys.evaluateGrouped(nodes);
                OverloadGroup treeNodes = (OverloadGroup) result;

                int keep = innerKeys.size();
                for (int i = nodes.size() - 1; i >= 0 && keep > 0; i--, keep--) {
                    nodes.remove(i);
                }
                rightMap.put(treeNodes, nodes);
            }

            getItems().clear();

            for (NodeList2 nodes : rightMap.values()) {
                if (isDone()) break;
                getItems().add(nodes);

                decrement(false, false);
            }
        } finally {
            rightMap.clear();
        }
    }


    /**
     * Records the right row's index for RIGHT/FULL and the left row's index for LEFT/FULL, and
     * withdraws that left row from the unmatched set.
     */
    private void onMatch(NodeList2 lrow, NodeList2 rrow) {
        if (matchedRight != null) {
            int id = rrow.getIndex();
            if (!matchedRight.containsKey(id)) {
                matchedRight.put(id, PLACEHOLDER);
            }
        }
        if (unmatchedTracker != null) {
            int id = lrow.getIndex();
            if (!unmatchedTracker.containsKey(id)) {
                unmatchedTracker.put(id, PLACEHOLDER);
            }
            if (joinedIds != null) {
                joinedIds.remove(Integer.valueOf(id));
            }
        }
    }

    /**
     * Adds the left row only if it never matched earlier; entries with the same index share one
     * key in joinedIds.
     */
    private void onUnmatched(NodeList2 lrow) {
        if (joinedIds == null) return;

        int id = lrow.getIndex();
        if (unmatchedTracker.containsKey(id)) return;
        joinedIds.addEntry(id, lrow);
    }

    /**
     * Detaches the block buffer so reset and getRightRow go straight to the handle, rereads the
     * whole right side, and keeps rows whose index never matched. Paginated data is read while
     * remainingRows is positive. The buffer is restored in finally, and matchedRight is nulled so
     * a second call returns nothing.
     */
    private List<NodeList2> flushUnmatchedRows() throws Exception {
        List<NodeList2> unmatched = new ArrayList<NodeList2>();
        if (matchedRight == null) return unmatched;
        SortedRowList tempData = rowBuffer;
        rowBuffer = null;
        try {
            reset(null);
            if (tempData != null) {
                getPage(1);
                getRowCount();
            }
            do {
                NodeList2 rrow = getRightRow();
                while (rrow != null) {
                    int id = rrow.getIndex();
                    if (!matchedRight.containsKey(id)) {
                        unmatched.add(mergeRows(null, rrow));
                    }
                    rrow = this.getRightRow();
                }
            } while (tempData != null && getRemainingRowCount() > 0);
        } finally {
            rowBuffer = tempData;
        }
        matchedRight = null;
        return unmatched;
    }

    /**
     * Like flushUnmatchedRows, a second call returns an empty list because the trackers are
     * nulled.
     */
    private List<NodeList2> flushUnmatchedLeft() throws Exception {
        List<NodeList2> unmatched = new ArrayList<NodeList2>();
        if (joinedIds == null) return unmatched;

        for (NodeList2 row : joinedIds.getAllEntries()) {
            unmatched.add(mergeRows(row, null));
        }
        joinedIds = null;
        unmatchedTracker = null;

        return unmatched;
    }

    @Override
    public List<NodeList2> getItems() {
        return result;
    }

    @Override
    public ItemSource getSchema() {
        return this;
    }

    /**
     * Number of rows in the current batch.
     */
    @Override
    public int getPosition() {
        return result.size();
    }

    /**
     * Must follow setLimits, since it reads maxRows and rowOffset: the page range gets maxRows
     * only when no positive offset is set. openHandle must return a handle. The downstream node is
     * opened with the pass-through fields followed by this node's columns and a field count of
     * rightFieldCnt plus leftFieldCnt.
     */
    @Override
    public void open(DataSource3 context,
                     int leftFieldCnt,
                     Column[] extraFields) throws Exception {
        Asserts.assertTrue(leftFieldCnt >= 0);
        this.context = context;
        this.passThroughFields = extraFields;

        this.rightFieldCnt = leftFieldCnt;
        this.context.setPageRange(rowOffset <= 0 ? maxRows : -1, -1);

        openChild();

        Asserts.assertTrue(handle != null);
        columns = resolveColumns(this.context.getConnectionInfo());
        this.leftFieldCnt = columns.length;
        registerFields();
        if (child != null) {
            int count = passThroughFields == null ? 0 : passThroughFields.length;
            int columnCount = columns.length;
            Column[] nextColumns = new Column[count + columnCount];

            for (int i = 0; i < count; i++) {
                nextColumns[i] = passThroughFields[i];
            }
            for (int i = 0; i < columnCount; i++)
                nextColumns[count + i] = columns[i];

            child.open(this.context, rightFieldCnt + this.leftFieldCnt, nextColumns);
        }

        if (joinType.equals(JoinType.NONE)) {
            leftKeys = this.context.getColumns();
            applyIndexes();

            selectCount = this.context.getRowCount();
            // Each call also fills the companion list, tableB or innerKeys, with the keys after
            // the first.
            outerKey = splitExpr(this.context.getForeignKeys(), tableB);
            rightKeys = splitExpr(this.context.getPrimaryKeys(), innerKeys);

            bindRoots(leftKeys);
            initKeys();

            chunkedChild = child != null && child.hasMore();
        } else {
            initBuffers();
            columnStats = this.context.getColumnStats(tableRef, rightFieldCnt);
        }
        initedJoin();
    }

    /**
     * close(false) releases only the handle and leaves the downstream node open.
     */
    private void openChild() throws Exception {
        if (handle != null) {
            close(false);
        }
        T r = openHandle(context, tableRef, passThroughFields, isInnerJoin());
        justOpened = r != null;
        handle = r;
    }

    /**
     * Takes the first join-condition key labelled with this table's alias and stops there; with
     * none, operator stays null.
     */
    private void initedJoin() throws Exception {
        for (JoinKey key : context.getColumns()) {
            if (key.isJoinCondition() && CompareUtil.compare(key.getLabel(), tableRef.getAlias()) == 0) {
                operator = key;
                key.bind(context);
                return;
            }
        }
    }

    /**
     * Example: keys [a, b, c] return a and leave rest as [b, c]; an empty list returns null with
     * rest cleared.
     */
    private JoinKey splitExpr(List<JoinKey> keys, List<JoinKey> rest) {
        rest.clear();
        if (keys.size() > 0) {
            for (int i = 1; i < keys.size(); i++) {
                rest.add(keys.get(i));
            }
            return keys.get(0);
        }
        return null;
    }

    /**
     * True for every join type except NONE.
     */
    private boolean isInnerJoin() {
        return !joinType.equals(JoinType.NONE);
    }

    private Column[] resolveColumns(DataSource2 conn) throws Exception {
        Column[] cols = describeColumns(handle, conn);
        return cols;
    }

    private void registerFields() throws Exception {
        registerTable(tableRef, context, columns);
    }

    /**
     * Skips resolution when no settings are present or they are not ready.
     */
    private void applyIndexes() throws Exception {
        ValueResolver tbInfo = context.getSettings();
        if (tbInfo == null ||
                !tbInfo.isReady()) return;

        resolveAll(tbInfo, leftKeys);
    }

    /**
     * Climbs each key's parent chain to its top; only a ConstantExpr root is bound to this table.
     */
    private void bindRoots(List<JoinKey> aggChildren) {
        for (JoinKey key : aggChildren) {
            JoinKey logicalRootExpr = key;

            while (true) {
                JoinKey parent = logicalRootExpr.getParent();
                if (parent == null) break;
                logicalRootExpr = parent;
            }
            if (logicalRootExpr instanceof ConstantExpr) {
                ((ConstantExpr) logicalRootExpr).bindTable(tableRef);
            }
        }
    }

    @Override
    public void setParent(PlanNode parent) {
        this.child = parent;
    }

    /**
     * On the first run the window is set: remaining becomes maxRows plus rowOffset, and rowOffset
     * rows are dropped. Example: maxRows 10 and rowOffset 5 give remaining 15. If a batch of 3 is
     * fully skipped, the recursive advance refills the same shared list and the loop drops the
     * other 2.
     */
    @Override
    public boolean advance(boolean isFirstRun) throws Exception {
        this.firstRun = isFirstRun;
        int skip = 0;
        if (firstRun) {
            remaining = Integer.MAX_VALUE;
            if (maxRows >= 0) {
                remaining = maxRows;
                if (rowOffset >= 0) {
                    remaining += rowOffset;
                    skip = rowOffset;
                }
            }
        }

        List<NodeList2> rows = transformRows(null);
        while (skip > 0 && rows != null && rows.size() > 0) {

            for (; skip > 0 && rows.size() > 0; skip--) {
                rows.remove(0);
            }

            if (rows.size() > 0) return true;
            advance(false);
        }
        return rows != null && rows.size() > 0;
    }

    /**
     * True only for buffered join types while the downstream node, if any, reports more.
     */
    @Override
    public boolean hasMore() {
        //child may still hold additional rows
        return needsBuffering() && (child == null || child.hasMore());
    }

    /**
     * With a downstream node, a move to its next chunk (reset false) returns true. When it has
     * none left, a reset returns false; otherwise the next block of right rows is loaded and the
     * node restarts from its first chunk. Unbuffered types return the downstream status, and a
     * buffered reset returns true even if the block is empty.
     */
    @Override
    public boolean skipRows(boolean reset) throws Exception {
        boolean chunkStatus = false;
        if (child != null) {
            chunkStatus = child.skipRows(reset);
            if (!chunkStatus) {
                if (reset) return false;
                return needsBuffering() && fillBlock(false) && child.skipRows(true);
            } else {
                if (!reset) return true;
            }
        }

        if (!needsBuffering()) {
            return chunkStatus;
        }
        return fillBlock(reset) || reset;
    }

    private boolean needsBuffering() {
        return joinType.equals(JoinType.INNER) ||
                joinType.equals(JoinType.RIGHT) ||
                joinType.equals(JoinType.LEFT) ||
                joinType.equals(JoinType.FULL) || joinType.equals(JoinType.CROSS);
    }

    /**
     * useChild true refills from the start of the right side. Otherwise the block size is
     * recomputed from timing, that many pages are skipped, and filling continues. Each step reads
     * until the buffer's limit is hit, adding remainingRows rows when paginated or fetchSize rows
     * otherwise. Returns whether any row was loaded.
     */
    private boolean fillBlock(boolean useChild) throws Exception {
        SortedRowList temp = rowBuffer;
        if (temp != null) {
            temp.clear();
        } else {
            temp = new SortedRowList(columnStats, columns, passThroughFields);
        }
        rowBuffer = null;

        int pages = -1;
        // On a paginated handle this reads a short from the source as a side effect.
        int pageSize = getPageSize();
        int left = 0;
        boolean scroll = isPaginated();

        pages = pageSize;
        if (useChild) {
            reset(null);
            left = getRowCount();
        } else {

            blockSizer.sample();
            pages = blockSizer.computeNewPages();
            getPage(pages);
            left = getRemainingRowCount();
        }

        int totalPages = pages;
        blockSizer.markCycle(totalPages);
        while (pages > 0 && (!scroll || left > 0)) {
            int source = 0;
            if (scroll) {
                source = left;
            } else {
                source = fetchSize;
            }
            temp.setLimit(temp.count() + source);
            int startCount = temp.count();

            boolean valid = true;
            while (valid) {
                NodeList2 row = getRightRow();
                valid = temp.addRowWithinLimit(row);
            }
            // Fewer new rows than requested means the source ran dry, so filling stops. Example:
            // fetchSize 100 with 100 new rows goes on to the page count check.
            boolean more = (temp.count() - startCount) >= source;
            if (!more) break;

            if (--pages > 0) {
                left = getRemainingRowCount();
                continue;
            }

            // Only a from-start fill that is still below fetchSize rows extends itself by another
            // pageSize pages.
            if (!useChild || temp.count() >= fetchSize) break;
            pages = pageSize;
            totalPages += pageSize;
            left = getRemainingRowCount();
        }
        blockSizer.setNewPages(totalPages);
        // The handle is repositioned and the buffer installed only after filling, since
        // getRightRow read from the handle while rowBuffer was null.
        getPage(1);
        int tempCnt = temp.count();
        rowBuffer = temp;
        blockSizer.recordRows(tempCnt);
        return tempCnt > 0;
    }

    /**
     * The downstream node is closed only when readOnly is true.
     */
    @Override
    public void close(boolean readOnly) throws Exception {
        closeHandle(handle);
        handle = null;

        if (readOnly && child != null)
            child.close(readOnly);

    }

    @Override
    public void setReadOnly(boolean value) throws Exception { close(value); }

    @Override
    public int size2() {
        return getFields().length;
    }

    /**
     * Built once and cached: one Column per component of each select key, numbered consecutively.
     * Example: select keys with 1 and 3 components give columns 0 to 3.
     */
    @Override
    public Column[] getFields() {
        if (fields != null) return fields;
        List<Column> columnList = new ArrayList<Column>();
        int count = 0;
        for (int i = 0; i < selectCount; i++) {
            JoinKey key = leftKeys.get(i);
            JoinKey[] cons = key.getComponents();
            for (JoinKey cursorCol : cons) {
                Column col = cursorCol.createEntry(count);
                Asserts.assertTrue(col != null);
                columnList.add(col);
                count++;
            }
        }
        fields = columnList.toArray(new Column[count]);
        return fields;
    }

    @Override
    public void addListener(Action2 table) {
        onReportRow(handle, table);
        if (child != null) {
            child.addListener(table);
        }
    }

    protected abstract Column[] describeColumns(T handle, DataSource2 conn) throws Exception;

    protected abstract void closeHandle(T handle) throws Exception;

    /**
     * isInner is true for every join type except NONE.
     */
    protected abstract T openHandle(DataSource3 ctx,
                                    TableRef targetRef,
                                    Column[] passThroughFields,
                                    boolean isInner) throws Exception;

    protected abstract void rewindRightSide(T handle) throws Exception;

    /**
     * The second argument is a RowId2 carrying the 1-based read position since the last rewind.
     */
    protected abstract NodeList2 getForward(T userData, NodeList2 row) throws Exception;

    protected abstract int countRows(T userData) throws Exception;

    protected abstract int remainingRows(T userData) throws Exception;

    protected abstract void onReportRow(T resultSet, Action2 table);

    /**
     * Maps each column under a lower-cased key. A nested ref uses the alias, a ref with a parent
     * uses name::sourceName, and any other uses the plain name; a later column with the same key
     * overwrites an earlier one in the Hashtable.
     */
    protected void registerTable(TableRef ref, DataSource3 ctx, Column[] fields) throws Exception {

        boolean catalog = ref.getNestedRef() != null;
        boolean schema = ref.getParent() != null;

        Hashtable table = new Hashtable();
        Column column;
        String value = null;
        for (int i = 0, len = fields.length; i < len; i++) {
            column = fields[i];
            if (catalog) {
                value = column.getAlias();
            } else if (schema) {
                value = column.getName() + "::" + column.getSourceName();
            } else {
                value = column.getName();
            }
            table.put(value.toLowerCase(), column);
        }
        ctx.runQuery(catalog, schema, ClauseResolver.flattenJoin(ref), table, fields, rightFieldCnt);
    }

    protected void resolveAll(ValueResolver ctx, List<JoinKey> keys) throws Exception {
        for (JoinKey key : keys) {
            resolveOne(ctx, key);
        }
    }

    /**
     * Recurses through argument lists and resolves only leaf keys. A non-null value replaces the
     * leaf inside its parent with a ConstantExpr that keeps the leaf's label, so a resolved leaf
     * must have a parent and be a StepCursor.
     */
    private void resolveOne(ValueResolver ctx, JoinKey key) throws Exception {
        if (key.getArguments() != null) {
            for (StepCursor argument : key.getArguments()) {
                resolveOne(ctx, argument);
            }
            return;
        }

        TypedValue value = ctx.resolve(key);
        if (value != null) {
            key.getParent().replaceArgument((StepCursor) key, new ConstantExpr(new CellReference(value), key.getParent(),
                    key.getLabel()));
        }
    }

    /**
     * Tracks nanoseconds per loaded row across blocks (speed), the change in speed per change in
     * row count (rates), and the change in that rate, signed by whether the row count grew
     * (trend). A zero divisor is replaced by 1000000.
     */
    private class BlockSizer {
        private static final int INITIAL_SIZE = 2;
        private long[] ns = new long[INITIAL_SIZE];
        private float[] speed = new float[INITIAL_SIZE];
        private float[] rates = new float[INITIAL_SIZE];
        private float trend;


        private int rateUnit = INITIAL_SIZE;
        private int pages;
        private int treated = 0;
        private int lastDelta = 0;
        private int id = ++instanceCount;
        private int cycle;

        private float slope() {
            return speed[1];
        }

        private float acc() {
            return rates[1];
        }

        private float trend() {
            return trend;
        }

        private int getRowDelta() {
            return lastDelta;
        }

        public BlockSizer() {

        }

        /**
         * Marks the start time of a block and counts cycles for the log line.
         */
        public void markCycle(int pages) {
            ns[1] = System.nanoTime();
            cycle++;
            this.pages = pages;
        }

        public void setNewPages(int pages) {
            this.pages = pages;
        }

        public void sample() {
            ns[0] = ns[1];
            ns[1] = System.nanoTime();
            speed[0] = speed[1];
            speed[1] = (float) (ns[1] - ns[0]) / (treated == 0 ? 1000000 : treated);
            rates[0] = rates[1];
            rates[1] = (speed[1] - speed[0]) / (lastDelta == 0 ? 1000000 : lastDelta);

            trend = (rates[1] - rates[0]) * (lastDelta >= 0 ? 1 : -1);
        }

        /**
         * lastDelta keeps the change in block row count that sample uses.
         */
        public void recordRows(int nTreated) {
            lastDelta = nTreated - treated;
            treated = nTreated;

        }


        /**
         * Grows the page count by 2 × rateUnit (4) when the trend is negative, or positive with a
         * negative rate. It shrinks by rateUnit (2) when both are positive and the count is above
         * 2. Example: 6 pages with both positive gives 4.
         */
        public int computeNewPages() {
            int page = pages;

            float acc = acc();
            float trend = trend();

            if (trend < 0 || (trend > 0 && acc < 0)) {
                page += rateUnit * 2;
            } else if (trend > 0 && acc > 0 && page > rateUnit) {
                page -= rateUnit;
            }

            if (QueryPlanner.isLoggingEnabled()) {
                int bytesPerMegabyte = 1048576;
                Runtime objRuntime = Runtime.getRuntime();

                long l1 = objRuntime.totalMemory() - objRuntime.freeMemory();
                long memoryAllocated = l1 / bytesPerMegabyte;
                long l2 = objRuntime.freeMemory();
                long memoryUnAllocated = l2 / bytesPerMegabyte;

                String info = String.format("[table:%d; cycle:%d; used:%d Mb; free:%d Mb] time_per_row=%f, treated_rows=%d, new_pages_per_block=%d",
                        id, cycle, memoryAllocated, memoryUnAllocated, slope(), treated, page);
                QueryPlanner.logInfo("Joining:" + info);
            }

            return page;

        }
    }
}

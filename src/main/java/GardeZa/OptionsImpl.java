package GardeZa;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.TreeMap;

public class OptionsImpl implements DataSource3 {

	private boolean distinct = false;

	private TreeMap<String, ChildContainer> tables;

	private List<JoinKey> columns;

	private int visibleCount = 0;

	private List<JoinKey> headColumns = new ArrayList<JoinKey>();

	private List<JoinKey> tailColumns = new ArrayList<JoinKey>();

	private boolean keepStar = false;

	private QueryPlanner engine;

	private HashMap<Integer, List<TableRef>> extraLists = new HashMap<Integer, List<TableRef>>();

	private SessionState evaluator;

	private RowFilter2 context;

	private int limit = 0;

	private int offset = 0;

	/**
	 * Used only as the placeholder value in the tempTail map inside getColumns.
	 */
	private static Object LOCK = new Object();

	@Override
	public void setEnabled(boolean distinct) {
		this.distinct = distinct;
	}

	@Override
	public boolean isReady() {
		// Reports the flag set through setEnabled.
		return distinct;
	}

	@Override
	public void setAttributes(TreeMap<String, ChildContainer> tables, boolean keepStar) {
		this.tables = tables;
		this.keepStar = keepStar;
	}

	/**
	 * Post-order: the leaves of children come first, then current itself if it is a TreeNode.
	 * Children must be StepCursor instances.
	 */
	private List<TreeNode> collectLeaves(JoinKey current) {
		List<TreeNode> result = new ArrayList<TreeNode>();
		List children = current.getArguments();
		if (children != null) {
			for (ListIterator it = children.listIterator(); it.hasNext();) {
				StepCursor child = (StepCursor)it.next();
				result.addAll(collectLeaves(child));
			}
		}
		if (current instanceof TreeNode) {
			result.add((TreeNode)current);
		}
		return result;
	}

	private void collectColumns() {
		List<TreeNode> temp = new ArrayList<TreeNode>();
		for (ListIterator it = columns.listIterator(); it.hasNext();) {
			JoinKey child = (JoinKey)it.next();
			List<TreeNode> result = collectLeaves(child);
			temp.addAll(result);
		}

		// Only the first head column and the first tail column contribute their leaves.
		ArrayList<TreeNode> temp2 = new ArrayList<TreeNode>();
		for (ListIterator it = headColumns.listIterator(); it.hasNext();) {
			JoinKey current = (JoinKey)it.next();
			temp2.addAll(collectLeaves(current));
			break;
		}
		for (ListIterator it = tailColumns.listIterator(); it.hasNext();) {
			JoinKey current = (JoinKey)it.next();
			temp2.addAll(collectLeaves(current));
			break;
		}
		for (ListIterator<TreeNode> it = temp2.listIterator(); it.hasNext();) {
			TreeNode column = it.next();
			temp.add(column);
		}

		// The resulting order is the leaves of the main columns, then those of the first head
		// column, then those of the first tail column.
		engine.setColumns(temp);
	}

	/**
	 * Aggregates and childless entries are kept whole, an aggregate being the column that keeps its
	 * state per group; any other entry is replaced, recursively, by its flattened children.
	 */
	private List<JoinKey> flattenColumns(List<StepCursor> parents) {
		ArrayList<JoinKey> result = new ArrayList<JoinKey>();
		for (Iterator<StepCursor> it = parents.iterator(); it.hasNext();) {
			JoinKey ref = it.next();
			if (ref instanceof AggregateNode) {
				result.add(ref);
			} else {
				List children = ref.getArguments();
				if ((children != null) && (children.size() != 0)) {
					List<JoinKey> temp = flattenColumns(children);
					result.addAll(temp);
				} else {
					result.add(ref);
				}
			}
		}
		return result;
	}

	/**
	 * Returns copies for a "*" column whose alias matches the table, otherwise null. Expansions
	 * returned by children are inserted into current next to that child.
	 */
	private List<TreeNode> bindColumn(boolean multiTable, boolean qualifiedRefs,
			Hashtable<String, Column> aliases, Column[] columns, JoinKey current,
			TableRef table, int offset) throws Exception {
		List<TreeNode> result = null;
		List children = current.getArguments();
		if (children != null) {
			for (ListIterator it = children.listIterator(); it.hasNext();) {
				StepCursor child = (StepCursor)it.next();
				result = bindColumn(multiTable, qualifiedRefs, aliases, columns, child, table, offset);
				if (result != null) {
					for (ListIterator<TreeNode> it2 = result.listIterator(); it2.hasNext();) {
						TreeNode column = it2.next();
						if (it2.previousIndex() == 0) {
							current.replaceArgument(child, column);
						} else {
							it.add(column);
						}
					}
					// Reset so a child's expansion is not returned for current.
					result = null;
				}
			}
		}
		if (!(current instanceof TreeNode)) {
			return null;
		}
		TreeNode column = (TreeNode)current;
		// Only columns qualified with this table's alias are bound against it.
		if (!CompareUtil.areEqual(column.getKind().getAlias(), table.getAlias())) {
			return null;
		}
		boolean found = false;
		if (CompareUtil.areEqual(column.getTitle(), "*")) {
			found = true;
			result = new ArrayList<TreeNode>();
			for (int j = 0; j < columns.length; j++) {
				Column ref = columns[j];
				// With qualifiedRefs, "*" expands only to the columns of this table.
				if (!qualifiedRefs || CompareUtil.areEqual(ref.getTableName(), table.getAlias())) {
					TreeNode temp = column.createCopy(column.getIndex(), column.getType());
					result.add(temp);
					// The priority is offset plus the column index; for example, offset 10 and
					// index 2 give 12.
					temp.setPriority(offset + ref.getIndex(), wrapTable(multiTable, ref, table.getAlias()));
				}
			}
		} else {
			Column ref = null;
			if (column.hasColumnName()) {
				for (int j = 0; j < columns.length; j++) {
					if (CompareUtil.areEqual(columns[j].getColumnName(), column.getColumnName())) {
						ref = columns[j];
						break;
					}
				}
			}
			if (ref == null) {
				String key = column.getTitle();
				if (qualifiedRefs) {
					// Alias keys are lowercased "title::alias" when qualifiedRefs is set, so
					// "Name" on table t looks up "name::t".
					key += "::" + column.getKind().getAlias();
				}
				key = key.toLowerCase();
				if (aliases.containsKey(key)) {
					ref = aliases.get(key);
				}
			}
			if (ref != null) {
				found = true;
				column.setPriority(offset + ref.getIndex(), wrapTable(multiTable, ref, table.getAlias()));
			}
		}
		// Unmatched functions are allowed; any other unmatched column is an error.
		if (!found && !column.isFunction()) {
			throw new Exception("Column or function '" + column.getExpressionText() + "' is not recognized");
		}
		return result;
	}

	/**
	 * In multi-table mode InternalTableName is cleared and the result is wrapped so it reports
	 * targetName.
	 */
	private Column wrapTable(boolean multiTable, Column column, String targetName) {
		if (!multiTable) {
			return column;
		}
		String temp = column.getAttribute("InternalTableName");
		Hashtable attributes = null;
		if (temp != null && temp.length() > 0) {
			attributes = column.getAttributes();
			attributes.put("InternalTableName", "");
		}
		Column child = new Column(column, attributes);
		return new Column(child.getIndex(), child.getLabel(), child.getColumnName(), targetName, child);
	}

	private List<TreeNode> expandSelectItem(TableRef table, List<TableRef> tables, boolean multiTable)
			throws Exception {
		List<TreeNode> result;
		if (!multiTable) {
			tables.add(table);
			result = engine.findEntries(table.getAlias());
		} else {
			// Takes all columns, then moves out those whose table alias matches a joined table,
			// ignoring case; only these are returned.
			result = engine.findEntries(null);
			List<TableRef> input = ClauseResolver.flattenJoin(table);
			List<TreeNode> toRemove = new ArrayList<TreeNode>();
			for (ListIterator<TableRef> it = input.listIterator(); it.hasNext();) {
				TableRef ref = it.next();
				tables.add(ref);
				String alias = ref.getAlias();
				for (int j = 0; j < result.size(); j++) {
					TreeNode temp = result.get(j);
					if (alias.equalsIgnoreCase(temp.getTableAlias())) {
						result.remove(j);
						toRemove.add(temp);
						// Step back so the element that moved into slot j is checked.
						--j;
					}
				}
			}
			result = toRemove;
		}
		return result;
	}

	/**
	 * Writes catalog.schema.name with dots only between parts that are present, then " AS alias"
	 * when an alias is set.
	 */
	private StringBuilder appendSelectItem(StringBuilder buffer, TableRef item) {
		boolean multiPart = false;
		if (item.getCatalog() != null) {
			multiPart = true;
			buffer = ValueExpr.appendIdentifier(buffer, item.getCatalog());
		}
		if (item.getSchema() != null) {
			if (multiPart) {
				buffer.append(".");
			}
			multiPart = true;
			buffer = ValueExpr.appendIdentifier(buffer, item.getSchema());
		}
		if (item.getName() != null) {
			if (multiPart) {
				buffer.append(".");
			}
			buffer = ValueExpr.appendIdentifier(buffer, item.getName());
		}
		String alias = item.getAlias();
		if (!CompareUtil.isEmpty(alias)) {
			buffer.append(" AS ");
			buffer = ValueExpr.appendIdentifier(buffer, alias);
		}
		return buffer;
	}

	private String buildSuffixClause(List<TableRef> tables) throws Exception {
		return evaluator.buildSuffix(getColumns(), tables);
	}

	@Override
	public void runQuery(boolean multiTable, boolean qualifiedRefs, List<TableRef> tables,
			Hashtable<String, Column> aliases, Column[] columns, int offset) throws Exception {
		// Stores the match to the column. For example, the column might be *,
		// and the match will be a list of specific columns.
		List temp = getColumns();
		// A "*" match is replaced in place by its expansion, and i skips past it. Three matched
		// columns raise i and visibleCount by 2 each.
		for (int i = 0; i < temp.size(); i++) {
			JoinKey column = (JoinKey)temp.get(i);
			for (ListIterator<TableRef> it = tables.listIterator(); it.hasNext();) {
				TableRef t = it.next();
				List<TreeNode> result = bindColumn(multiTable, qualifiedRefs, aliases, columns, column, t, offset);
				if ((result != null) && (result.size() > 0)) {
					temp.remove(i);
					int start = i;
					for (ListIterator<TreeNode> it2 = result.listIterator(); it2.hasNext();) {
						TreeNode child = it2.next();
						temp.add(start++, child);
					}
					i += -1 + result.size();
					visibleCount += -1 + result.size();
				}
			}
		}
		for (ListIterator<TableRef> it = tables.listIterator(); it.hasNext();) {
			TableRef t = it.next();
			// Only the first head column and the first tail column are bound for each table.
			for (ListIterator<JoinKey> it2 = headColumns.listIterator(); it2.hasNext();) {
				JoinKey column = it2.next();
				bindColumn(multiTable, qualifiedRefs, aliases, columns, column, t, offset);
				break;
			}
			for (ListIterator<JoinKey> it2 = tailColumns.listIterator(); it2.hasNext();) {
				JoinKey column = it2.next();
				bindColumn(multiTable, qualifiedRefs, aliases, columns, column, t, offset);
				break;
			}
		}
		collectColumns();
	}

	/**
	 * Orders columns by their sort order.
	 */
	public class ColumnComparator implements Comparator<JoinKey> {
		@Override
		public int compare(JoinKey left, JoinKey right) {
			// Orders ascending by sort order.
			return left.getOrdinal() - right.getOrdinal();
		}

	}

	@Override
	public void applyEdit(ExecutionContext context, QueryClauses clauses, RowFilter2 settings) {
		engine = new QueryPlanner(context, clauses);
		this.context = settings;
	}

	@Override
	public DataSource2 getConnectionInfo() {
		// Builds the column list first so the engine has its columns set before it is returned.
		getColumns();
		return engine;
	}

	@Override
	public List<JoinKey> getColumns() {
		// Built once and cached; later changes to tables or keepStar have no effect.
		if (columns != null) {
			return columns;
		}
		JoinKey wildColumn = null;
		JoinKey wildColumn2 = null;
		HashMap<JoinKey, Object> tempTail = new HashMap<JoinKey, Object>();
		for (Iterator it = tables.values().iterator(); it.hasNext();) {
			ChildContainer child = (ChildContainer)it.next();
			for (Iterator it2 = child.getChildren().iterator(); it2.hasNext();) {
				JoinKey current = (TreeNode)it2.next();
				// Classification uses the root of each column tree.
				while (current.getParent() != null) {
					current = current.getParent();
				}
				// A leading root becomes the head column, and a trailing visible root becomes the
				// tail column when keepStar is set; the last one seen wins. All other roots go
				// into the main list once.
				if (current.isInHaving()) {
					wildColumn = current;
				} else if (!keepStar || !current.isInOrderBy() || current.isInGroupBy()) {
					if (!tempTail.containsKey(current)) {
						tempTail.put(current, LOCK);
					}
				} else {
					wildColumn2 = current;
				}
			}
		}
		if (wildColumn != null) {
			headColumns = flattenColumns(wildColumn.getArguments());
			headColumns.add(0, wildColumn);
		}
		if (wildColumn2 != null) {
			tailColumns = flattenColumns(wildColumn2.getArguments());
			tailColumns.add(0, wildColumn2);
		}
		ArrayList<JoinKey> output = new ArrayList<JoinKey>();
		for (Iterator it = tempTail.keySet().iterator(); it.hasNext();) {
			output.add((JoinKey)it.next());
		}
		// The HashMap key order is unspecified, so sorting gives a fixed order.
		Collections.sort(output, new ColumnComparator());
		visibleCount = 0;
		for (Iterator<JoinKey> it2 = output.iterator(); it2.hasNext();) {
			JoinKey column = it2.next();
			// Only columns that are not hidden, trailing or system count toward getRowCount.
			if (!column.isInGroupBy() && !column.isInOrderBy() && !column.isReadOnly()) {
				++visibleCount;
			}
		}
		columns = output;
		collectColumns();
		return output;
	}

	@Override
	public int getRowCount() {
		return visibleCount;
	}

	@Override
	public int getCount() {
		return limit;
	}

	@Override
	public void setLevel(int limit) {
		this.limit = limit;
	}

	@Override
	public int getPosition() {
		return offset;
	}

	@Override
	public void setTimeout(int offset) {
		this.offset = offset;
	}

	@Override
	public List<JoinKey> getForeignKeys() {
		return headColumns;
	}

	@Override
	public List<JoinKey> getPrimaryKeys() {
		return tailColumns;
	}

	@Override
	public List<TableRef> listTables(int index) {
		List<TableRef> result = extraLists.get(Integer.valueOf(index));
		return result;
	}

	@Override
	public void setTables(int index, List<TableRef> value) {
		if (extraLists == null) {
			extraLists = new HashMap<Integer, List<TableRef>>();
		}
		extraLists.put(Integer.valueOf(index), value);
	}

	@Override
	public void setPageRange(int target, int scope) throws Exception {
		if (evaluator == null) {
			// Created once; applyEdit must run first because engine supplies the source.
			evaluator = new SessionState(target, scope, engine.getSettings());
			evaluator.initialize(getColumns(), extraLists.get(Integer.valueOf(0)));
		}
	}

	@Override
	public boolean hasTable(TableRef table) {
		return evaluator.hasTable(table);
	}

	@Override
	public RowFilter2 getSettings() {
		return context;
	}

	@Override
	public ExecutionContext getTable(TableRef table) {
		return evaluator.getTable(table);
	}

	@Override
	public TreeMap<TreeNode, FlaggedList> getColumnStats(TableRef table, int index) throws Exception {
		return evaluator.getColumnStats(getColumns(), table, index);
	}

	@Override
	public ParsedStatement getRows(TableRef item, boolean multiTable, TableQuery task) throws Exception {
		List<TableRef> input = new ArrayList<TableRef>();
		// This does not just return the columns that will be used,
		// it collects table references as well.
		List<TreeNode> columns = expandSelectItem(item, input, multiTable);
		StringBuilder buffer = new StringBuilder();
		buffer.append("SELECT ");
		boolean columnsAll = false;
		boolean canExclude = false;
		// No columns means selecting everything.
		if (columns.size() == 0) {
			columnsAll = true;
		}
		for (ListIterator<TreeNode> it = columns.listIterator(); it.hasNext();) {
			TreeNode column = it.next();
			columnsAll = columnsAll || CompareUtil.areEqual(column.getColumnName(), "*");
			canExclude = canExclude || column.isFunction() || column.hasColumnName();
		}
		boolean requireComma = false;
		if (columnsAll) {
			buffer.append("[*]");
			requireComma = true;
		}
		// After "[*]", only function columns and named columns are listed; other columns are
		// covered by the star.
		if (!columnsAll || canExclude) {
			for (ListIterator<TreeNode> it = columns.listIterator(); it.hasNext();) {
				TreeNode column = it.next();
				if (columnsAll && !column.isFunction() && !column.hasColumnName()) {
					continue;
				}
				if (requireComma) {
					buffer.append(", ");
				}
				requireComma = true;
				buffer = column.appendTo(buffer);
			}
		}
		buffer.append(" FROM ");
		if (multiTable) {
			// In multi-table mode the FROM target is the item's parent, formatted by the default
			// dialect.
			buffer.append(DialectFactory.getDefault().formatTableName(item.getParent()));
		} else {
			buffer = appendSelectItem(buffer, item);
		}
		String suffix = buildSuffixClause(input);
		buffer.append(" ").append(suffix);
		ParsedStatement result = ParsedStatement.parse(buffer.toString());
		if (task != null) {
			task.execute(result);
		}
		return result;
	}

}

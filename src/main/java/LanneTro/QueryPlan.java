package LanneTro;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public class QueryPlan implements DataSourceSession {

	/**
	 * The column list contains every bound column under the ordered nodes, then the columns under
	 * the head of the selected list and the head of the collapsed list.
	 */
	private void buildColumnList() {
		ArrayList arr = new ArrayList();

		for (TreeNode3 x : nodes) {
			arr.addAll(this.collectColumns(x));
		}

		// The head of each list covers its descendants.
		ArrayList sup = new ArrayList();
		Iterator iter = leftColumns.iterator();

		if (iter.hasNext()) {
			sup.addAll(this.collectColumns((TreeNode3) iter.next()));
		}

		iter = rightColumns.iterator();

		if (iter.hasNext()) {
			sup.addAll(this.collectColumns((TreeNode3) iter.next()));
		}

		for (ConnectionHandle2 x : (ArrayList<ConnectionHandle2>) sup) {
			arr.add(x);
		}

		formatter.setColumns(arr);
	}

	private List<TreeNode3> expandColumns(List<StatusSource> names) {
		TreeNode3 name;
		ArrayList results = new ArrayList();

		for (Iterator it = names.iterator(); it.hasNext();) {
			name = (StatusSource) it.next();

			// RowSource entries are kept as they are; other nodes are replaced by their leaf
			// descendants, and a node with no children stays in place of itself.
			if (name instanceof RowSource) {
				results.add(name);
			} else {
				List sublist = name.getChildren();

				if (sublist != null) {
					if (sublist.size() != 0) {
						sublist = expandColumns(sublist);
						results.addAll(sublist);
					} else {
						results.add(name);
					}
				} else {
					results.add(name);
				}
			}
		}

		return results;
	}

	/**
	 * The method returns a list only when a "*" column expands. The caller replaces the original
	 * node with that list; it returns null when nothing needs to be replaced.
	 */
	private List<ConnectionHandle2> bindNode(boolean findFirst, boolean foundFirst,
			Hashtable<String, ColumnInfo2> colMap, ColumnInfo2[] meta, TreeNode3 column,
			SqlIdentifier ref, int index) throws Exception {
		List ret;
		List children;

		children = column.getChildren();
		ret = null;

		if (children != null) {
			for (int i = 0; i < children.size(); i++) {
				StatusSource node = (StatusSource) children.get(i);
				ret = bindNode(findFirst, foundFirst, colMap, meta, node, ref,
						index);

				if (ret != null) {
					// The first expanded column takes the node's slot in the parent and the rest
					// follow it, and ret is then cleared so the parent does not pass its children's
					// expansion upward.
					int pos = i;

					for (ConnectionHandle2 col : (List<ConnectionHandle2>) ret) {
						if (pos == i) {
							column.replaceChild(node, col);
						} else {
							children.add(pos, col);
						}

						pos++;
					}

					i = Math.max(i, pos - 1);
					ret = null;
				}
			}
		}

		if (column instanceof ConnectionHandle2) {
			ConnectionHandle2 ext = (ConnectionHandle2) column;

			if (!StringUtil2.equalsIgnoreCase(ext.getRequest().getAlias(), ref
					.getAlias())) {
				return null;
			}

			boolean hit = false;

			if (StringUtil2.equalsIgnoreCase(ext.getName2(), "*")) {
				ret = new ArrayList();
				hit = true;

				for (ColumnInfo2 info : meta) {
					// When foundFirst is set, the "*" expands only to columns whose table alias is
					// the reference's alias.
					if (foundFirst
							&& !StringUtil2.equalsIgnoreCase(info
									.getTableAlias(), ref.getAlias())) {
						continue;
					}

					ConnectionHandle2 c2 = ext.withParameter(ext.getFlags(),
							ext.getParameters());
					ret.add(c2);
					c2.setOption(index + info.getOrdinal(), wrapColumn(
							findFirst, info, ref.getAlias()));
				}

			} else {
				ColumnInfo2 info = null;

				if (ext.isBound()) {
					for (ColumnInfo2 temp : meta) {
						if (StringUtil2.equalsIgnoreCase(temp.getColumnName(),
								ext.getText())) {
							info = temp;
							break;
						}
					}
				}

				if (info == null) {
					// With foundFirst, the colMap key is "name::alias" in lower case, for example
					// "id::t1"; otherwise it is the plain lower-cased name.
					String key = foundFirst ? ext.getName2() + "::"
							+ ext.getRequest().getAlias() : ext.getName2();
					key = key.toLowerCase();

					if (colMap.containsKey(key)) {
						info = colMap.get(key);
					}
				}

				if (info != null) {
					hit = true;
					ext.setOption(index + info.getOrdinal(), wrapColumn(
							findFirst, info, ref.getAlias()));
				}
			}

			// Functions can go unresolved; any other column that matched nothing stops the whole
			// batch.
			if (!hit && !ext.isFunction()) {
				throw new Exception("Column or function '" + column.getName()
						+ "' is not recognized");
			}
		}

		return ret;
	}

	private ColumnInfo2 wrapColumn(boolean findFirst, ColumnInfo2 col, String name) {
		if (!(findFirst)) {
			return col;
		}

		// The internal table name is blanked on the column's own property table before it is
		// copied, and the copy is then re-labelled with the source alias.
		String id = col.getAttribute("InternalTableName");
		Hashtable props = null;

		if (id != null && id.length() > 0) {
			props = col.getProperties();
			props.put("InternalTableName", "");
		}

		col = new ColumnInfo2(col, props);
		return new ColumnInfo2(col.getOrdinal(), col.getLabel(), col
				.getSchemaName(), name, col);
	}

	private List<ConnectionHandle2> collectSourceColumns(SqlIdentifier name, List<SqlIdentifier> fromItems,
			boolean findFirst) throws Exception {
		List<ConnectionHandle2> ret;

		if (findFirst) {
			List<ConnectionHandle2> cols = formatter.getColumns((String) null);
			List<SqlIdentifier> bits = SelectBuilder.expandSources(name);
			ret = new ArrayList<ConnectionHandle2>();

			for (SqlIdentifier ref : bits) {
				fromItems.add(ref);
				String alias = ref.getAlias();

				// Matching columns are moved out of cols, so each column is claimed by the first
				// from-item whose alias equals its display name.
				for (int i = 0; i < cols.size();) {
					ConnectionHandle2 con = cols.get(i);

					if (alias.equalsIgnoreCase(con.getDisplayName())) {
						cols.remove(i);
						ret.add(con);
					} else {
						i++;
					}
				}
			}

		} else {
			fromItems.add(name);
			ret = formatter.getColumns(name.getAlias());
		}

		return ret;
	}

	/**
	 * Sets the read-only flag.
	 * 
	 * @param val
	 *            The flag value.
	 */
	@Override
	public void setReadOnly(boolean val) {
		readOnly = val;
	}

	/**
	 * Gets the read-only flag.
	 * 
	 * @return The flag value.
	 */
	@Override
	public boolean isOpen() {
		return readOnly;
	}

	/**
	 * Sets the column sets to process.
	 * 
	 * @param dirtyNodes
	 *            The column sets, keyed by name.
	 * @param trackExpansion
	 *            Specifies whether locked, collapsed columns are kept apart.
	 */
	@Override
	public void applyChanges(TreeMap<String, ColumnSet> dirtyNodes, boolean trackExpansion) {
		this.columnSets = dirtyNodes;
		this.trackExpansion = trackExpansion;
	}

	@Override
	public void executeBatch(boolean findFirst, boolean foundFirst,
			List<SqlIdentifier> fromItems, Hashtable<String, ColumnInfo2> colMap,
			ColumnInfo2[] meta, int index) throws Exception {
		List<TreeNode3> pending = getPending();

		for (int idx = 0; idx < pending.size(); idx++) {
			TreeNode3 column = pending.get(idx);

			for (SqlIdentifier ref : fromItems) {
				List ret = bindNode(findFirst, foundFirst, colMap, meta, column,
						ref, index);

				if (ret != null && ret.size() > 0) {
					// One pending node is replaced by its expansion and idx skips past the new
					// entries. For example, a "*" that expands to 3 columns moves idx and
					// visibleCount forward by 2.
					pending.remove(idx);
					int dest = idx;

					for (ConnectionHandle2 col : (List<ConnectionHandle2>) ret) {
						pending.add(dest++, col);
					}

					int size = ret.size() - 1;
					idx += size;
					visibleCount += size;
				}
			}
		}

		for (SqlIdentifier ref : fromItems) {
			Iterator iter = leftColumns.iterator();

			if (iter.hasNext()) {
				bindNode(findFirst, foundFirst, colMap, meta,
						(TreeNode3) iter.next(), ref, index);
			}

			iter = rightColumns.iterator();

			if (iter.hasNext()) {
				bindNode(findFirst, foundFirst, colMap, meta,
						(TreeNode3) iter.next(), ref, index);
			}
		}

		buildColumnList();
	}

	/**
	 * Set up the storage.
	 * 
	 * @param computedProps
	 *            The collection passed to the formatter.
	 * @param fileLoader
	 *            The source passed to the formatter.
	 * @param writer
	 *            A callback for binary data.
	 */
	@Override
	public void attach(ParameterList computedProps, QueryClauseTracker fileLoader, BlockWriter writer) {
		formatter = new DriverConfig(computedProps, fileLoader);
		blockWriter = writer;
	}

	/**
	 * Gets the formatter after the pending list has been built.
	 * 
	 * @return A node source implementation.
	 */
	@Override
	public MetadataProvider getStatus() {
		this.getPending();
		return formatter;
	}
	
	private List<ConnectionHandle2> collectColumns(TreeNode3 column) {
		List<ConnectionHandle2> ret = new ArrayList<ConnectionHandle2>();
		List children = column.getChildren();

		if (children != null) {
			for (StatusSource column2 : (List<StatusSource>) children) {
				ret.addAll(this.collectColumns(column2));
			}
		}

		if (column instanceof ConnectionHandle2) {
			ConnectionHandle2 con = (ConnectionHandle2) column;
			ret.add(con);
		}

		return ret;
	}

	public class SortByColumnIndex implements Comparator<TreeNode3> {

		/**
		 * Compares node indexes for sorting.
		 * 
		 * @param a
		 *            The first node.
		 * @param b
		 *            The second node.
		 * @return The result of the comparison.
		 */
		@Override
		public int compare(TreeNode3 a, TreeNode3 b) {
			return a.getIndex() - b.getIndex();
		}
	}

	private StringBuilder appendFromItem(StringBuilder fsQuery, SqlIdentifier ref) {
		boolean first = false;

		if (ref.getSchema() != null) {
			fsQuery = ColumnReference.appendBracketed(fsQuery, ref.getSchema());
			first = true;
		}

		if (ref.getTable() != null) {
			if (first) {
				fsQuery.append(".");
			}

			fsQuery = ColumnReference.appendBracketed(fsQuery, ref.getTable());
			first = true;
		}

		if (ref.getColumn() != null) {
			if (first) {
				fsQuery.append(".");
			}

			fsQuery = ColumnReference.appendBracketed(fsQuery, ref.getColumn());
		}

		String alias = ref.getAlias();

		if (!StringUtil2.isEmpty(alias)) {
			fsQuery.append(" AS ");
			fsQuery = ColumnReference.appendBracketed(fsQuery, alias);
		}

		return fsQuery;
	}

	private String buildSql(List<SqlIdentifier> fromItems) throws Exception {
		List<TreeNode3> pending = this.getPending();
		return resolver.buildSql(pending, fromItems);
	}

	/**
	 * Gets the sorted top-level column nodes, building them on first use.
	 * 
	 * @return A list of TreeNode.
	 */
	@Override
	public List<TreeNode3> getPending() {
		// The node list is built once and cached, so later changes from applyChanges have no
		// effect until nodes is reset.
		if (nodes != null) {
			return nodes;
		}

		TreeNode3 newSelect = null;
		TreeNode3 newCollapse = null;
		HashMap visited = new HashMap();

		// Collect the outermost node of each column.
		for (ColumnSet node : columnSets.values()) {
			List cols = node.getColumns();
			ConnectionHandle2 column;
			TreeNode3 sub;

			for (Iterator iter = cols.iterator(); iter.hasNext();) {
				column = (ConnectionHandle2) iter.next();
				sub = column;

				// Each column is followed to the last node in its duplicate chain, so that all
				// copies are counted once.
				while (sub.duplicate() != null) {
					sub = sub.duplicate();
				}

				if (sub.isSelected()) {
					newSelect = sub;
				} else if (trackExpansion && sub.isLocked()
						&& !(sub.isExpanded())) {
					newCollapse = sub;
				} else if (!(visited.containsKey(sub))) {
					visited.put(sub, MARKER);
				}
			}
		}

		if (newSelect != null) {
			leftColumns = expandColumns(newSelect.getChildren());
			leftColumns.add(0, newSelect);
		}

		if (newCollapse != null) {
			rightColumns = expandColumns(newCollapse.getChildren());
			rightColumns.add(0, newCollapse);
		}

		ArrayList ordered = new ArrayList();
		TreeNode3 column;
		Iterator iter;

		for (iter = visited.keySet().iterator(); iter.hasNext();) {
			column = (TreeNode3) iter.next();
			ordered.add(column);
		}

		Collections.sort(ordered, new SortByColumnIndex());
		visibleCount = 0;

		for (iter = ordered.iterator(); iter.hasNext();) {
			column = (TreeNode3) iter.next();

			// Expanded, locked or open columns stay in the ordered list but do not count toward
			// visibleCount.
			if (column.isExpanded() || column.isLocked() || column.isOpen()) {
				continue;
			}

			visibleCount++;
		}

		this.nodes = ordered;
		buildColumnList();

		return ordered;
	}

	/**
	 * Gets the number of visible columns.
	 * 
	 * @return An integer.
	 */
	@Override
	public int getCount() {
		return visibleCount;
	}

	/**
	 * Gets the starting offset.
	 * 
	 * @return An integer.
	 */
	@Override
	public int getCurrentOffset() {
		return offset;
	}

	/**
	 * Sets the starting offset.
	 * 
	 * @param position
	 *            The position to set.
	 */
	@Override
	public void setOffset(int position) {
		offset = position;
	}

	/**
	 * Gets the limit.
	 * 
	 * @return An integer.
	 */
	@Override
	public int getMaxSize() {
		return limit;
	}

	/**
	 * Sets the limit.
	 * 
	 * @param max
	 *            The limit.
	 */
	@Override
	public void setLimit(int max) {
		limit = max;
	}

	/**
	 * Gets the selected column list.
	 * 
	 * @return The selected column list.
	 */
	@Override
	public List<TreeNode3> getCompleted() {
		return leftColumns;
	}

	/**
	 * Gets the collapsed column list.
	 * 
	 * @return The collapsed column list.
	 */
	@Override
	public List<TreeNode3> getFailed() {
		return rightColumns;
	}

	/**
	 * Retrieves the names associated with an index.
	 * 
	 * @param idx
	 *            The target index.
	 * @return A list of SQL identifiers.
	 */
	@Override
	public List<SqlIdentifier> getNamesAt(int idx) {
		return paramsByIndex.get(idx);
	}

	/**
	 * Change the list of names associated with an index.
	 * 
	 * @param index
	 *            The index needing an update.
	 * @param newNames
	 *            A list of SQL identifiers.
	 */
	@Override
	public void updateList(int index, List<SqlIdentifier> newNames) {
		if (paramsByIndex == null) {
			paramsByIndex = new HashMap<Integer, List<SqlIdentifier>>();
		}

		paramsByIndex.put(index, newNames);
	}

	/**
	 * Creates the resolver for the given range, if not created yet.
	 * 
	 * @param start
	 *            The index of the starting column.
	 * @param count
	 *            The number of columns to access.
	 */
	@Override
	public void setRange(int start, int count) throws Exception {
		// This runs only once, and it reads the name list at index 0, which updateList must have
		// set first.
		if (resolver == null) {
			resolver = new SelectResolver(start, count, formatter
					.getSession());
			resolver.initialize(this.getPending(), paramsByIndex.get(0));
		}
	}

	/**
	 * Indicates whether the resolver knows the specified source.
	 * 
	 * @param name
	 *            An identifier for a table.
	 * @return true if the table is known; otherwise, false.
	 */
	@Override
	public boolean containsName(SqlIdentifier name) {
		return resolver.isKnown(name);
	}

	/**
	 * Get the callback writer used to process the attached binary data.
	 * 
	 * @return The writer instance to be used for processing attachments.
	 */
	@Override
	public BlockWriter getOptions() {
		return blockWriter;
	}

	/**
	 * Resolves the collection for a table.
	 * 
	 * @param name
	 *            An identifier for a table.
	 * @return A ParameterList.
	 */
	@Override
	public ParameterList getCursorFor(SqlIdentifier name) {
		return resolver.resolveName(name);
	}

	/**
	 * Looks up a section of rows for a table.
	 * 
	 * @param name
	 *            An identifier for a table.
	 * @param start
	 *            The starting position.
	 * @return A dictionary mapping a column to its type information.
	 */
	@Override
	public TreeMap<ConnectionHandle2, ColumnType> loadSection(SqlIdentifier name,
			int start) throws Exception {
		List<TreeNode3> pending = this.getPending();
		return resolver.lookupRows(pending, name, start);
	}

	private static final Object MARKER = new Object();

	/**
	 * Creates query information for a selected item.
	 * 
	 * @param name
	 *            An identifier for a table.
	 * @param findFirst
	 *            Specifies whether to expand the source into its tables.
	 * @param cursor
	 *            An optional listener notified of the built query.
	 * @return The query settings for the selection.
	 */
	@Override
	public SqlStatement resolveEntry(SqlIdentifier name, boolean findFirst,
			Statement3 cursor) throws Exception {
		ArrayList<SqlIdentifier> fromItems = new ArrayList<SqlIdentifier>();
		List<ConnectionHandle2> cols = this.collectSourceColumns(name, fromItems,
				findFirst);
		StringBuilder fsQuery = new StringBuilder();

		fsQuery.append("SELECT ");
		// An empty column list or any "*" column produces "[*]"; functions and bound columns are
		// still listed after it.
		boolean flag = cols.size() == 0;
		boolean flag2 = false;

		for (ConnectionHandle2 con : cols) {
			flag = flag || (StringUtil2.equalsIgnoreCase(con.getText(), "*"));
			flag2 = flag2 || (con.isFunction() || con.isBound());
		}

		boolean flag3 = false;

		if (flag) {
			fsQuery.append("[*]");
			flag3 = true;
		}

		if (!(flag) || (flag2)) {
			for (ConnectionHandle2 con : cols) {
				if (flag && !(con.isFunction()) && !(con.isBound())) {
					continue;
				}

				if (flag3) {
					fsQuery.append(", ");
				}

				fsQuery = con.appendTo(fsQuery);
				flag3 = true;
			}
		}

		fsQuery.append(" FROM ");

		// With findFirst, the query reads from the quoted parent of the name instead of the name
		// itself.
		if (findFirst) {
			fsQuery.append(SqlBuilder.current().quoteName(name.getParent()));
		} else {
			fsQuery = this.appendFromItem(fsQuery, name);
		}

		String sort = this.buildSql(fromItems);
		fsQuery.append(" ").append(sort);
		SqlStatement qb = SqlStatement.parse(fsQuery.toString());

		if (cursor != null) {
			cursor.onStatement(qb);
		}

		return qb;
	}

	// // // // // // // // // // // // // // // // private data // // // // // // // // // // // // // // //

	private boolean readOnly = false;

	private TreeMap<String, ColumnSet> columnSets;

	private List<TreeNode3> nodes;

	private int visibleCount = 0;

	private List<TreeNode3> leftColumns = new ArrayList<TreeNode3>();

	private List<TreeNode3> rightColumns = new ArrayList<TreeNode3>();

	private boolean trackExpansion = false;

	private DriverConfig formatter;

	private HashMap<Integer, List<SqlIdentifier>> paramsByIndex = new HashMap<Integer, List<SqlIdentifier>>();

	private SelectResolver resolver;

	private BlockWriter blockWriter;

	private int offset = 0;

	private int limit = 0;
}

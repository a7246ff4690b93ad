/*
 * Turns the parsed clauses of a select query into expression nodes, finds the column references
 * inside them, binds each column to a table and registers it in a column map keyed by qualified
 * name. collectConditions drives the work in a fixed order: the join chain with its ON conditions,
 * then the select list, the filter, the sort and fetch lists, the key info, and finally limit and
 * offset. emit runs later. It expands star columns, checks the grouping rules on a per-table view
 * of the map, and passes that view and the resolved flag to the options object. The map and the
 * resolved flag are state shared across these steps, and clearList empties the map.
 */
package GardeZa;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;

/**
 * Resolves the columns used in the clauses of a query and validates them against the query's tables
 */
public class ClauseResolver extends NodeTree<ConfigSource>
{
	/**
	 * Every registered column ends up here, grouped under a case-insensitive "description.name"
	 * key. registerColumn and expandStarColumns fill it, and assignConditions removes columns that
	 * duplicate a matched where node.
	 */
	private ColumnMap columnMap = new ColumnMap();

	/**
	 * Passed to the sub-query nodes this resolver creates. The nested resolver built for a
	 * sub-query condition gets null here.
	 */
	private ProtocolHandler context;
	/**
	 * Reset to false at the start of assignConditions, and handed to options.setAttributes in emit
	 * together with the column view.
	 */
	boolean resolved = false;	// set when ORDER BY has aggregates or a node without a match among the where nodes

	ClauseResolver(ConfigSource dataReader, ProtocolHandler context, AbstractFieldNode source, NodeTree<ConfigSource> parent)
	{
		// The children are cleared right after the base constructor, so the node tree starts empty
		// before any clause is built.
		super(dataReader, source, parent);
		this.clearChildren();
		this.context = context;
	}

	public static boolean isFunctionName(String name)
	{
		// Ten aggregate names are recognised. buildClause upper-cases the name first and turns a
		// match into an AggregateColumn instead of looking it up as a scalar function.
		return NameUtil.sameName(name, FunctionNames.AVG) || NameUtil.sameName(name, FunctionNames.COUNT) || NameUtil.sameName(name, FunctionNames.COUNT_BIG) ||
			NameUtil.sameName(name, FunctionNames.MIN) || NameUtil.sameName(name, FunctionNames.MAX) || NameUtil.sameName(name, FunctionNames.SUM) ||
			NameUtil.sameName(name, FunctionNames.VAR) || NameUtil.sameName(name, FunctionNames.STDEV) || NameUtil.sameName(name, FunctionNames.STDEVP) ||
			NameUtil.sameName(name, FunctionNames.VARP);
	}

	public static void throwDuplicateColumn(String column, TableRef table) throws Exception
	{
		// The table part is added only when a table with a plain name is known. For example,
		// column "id" and table "orders" give "Column 'id' was specified multiple times for
		// 'orders'", while a null table gives just the first part.
		String s = "Column '" + column + "' was specified multiple times" + ((table == null || table.plainName() == null)? "" : " for '" + table.plainName() + "'");
		throw new Exception(s);
	}

	private static void throwUnknownTable(String table, Exception e) throws Exception
	{
		String s = "Unknown table '" + table + "'";
		throw new Exception(s, e);
	}

	private static void throwStarMisplaced(TreeNode node) throws Exception
	{
		// The loop climbs to the outermost ancestor, because that node's label names the clause
		// that holds the star.
		JoinKey p = (node == null)? null : node.getParent();

		if (p != null)
			for (; p.getParent() != null; p = p.getParent())
				;

		throw new Exception("* cannot be put into clause " + p.getLabel());
	}

	private static void throwUnknownColumn(TreeNode column, Exception e) throws Exception
	{
		// ".." stands in for the name when no column is given. With a parent chain, the message
		// ends with the label of the outermost ancestor, so it names the clause rather than the
		// nearest expression.
		String name = (column == null)? ".." : column.getName();
		JoinKey p = (column == null)? null : column.getParent();

		if (p != null) {
			for (; p.getParent() != null; p = p.getParent())
				;

			throw new Exception("Unknown column name '" + name + "'" + " in " + p.getLabel(), e);
		} else {
			throw new Exception("Unknown column name '" + name + "'", e);
		}
	}

	private static void throwNotInGroupBy(String column, String clause) throws Exception
	{
		StringBuilder sb = new StringBuilder();

		sb.append("Column or expression '").append(column).append("' is invalid in the ");
		sb.append(clause).append(" clause because it is not contained in either an aggregate function or the GROUP BY clause.");

		throw new Exception(sb.toString());
	}

	/**
	 * Converts columns specified by wildcard * into list of actual column names.
	 */
	private void expandStarColumns(ColumnMap dest, ColumnMap tables, int oldEntryCount) throws Exception
	{
		// For each column in dest: a bare "*" is replaced, for every table entry, by that entry's
		// first non-read-only node; a qualified name found in tables gets that entry's visible
		// nodes appended as children. Afterwards every read-only column of tables is copied into
		// dest. An entry with more than one visible column cannot be expanded unambiguously and
		// raises the duplicate-column error.
		String cn, alias, name;

		// emit passes null here when there is no copy, and then nothing is expanded.
		if (dest == null)
			return;

		// The columns are copied out first because the loop below removes columns from dest and
		// adds columns to it, and changing the TreeMap while iterating its values would make the
		// iterator fail.
		ArrayList<TreeNode> starColumns = new ArrayList<TreeNode>();

		for (ColumnMap.ColumnEntry entry: dest.values())
			for (TreeNode starColumn: entry.getColumns())
				starColumns.add(starColumn);

		for (TreeNode starColumn : starColumns) {
			cn = starColumn.getName();
			alias = starColumn.getKind().getTableName();

			if (cn.equals("*")) {
				for (ColumnMap.ColumnEntry entry : tables.values()) {
					if (entry.hasMultipleVisible()) {
						throwDuplicateColumn(starColumn.getName(), starColumn.getKind());
					}

					// The star's flags become the sort key, so the substituted column takes the
					// star's place in the ordering.
					int sortKey = starColumn.getFlags();

					dest.removeColumn(starColumn);

					for (TreeNode node : entry.getColumns()) {
						if (node.isReadOnly())
							continue;

						dest.addColumn(node.getIndex(), sortKey++, node);
						break;
					}
				}

				continue;
			}

			// Built in the same alias.column form as the map keys, so "o" and "id" look up "o.id"
			// in tables.
			name = alias + "." + cn;

			if (tables.containsKey(name)) {
				ColumnMap.ColumnEntry entry = tables.get(name);

				if (entry.hasMultipleVisible()) {
					throwDuplicateColumn(starColumn.getName(), starColumn.getKind());
				}

				for (TreeNode node: entry.getColumns()) {
					if (node.isReadOnly())
						continue;

					starColumn.append(node);
				}
			}
		}

		// Read-only columns get sort key -1, so nextSortKey gives them Integer.MAX_VALUE when
		// their flags mark them read-only, grouped or ordered, and a fresh generated key
		// otherwise.
		for (ColumnMap.ColumnEntry entry : tables.values()) {
			for (TreeNode node: entry.getColumns()) {
				if (!node.isReadOnly())
					continue;

				dest.addColumn(node.getIndex(), -1, node);
			}
		}
	}

	private void registerColumn(TreeNode column) throws Exception
	{
		// Only a column already bound to a table may be registered. resolveColumn binds unbound
		// columns before it gets here.
		Check2.assertTrue(column.getKind() != null);

		// This resolver's depth is the depth priority, and -1 lets the map choose the sort key.
		columnMap.addColumn(this.depth(), -1, column);
	}

	protected void resolveColumn(TreeNode column, ArrayList<TableRef> tables) throws Exception
	{
		// A column without a table is bound by these rules. With no tables it is unknown. With one
		// table, or when it is nullable, it takes the first table. With several tables a "*"
		// splits into one child per leaf table, and any other name is ambiguous and raises the
		// duplicate-column error. For example, "*" over tables a and b creates two children, bound
		// to a and b.
		Check2.assertTrue(column != null);
		// Only constants may have an empty name.
		Check2.assertTrue(column.isConstant() || !NameUtil.isEmpty(column.getName()));

		if (column.getKind() == null) {
			String tablePrefix = column.getName();

			if (tables.size() == 0) {
				throwUnknownColumn(column, null);
			} else if (tables.size() > 1 && !column.isNullable()) {
				if (tablePrefix.equalsIgnoreCase("*")) {
					for (TableRef tableName : tables) {
						for (TableRef cf : flattenJoin(tableName)) {
							// Each child is registered on its own. The star node itself is not
							// registered, which is why this branch returns early.
							TreeNode sc = column.insertChild(column.getIndex(), column.getType());

							sc.setKind(cf);
							registerColumn(sc);
						}
					}

					return;
				}
				throwDuplicateColumn(tablePrefix, null);
			} else {
				column.setKind(tables.get(0));
			}
		}

		registerColumn(column);
	}

	private static void collectLeaves(List<TableRef> leaves, TableRef cf)
	{
		// Depth first: a table with a row source first collects the leaves of the table it joins
		// to. Then a nested reference is followed; a sub-query, or a table with neither nested
		// reference nor sub-query, is a leaf. When both a nested reference and a sub-query exist,
		// the nested reference wins.
		if (cf.hasRowSource()) {
			collectLeaves(leaves, cf.getJoin().getTable());
		}

		TableRef lc = cf.getNested();
		ObjectStatement snq = cf.getSubquery();

		if (lc == null && snq == null) {
			leaves.add(cf);
			return;
		} else if (lc != null) {
			cf = lc;
		} else if (snq != null) {
			leaves.add(cf);
			return;
		}

		collectLeaves(leaves, cf);
	}

	/**
	 * Flattens join tables and collect leaf table references
	 *
	 * @return List of leaf tables
	 */
	public static List<TableRef> flattenJoin(TableRef scs)
	{
		// A table without a nested reference is its own single leaf. Otherwise the leaves come
		// from the nested reference only.
		List<TableRef> result = new ArrayList<TableRef>();

		if (scs.getNested() != null) {
			collectLeaves(result, scs.getNested());
		} else {
			result.add(scs);
		}

		return result;
	}

	/**
	 * Creates SQL expression nodes from parser objects.
	 */
	private StepCursor buildClause(NamedEntity clause, JoinKey bindNode, boolean server, List<TableRef> tables) throws Exception
	{
		// setValueFlag is set only when the function becomes an OverloadGroup; it then makes the
		// arguments be built with a null bind node.
		StepCursor node;
		int setValueFlag = 0;

		if (clause instanceof FunctionSymbol) {
			FunctionSymbol fromRef = (FunctionSymbol)clause;
			String name = fromRef.getPrimaryName();
			ScalarFunction functionDef = null;

			// Upper-casing gives the aggregate test and the function lookup one spelling to work
			// with.
			if (name != null)
				name = name.toUpperCase();

			if (ClauseResolver.isFunctionName(name)) {
				node = new AggregateColumn(fromRef, bindNode);
			} else if (NameUtil.sameName(name, "DISTINCT")) {
				node = new DistinctExpr(fromRef, bindNode);
			} else if (NameUtil.sameName(name, OperatorExpr.NAME)) {
				node = new OperatorExpr(name, bindNode);
			} else {
				functionDef = getValue().getFunction(name);

				// A name that is neither an aggregate, DISTINCT nor the operator must be a known
				// function.
				Check2.assertTrue(functionDef != null);

				if (functionDef != null)
					FormulaFunction.checkArguments(functionDef, fromRef);

				// A pass-through function runs on the server against a single table. Its arguments
				// are built only to collect the table aliases they use.
				if (functionDef != null && functionDef.isPassThrough()) {
					HashMap<String, TableRef> aliases = new HashMap<String, TableRef>();

					for (Node n : fromRef.getArguments())
						collectAliases(buildExpression(n, fromRef.getAlias(), null, null, server, tables), aliases);

					// The aliases are upper-cased keys, so "a.x" and "A.y" count as one table.
					// f(a.x, b.y) gives two aliases and is rejected.
					if (aliases.size() > 1) {
						throw new Exception("Statement clause with server-side function is not supported: " + DialectFactory.getDefault().formatNode(fromRef)
						);
					}

					// With no alias, the expression node gets a null table. Otherwise it takes the
					// only entry.
					TableRef table = null;

					for (TableRef calias: aliases.values()) {
						table = calias;
						break;
					}

					return new ExpressionNode(fromRef, bindNode, table);
				}

				// A function standing in the select list, or as the argument of one, is evaluated
				// per row as it is in the other clauses.
				boolean binary = bindNode == null || bindNode instanceof ArrayExpression2 || (bindNode instanceof OperatorExpr || bindNode.isSigned() || bindNode.isReadOnly() || bindNode.isInGroupBy() || bindNode.isInOrderBy());

				if (binary) {
					node = new ArrayExpression2(fromRef, name, bindNode, functionDef);
				} else {
					// Any other non-aggregate function becomes an OverloadGroup, and its arguments
					// are then built with no bind node.
					node = new OverloadGroup(name, bindNode);
					setValueFlag = 1;
				}
			}

			// Each argument is built with the function's alias as op, and under the new node
			// unless the flag is set.
			for (Node n : fromRef.getArguments())
				node.replaceArgument(null, buildExpression(n, fromRef.getAlias(), (setValueFlag != 0)? null : node, null, server, tables));

			return node;
		}

		// Without a function, an item that wraps another node is built from that node and keeps
		// the item's alias.
		Node superType = clause.getSuperType();

		// A select item's sub-query (IdentityItem) is a value, not an EXISTS-style condition.
		if (superType instanceof WrapperNode)
			return buildColumnRef((WrapperNode) superType, clause.getAlias(), bindNode);
		if (superType != null) {
			return buildExpression(superType, clause.getAlias(), bindNode, null, server, tables);
		}

		// A typed item becomes a value bound to the item's own table.
		if (clause instanceof TypedFunctionItem) {
			return new ValueExpr(clause, bindNode, clause.getTable());
		}

		throw new Exception("Not supported clause: " + clause.getPrimaryName());
	}

	private void collectAliases(JoinKey node, HashMap<String, TableRef> aliases) throws Exception
	{
		// Arguments are visited before the node itself. Every column bound to a table whose alias
		// is not the tag prefix records that table under the upper-cased alias, and later columns
		// overwrite earlier ones with the same key.
		TableRef cf;

		if (node.getChildren() != null) {
			for (StepCursor n: node.getArguments())
				collectAliases(n, aliases);
		}

		if (node instanceof TreeNode) {
			cf = ((TreeNode)node).getKind();
			if (cf != null) {
				String alias = cf.getAlias();

				if (alias != null && !alias.equalsIgnoreCase(AbstractColumn.TAG_PREFIX))
					aliases.put(alias.toUpperCase(), cf);
			}
		}
	}

	/**
	 * Creates SQL boolean expression nodes from parser objects.
	 */
	private StepCursor buildCondition(BaseExpression condition, String op, JoinKey bindNode, JoinRef parent, boolean server, List<TableRef> tables) throws Exception
	{
		// Each condition node becomes the bind node of its own operands, so column lookups below
		// can see which clause they sit in.
		if (condition instanceof LogicalExpression) {
			LogicalExpression2 expr = new LogicalExpression2((LogicalExpression)condition, bindNode, parent, server);

			expr.setLeft(buildExpression(((LogicalExpression) condition).getLeft(), null, expr, null, server, tables));
			expr.setRight(buildExpression(((LogicalExpression) condition).getRight(), null, expr, null, server, tables));

			return expr;
		} else if (condition instanceof ComparisonExpression) {
			WhereCondition comparison = new WhereCondition((ComparisonExpression)condition, bindNode, parent, server);
			Node l = ((ComparisonExpression)condition).getLeft();
			Node r = ((ComparisonExpression)condition).getRight();

			// A comparison missing one side gets a boolean true constant there, so both sides are
			// always built and set.
			if (l == null && r != null) {
				l = new CellReference(DataType.BOOLEAN, "true");	// dummy node
			}

			if (r == null && l != null) {
				r = new CellReference(DataType.BOOLEAN, "true");	// dummy node
			}

			StepCursor lc = buildExpression(l, null, comparison, null, server, tables);
			StepCursor rc = buildExpression(r, null, comparison, null, server, tables);

			comparison.setLeft(lc);
			comparison.setRight(rc);

			return comparison;
		} else if (condition instanceof NegatedCriteria) {
			ExistsExpr unaryExpr = new ExistsExpr((NegatedCriteria)condition, bindNode, parent, server);
			StepCursor expr = buildExpression(((NegatedCriteria)condition).getOperand(), null, unaryExpr, parent, server, tables);

			unaryExpr.addChild(null, expr);

			return unaryExpr;
		} else if (condition instanceof WrapperNode) {
			ObjectStatement snq = ((WrapperNode)condition).getInner();
			// A sub-query condition is resolved by a fresh resolver into its own options object.
			// applyEdit runs before its connection info is read.
			ClauseResolver inner = new ClauseResolver(getValue(), null, snq, null);
			DataSource3 join = new OptionsImpl();
			inner.build(join);
			join.applyEdit(null, null, null);

			List<TreeNode> refColumns = new ArrayList<TreeNode>();

			// For each outer table, the inner columns found under that table's alias become the
			// correlation columns passed to the join node.
			for (TableRef cf : tables) {
				for (TreeNode ip : join.getConnectionInfo().findEntries(cf.getAlias()))
					refColumns.add(ip);
			}

			WrapperNode innerColumn = new WrapperNode((AbstractRowSource) snq);
			JoinExpr joinExpr = new JoinExpr((SelectQuery) this.getSource(), innerColumn, refColumns, op, bindNode, context, getValue());

			return joinExpr;
		}

		throw new Exception("Expression is not supported by condition clause: " + condition.toString());
	}

	/**
	 * Creates SQL nodes from parser object.
	 */
	private StepCursor buildExpression(Node value, String op, JoinKey bindNode, JoinRef parent, boolean server, List<TableRef> tables) throws Exception
	{
		// The order of tests matters. Null becomes a null constant first, and named items are
		// caught before the general expression test. A sub-query under a comparison skips the
		// condition path and becomes a value. Constants, select sub-queries and IN lists follow,
		// and anything else is rejected.
		StepCursor node;

		if (value == null)
			value = new CellReference(Value.nullValue());

		if (value instanceof NamedEntity) {

			node = buildClause((NamedEntity)value, bindNode, server, tables);
			return node;

		} else if (value instanceof BaseExpression && !(value instanceof WrapperNode && bindNode instanceof WhereCondition)) {
			// A sub-query that a comparison reads is a value, built below; elsewhere it is a condition.
			node = buildCondition((BaseExpression)value, op, bindNode, parent, server, tables);
			return node;
		} else if (value instanceof CellReference) {

			node = new ConstantExpr((CellReference)value, bindNode, op);
			return node;

		}

		if (value instanceof BinaryExpression2) {
			// not handled here
		}

		if (value instanceof WrapperNode && (((WrapperNode) value).getInner() instanceof SelectQuery)) {
			return buildColumnRef((WrapperNode)value, op, bindNode);
		} else if (value instanceof ArrayExpression) {
			return buildInList((ArrayExpression)value, op, bindNode, parent, server, tables);
		}

		throw new Exception("Expression is not supported: " + value.toString());
	}

	private StepCursor buildColumnRef(WrapperNode table, String op, JoinKey bindNode)
	{
		// A bound comparison that takes a list (its condition is a subquery) selects InListCondition. Any
		// other bind node, including null, gives NestedResultNode.
		boolean like = bindNode != null && bindNode instanceof WhereCondition && ((WhereCondition)bindNode).isSubquery();

		if (like)
			return new InListCondition(table, op, bindNode, context, getValue());
		else
			return new NestedResultNode(table, op, bindNode, context, getValue());
	}

	/**
	 * Every list item is built under a single "IN" group, which is also its bind node. An empty
	 * list gives a group with no arguments.
	 */
	private StepCursor buildInList(ArrayExpression node, String op, JoinKey bindNode, JoinRef parent, boolean server, List<TableRef> tables) throws Exception
	{
		Node[] expressions = node.getItems();
		StepCursor inNode = new OverloadGroup("IN", bindNode);

		for (Node exp : expressions) {
			StepCursor child = buildExpression(exp, op, inNode, parent, server, tables);

			inNode.replaceArgument(null, child);
		}

		return inNode;
	}

	/**
	 * Generates column names for target table for particular clause
	 *
	 * @return List of column names for target table.
	 */
	protected ArrayList<TreeNode> expandColumns(JoinKey parent, CloneableList<NamedEntity> fromClauses, JoinRef parent2, boolean server, List<TableRef> tables) throws Exception
	{
		// Columns are collected depth first, children before the node itself. In ORDER BY, GROUP
		// BY or HAVING, a column that names a select item, by a number in ORDER BY or otherwise by
		// alias, is replaced by a freshly built copy of that item. The rebuilt node is expanded
		// again with null clauses, so it is never substituted a second time.
		ArrayList<TreeNode> result = new ArrayList<TreeNode>();

		if (parent == null)
			return result;

		List<StepCursor> children = parent.getArguments();

		if (children != null) {
			// Copied to an array because the recursion may replace arguments of this node while
			// the loop runs.
			StepCursor[] snList = children.toArray(new StepCursor[children.size()]);

			for (StepCursor sn : snList)
				result.addAll(expandColumns(sn, fromClauses, parent2, server, tables));
		}

		if (parent instanceof TreeNode && !(parent instanceof JoinExpr)) {
			TreeNode column = (TreeNode)parent;
			int refIndex = -1;

			if (column.isInOrderBy()) {
				// The number is used directly as the index into fromClauses.
				refIndex = parseIndex(column.getName());
			}

			if (refIndex < 0 && (column.isInOrderBy() || column.isInGroupBy() || column.isInHaving())) {
				refIndex = findClauseIndex(column, fromClauses);
			}

			if (refIndex >= 0) {
				NamedEntity clause = fromClauses.get(refIndex);
				JoinKey child = parent.getParent();

				StepCursor node = buildExpression(clause, clause.getAlias(), child, parent2, server, tables);

				if (child != null) {
					child.replaceArgument(column, node);
				}

				return expandColumns(node, null, parent2, server, tables);
			}

			result.add(column);
		}

		return result;
	}

	private TableRef chainJoinsOf(Statement2 source, TableRef top)
	{
		// Delegates so toCondition can fold comma-listed tables into a join chain.
		return wrapJoinChain(source, top);
	}

	private void addTableSources(Statement2 source, ArrayList<TableRef> tables) throws Exception
	{
		// Resolves the sort and fetch lists through addFromSources.
		addFromSources(source, tables);
	}

	private void addJoinSources(Statement2 source, ArrayList<TableRef> tables) throws Exception
	{
		// Resolves the key info through addWhereSources.
		addWhereSources(source, tables);
	}

	private void applyQueryOptions(Statement2 source, DataSource3 join) throws Exception
	{
		// Copies limit and offset through applyOptions.
		applyOptions(source, join);
	}

	private void expandChain(ArrayList<TableRef> tables) throws Exception
	{
		// An empty list has no join chain, and linkJoinChain requires exactly one starting table.
		if (tables.size() > 0)
			linkJoinChain(tables);
	}

	private void addSourcesFrom(Statement2 source, ArrayList<TableRef> tables) throws Exception
	{
		// Builds and resolves each select item.
		addProjectionItems(source.getFieldList(), tables);
	}

	/**
	 * Finds the select-list clause that a column refers to by its alias.
	 *
	 * @return Index of the clause or -1 if there is none.
	 */
	private int findClauseIndex(TreeNode column, CloneableList<NamedEntity> fromClauses) throws Exception
	{
		if (fromClauses == null)
			return -1;

		// Only a column at the top of its clause, or directly under the clause node, may refer to
		// a select alias. Deeper columns keep their table meaning.
		if (column.getParent() != null && column.getParent().getParent() != null)
			return -1;

		String name = column.getName();
		TableRef table = column.getKind();
		String tableAlias = (table == null)? null : table.getAlias();
		int index = -1;
		int found = -1;

		for (NamedEntity clause : fromClauses) {
			index++;

			// When both the column and the item have table aliases, a match returns at once and a
			// mismatch is skipped. Otherwise a second item with the same alias raises the
			// duplicate error, as with "x AS total" and "y AS total" under ORDER BY total.
			if (NameUtil.sameName(name, clause.getAlias())) {
				if (tableAlias != null) {
					TableRef clauseTable = clause.getTable();

					if (clauseTable != null) {
						String clauseAlias = clauseTable.getAlias();

						if (!NameUtil.isEmpty(clauseAlias)) {
							if (NameUtil.sameName(clauseAlias, tableAlias))
								return index;

							continue;
						}
					}
				}

				if (found >= 0)
					throwDuplicateColumn(name, table);

				found = index;
			}
		}

		return found;
	}

	private int parseIndex(String name) throws Exception
	{
		int refIndex = -1;

		// Only digit strings count. "10" gives 10, while "a1" or "-1" give -1. A digit string
		// beyond the int range makes parseInt throw NumberFormatException.
		if (name != null && name.matches("[0-9]+")) {
			refIndex = Integer.parseInt(name);
		}

		return refIndex;
	}

	private void applyCondition(BaseExpression exp, ArrayList<TableRef> tables, JoinRef parent2, boolean server, CloneableList<NamedEntity> fromClauses) throws Exception
	{
		if (exp == null)
			return;

		// The expression is built with no bind node, aliases are substituted, and every leaf
		// column is bound to a table.
		StepCursor node = buildExpression(exp, null, null, parent2, server, tables);
		// References to select-list clauses are replaced with the clauses themselves
		ArrayList<TreeNode> result = expandColumns(node, fromClauses, parent2, server, tables);

		for (TreeNode c : result) {
			resolveColumn(c, tables);
		}
	}

	private void assignConditions(CloneableList<AbstractItem> whereNodes, CloneableList<SourceSpec> order, ArrayList<TableRef> tables, CloneableList<NamedEntity> fromClauses) throws Exception
	{
		// The list named order is built first, under an OrderByClause whose key map links each
		// built node to its source spec. It is expanded once with the select list to substitute
		// aliases, and its leaf columns are resolved. It is then expanded again without the select
		// list to read the final leaves. Any aggregate among them sets resolved.
		if ((whereNodes == null || whereNodes.size() == 0) && (order == null || order.size() == 0))
			return;

		ArrayList<TreeNode> orderList = null;
		ArrayList<TreeNode> whereList = null;

		OrderByClause orderInnerContext = null;
		OrderByClause whereInnerContext = null;

		resolved = false;

		if (order != null && order.size() > 0) {
			Hashtable<StepCursor, SourceSpec> orderKeys = new Hashtable<StepCursor, SourceSpec>();

			orderInnerContext = new OrderByClause(null, order);

			orderInnerContext.setKeyMap(orderKeys);

			for (SourceSpec o : order) {
				StepCursor node = buildExpression(o.getSource(), null, orderInnerContext, null, false, tables);
				orderInnerContext.replaceArgument(null, node);
				orderKeys.put(node, o);
			}

			ArrayList<TreeNode> innerOrder = expandColumns(orderInnerContext, fromClauses, null, false, tables);

			for (TreeNode column : innerOrder) {
				resolveColumn(column, tables);
			}

			orderList = expandColumns(orderInnerContext, null, null, false, tables);

			for (TreeNode node: orderList) {
				if (node.isSigned()) {
					resolved = true;	// if there are aggregates in the order by node
					break;
				}
			}
		}

		if (whereNodes != null && whereNodes.size() > 0) {
			// The where nodes get the order list only while resolved is still false.
			whereInnerContext = new OrderByClause(whereNodes, (resolved)? null : order);

			for (Node where : whereNodes) {
				StepCursor node = buildExpression(where, null, whereInnerContext, null, false, tables);
				whereInnerContext.replaceArgument(null, node);
			}

			ArrayList<TreeNode> whereExpand = expandColumns(whereInnerContext, fromClauses, null, false, tables);

			for (TreeNode column : whereExpand) {
				resolveColumn(column, tables);
			}

			whereList = expandColumns(whereInnerContext, null, null, false, tables);
		}

		// Every ORDER BY node must match one of the where nodes, otherwise the order stays unresolved
		if (!resolved && orderList != null && whereList != null) {
			List<StepCursor> ordList = orderInnerContext.getArguments();
			List<StepCursor> where = whereInnerContext.getArguments();
			boolean b;

			// Walking ORDER BY from last to first makes its first item the last one moved to the
			// front. For example, order [a, b] with where [b, c, a] moves b, then a, and so leaves
			// a and b leading. A matched order node's columns are removed from the map because the
			// where node already registered them.
			for (int i = ordList.size() - 1; i >= 0; i--) {
				b = false;
				StepCursor column = ordList.get(i);

				for (int j = 0; j < where.size(); j++) {
					StepCursor node = where.get(j);

					if (column.isSameAs(node)) {
						whereInnerContext.moveToFront(node);

						for (TreeNode cn : expandColumns(column, null, null, false, tables)) {
							columnMap.removeColumn(cn);	// remove duplicate column
						}

						orderInnerContext.removeKey(column);
						b = true;
						break;
					}
				}

				// One unmatched order node stops the matching and sets resolved. Earlier order
				// nodes are left as they were.
				if (!b) {
					resolved = true;
					return;
				}
			}
		}
	}

	private void validateGrouping(TreeMap<String, ChildContainer> tables) throws Exception
	{
		// group becomes true once any column is flagged as an aggregate. Each column's top
		// expression is then sorted into the grouping set, the ORDER BY set or the HAVING set.
		// Aggregates and constants need no check.
		boolean group = false;
		Hashtable<StepCursor, StepCursor> selectExpressions = new Hashtable<StepCursor, StepCursor>();
		Hashtable<StepCursor, StepCursor> orderExpressions = new Hashtable<StepCursor, StepCursor>();
		Hashtable<StepCursor, StepCursor> nonaggSelExpressions = new Hashtable<StepCursor, StepCursor>();
		Hashtable<StepCursor, StepCursor> havingExpressions = new Hashtable<StepCursor, StepCursor>();

		for (ChildContainer table : tables.values()) {
			for (TreeNode column : table.getChildren()) {
				group = group || column.isSigned();

				if (NameUtil.sameName(column.getName(), "*")) {
					if (column.isReadOnly() || column.isInGroupBy()) {
						throwStarMisplaced(column);
					}

					if (column.isSigned()) {
						JoinKey g = column;

						while (g.getParent() != null)
							g = g.getParent();

						// A star inside an aggregate is allowed only when the outermost node is a
						// count, so COUNT(*) passes and SUM(*) throws.
						if (g.isSigned() && !((AggregateNode)g).isCount()) {
							throwStarMisplaced(column);
						}
					}
				}

				if (column.isInGroupBy()) {
					if (column.isSigned()) {
						throw new Exception("Cannot use an aggregate in GROUP BY clause");
					}
					addToTable(column, selectExpressions);
				} else if (column.isInOrderBy()) {
					addToTable(column, orderExpressions);
				} else if (column.isSigned() || column.isConstant()) {
					// constants can be used with aggregates
				} else if (column.isReadOnly()) {
					if (column.isInHaving()) {
						addToTable(column, havingExpressions);
					}
				} else {
					addToTable(column, nonaggSelExpressions);
				}
			}
		}

		// ORDER BY is checked against the grouping set only when the query aggregates or groups.
		// HAVING is always checked.
		if (group || selectExpressions.size() > 0) {
			checkClauseColumns(orderExpressions, selectExpressions, "ORDER BY");
		}

		checkClauseColumns(havingExpressions, selectExpressions, "HAVING");
	}

	/**
	 * Climbs to the topmost StepCursor ancestor, so the whole enclosing expression is checked rather
	 * than the bare column.
	 */
	private static void addToTable(TreeNode column, Hashtable<StepCursor, StepCursor> table)
	{
		StepCursor lhv = column;
		JoinKey node = lhv;

		while (node instanceof StepCursor && node.getParent() != null) {
			lhv = (StepCursor) node;
			node = lhv.getParent();
		}

		// The top node is stored as both key and value, so several columns of one expression
		// collapse to a single check.
		table.put(lhv, lhv);
	}

	private static void checkClauseColumns(Hashtable<StepCursor, StepCursor> table, Hashtable<StepCursor, StepCursor> groupingNodes, String clause) throws Exception
	{
		// Aggregate expressions are skipped, and every other top expression must be covered by the
		// grouping set.
		for (StepCursor column : table.keySet()) {
			if (!column.isSigned() && !isCovered(column, groupingNodes)) {
				throwNotInGroupBy(column.getLabel(), clause);
			}
		}
	}

	private static boolean isCovered(JoinKey column, Hashtable<StepCursor, StepCursor> groupingColumns) throws Exception
	{
		// An expression is covered when it matches a grouping node, or when all its non-constant
		// arguments are covered. An expression over a grouped column and a constant passes. A leaf
		// with no arguments that matches nothing fails.
		for (StepCursor gc : groupingColumns.keySet()) {
			if (column.isSameAs(gc)) {
				return true;
			}
		}

		List<StepCursor> children = column.getArguments();

		if (children != null) {
			for (StepCursor arg: children) {
				if (arg.isConstant())
					continue;

				if (!isCovered(arg, groupingColumns)) {
					return false;
				}
			}

			return true;
		}

		return false;
	}

	private TreeMap<String, ChildContainer> leafCondition() throws Exception
	{
		// Returns the cached per-table view of the column map.
		return columnMap.getSourceView();
	}

	/**
	 * Resolves table names for explicit columns and returns a list of actual tables for the clause.
	 *
	 * @return List of actual tables
	 */
	@Override
	protected ArrayList<TableRef> collectConditions(DataSource3 parent, AbstractFieldNode source) throws Exception
	{
		// The order matters. Join conditions are resolved first, then the select list, the filter,
		// ORDER BY and the related nodes, and the key info, which may use select-list aliases.
		// Options come last. DISTINCT is first rewritten, as the normalizer does, into grouping on
		// every selected field.
		if (source instanceof SelectQuery && ((SelectQuery) source).isDistinct())
			ParsedStatement.transformStatement((SelectQuery) source, new CipherException2().set(ExpressionParser.Distinct, true).build());

		// The base class supplies the starting table list, which expandChain extends with the
		// joined tables.
		ArrayList<TableRef> tables = super.collectConditions(parent, source);

		expandChain(tables);
		addSourcesFrom(source, tables);
		applyCondition(source.getFilter(), tables, null, false, null);
		addTableSources(source, tables);
		addJoinSources(source, tables);
		applyQueryOptions(source, parent);

		return tables;
	}

	@Override
	protected void clearList(List<Visitable<ConfigSource>> tables)
	{
		// Emptying the column map as well keeps columns from one build out of the next.
		super.clearList(tables);
		columnMap.clear();
	}

	@Override
	protected void emit(int index, DataSource3 options) throws Exception
	{
		// The copy's map is the destination and this map supplies the tables. Grouping is
		// validated only after the stars are expanded.
		expandStarColumns(copy() == null? null : ((ClauseResolver)copy()).columnMap, columnMap, index);

		this.validateGrouping(this.leafCondition());
		options.setAttributes(leafCondition(), resolved);
	}

	@Override
	protected TableRef toCondition(AbstractFieldNode source)
	{
		// The base result is passed through wrapJoinChain, which may replace it with a join chain.
		TableRef top = super.toCondition(source);
		return chainJoinsOf(source, top);
	}

	/**
	 * Adds and resolves explicit columns to the table
	 */
	protected void addProjectionItems(CloneableList<NamedEntity> fields, ArrayList<TableRef> tables) throws Exception
	{
		// Each select item is built under its own alias, with server set to false, and every leaf
		// column is bound to a table.
		for (NamedEntity fromRef : fields) {
			StepCursor node = buildExpression(fromRef, fromRef.getAlias(), null, null, false, tables);
			ArrayList<TreeNode> result = expandColumns(node, null, null, false, tables);

			for (TreeNode c : result) {
				resolveColumn(c, tables);
			}
		}
	}

	/**
	 * Adds and resolves columns from the ORDER BY clause and the related node list.
	 */
	protected void addFromSources(Statement2 fromStatement, ArrayList<TableRef> tables) throws Exception
	{
		SelectQuery statement = (SelectQuery)fromStatement;

		// getSortKeys supplies the where-node list and fetchRows the order list. The select list
		// resolves aliases. The cast fails for any statement that is not a SelectQuery.
		assignConditions(statement.getSortKeys(), statement.fetchRows(), tables, fromStatement.getFieldList());
	}

	protected void addWhereSources(Statement2 fromStatement, ArrayList<TableRef> tables) throws Exception
	{
		// Key info is built with server set to true, and select aliases in it are substituted.
		applyCondition(((SelectQuery)fromStatement).getKeyInfo(), tables, null, true, fromStatement.getFieldList());
	}

	protected void applyOptions(Statement2 parent, DataSource3 options) throws Exception
	{
		// The limit goes to setTimeout and the offset to setLevel.
		options.setTimeout(((SelectQuery)parent).limitValue());
		options.setLevel(((SelectQuery)parent).offsetValue());
	}

	protected void linkJoinChain(ArrayList<TableRef> tables) throws Exception
	{
		JoinRef current;

		// The join chain must hang off exactly one starting table.
		Check2.assertTrue(tables.size() == 1);

		current = tables.get(0).getJoin();

		// Each joined table is added before its ON condition is resolved, so the condition can
		// bind to every table up to the new one. For a JOIN b JOIN c, the list grows [a] → [a, b]
		// → [a, b, c].
		while (current != null) {
			TableRef cf = current.getTable();
			tables.add(cf);
			applyCondition(current.getCondition(), tables, current, false, null);
			current = cf.getJoin();
		}
	}

	protected TableRef wrapJoinChain(Statement2 statement, TableRef source)
	{
		TableRef next = null;
		SelectQuery stmt = (SelectQuery) statement;
		BaseExpression condition = statement.getFilter();
		CloneableList<TableRef> tables = stmt.getReferences();

		// Only a source with no join and several listed tables is rewritten. The chain is built
		// back to front as INNER joins on copies of the listed tables, and the filter goes only on
		// the first join made. For [a, b, c] that gives a → b → c, with the filter on the b-to-c
		// join.
		if (source.getJoin() == null && tables.size() > 1) {
			JoinRef join;

			next = tables.get(tables.size() - 1);

			for (int i = tables.size() - 2; i >= 0; i--) {
				join = new JoinRef(JoinType.INNER, next, condition, null, 0);

				condition = null;
				TableRef cc = tables.get(i);
				next = new TableRef(cc.getCatalog(), cc.getSchema(), cc.getTableName(), cc.getAlias(), join, null, cc.getSubquery(), null);
			}

			source = next;
		}

		return source;
	}

	public class ColumnList extends ArrayList<TreeNode> implements ChildContainer
	{
		/**
		 * getSize and setSize read and write this stored value, which starts at -1 and is separate
		 * from the list's element count.
		 */
		private int index = -1;

		@Override
		public int getSize()
		{
			return index;
		}

		@Override
		public void setSize(int index)
		{
			this.index = index;
		}

		@Override
		public List<TreeNode> getChildren()
		{
			// Returns the list itself, so callers that change the children change the list.
			return this;
		}

		@Override
		public void addChild(TreeNode child)
		{
			this.add(child);
		}
	}

	/**
	 * A map of the table columns, keyed by table alias and column name.
	 */
	public class ColumnMap extends TreeMap<String, ColumnMap.ColumnEntry>
	{
		/**
		 * Built by getSourceView and dropped by removeColumn.
		 */
		private TreeMap<String, ChildContainer> cachedView = null;
		/**
		 * Generated sort keys step by 10000 from here, so the first is 9999 and the next 19999.
		 */
		private int nextOrder = -1;

		public ColumnMap()
		{
			super(String.CASE_INSENSITIVE_ORDER);
		}

		private int nextSortKey(int sortKey, StepCursor parent)
		{
			// A column whose own flags mark it read-only, grouped or ordered sorts after all
			// others with Integer.MAX_VALUE. A non-negative key is kept as given.
			if (parent != null && (parent.isReadOnly() || parent.isInGroupBy() || parent.isInOrderBy()))
				return Integer.MAX_VALUE;

			if (sortKey >= 0)
				return sortKey;
			else
				return (nextOrder += 10000);
		}

		private String qualifiedName(String colName, String alias)
		{
			return alias + "." + colName;
		}

		public void addColumn(int depthPriority, int nextSortKey, TreeNode column) throws Exception
		{
			// The key joins the column's description and its name with a dot, and the map compares
			// keys without regard to case.
			String name = qualifiedName(column.getName(), column.getDescription());

			ColumnEntry entry;

			if (this.containsKey(name)) {
				entry = this.get(name);
			} else {
				entry = new ColumnEntry();
				this.put(name, entry);
			}

			entry.addEntry(depthPriority, nextSortKey(nextSortKey, column), column);
		}

		public void removeColumn(TreeNode column)
		{
			// The entry is taken from the column's type, and the key is removed once the entry has
			// no columns left.
			ColumnEntry entry = column.getType();
			String name = qualifiedName(column.getName(), column.getDescription());

			Check2.assertTrue(entry != null, "Associated node is not assigned");
			entry.getColumns().remove(column);

			if (entry.getColumns().size() == 0)
				this.remove(name);

			this.cachedView = null;
		}

		/**
		 * Returns a source-based view of the columns, for use with GROUP BY clause
		 *
		 * @return TreeMap of columns arranged by their actual tables.
		 */
		public TreeMap<String, ChildContainer> getSourceView() throws Exception
		{
			if (cachedView != null)
				return cachedView;

			ChildContainer target;
			TreeMap<String, ChildContainer> source = new TreeMap<String, ChildContainer>(String.CASE_INSENSITIVE_ORDER);

			for (ColumnEntry entry : this.values()) {
				for (TreeNode column : entry.getColumns()) {

					// Columns are regrouped by the plain name of their table, without regard to
					// case. The result stays cached until a column is removed.
					String name = column.getKind().plainName();

					if (source.containsKey(name))
						target = source.get(name);
					else {
						target = new ColumnList();
						source.put(name, target);
					}

					target.addChild(column);
				}
			}

			cachedView = source;

			return source;
		}

		/**
		 * @return List of columns
		 */
		public List<TreeNode> getAllColumns()
		{
			// The columns come out flattened in key order.
			List<TreeNode> result = new ArrayList<TreeNode>();

			for (ColumnEntry entry : this.values()) {
				for (TreeNode column : entry.getColumns()) {
					result.add(column);
				}
			}

			return result;
		}

		/**
		 * Stores list of all columns with the same name
		 */
		public class ColumnEntry
		{
			private ArrayList<TreeNode> columns = new ArrayList<TreeNode>();

			public void addEntry(int depthPriority, int sortKey, TreeNode column) throws Exception
			{
				Check2.assertTrue(column != null);

				JoinKey parent = column.getParent();

				// A new node is made from the column and this entry, takes the sort key as its
				// mode, and replaces the column in the column's parent. The entry stores this new
				// node rather than the argument.
				TreeNode entry = column.insertChild(depthPriority, this);

				entry.setMode(sortKey);

				if (parent != null)
					parent.replaceArgument(column, entry);

				columns.add(entry);
			}

			public boolean hasMultipleVisible()
			{
				// Only non-read-only nodes count. Two or more of them make a star expansion
				// ambiguous.
				int count = 0;

				for (TreeNode node : columns) {
					if (!node.isReadOnly())
						count++;
				}

				return count > 1;
			}

			public ArrayList<TreeNode> getColumns()
			{
				// The live list is returned, and removeColumn removes from it directly.
				return columns;
			}
		}
	}
}

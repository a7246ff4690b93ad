package GardeZa;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;

/**
 * Per-table state of a select that is run in memory over the tables of its FROM list: the parts
 * of the WHERE condition that each table's own query can take (as SQL after "SELECT ... FROM
 * table"), the tables known to give no rows, and the equality join conditions between a table
 * and the tables before it, which key the rows of the table for the join.
 */
public class SessionState {

	private int minRow;

	private QueryClauses settings;

	/**
	 * The AND parts of the WHERE condition that name the columns of one or more tables, with the
	 * SQL each gives.
	 */
	private List<Conjunct> conjuncts = new ArrayList<Conjunct>();

	/**
	 * Lowercased aliases of the tables on the side of an outer join that is padded with nulls;
	 * their queries take no WHERE part, since a padded row may still pass the condition.
	 */
	private HashSet<String> paddedAliases = new HashSet<String>();

	/**
	 * The tables of the FROM list in join order.
	 */
	private List<TableRef> tables = new ArrayList<TableRef>();

	/**
	 * The row range passed on by setPageRange: minRow is the most rows to read (-1 for no bound,
	 * 0 when no row is read); every caller passes -1, no bound, for maxRow.
	 */
	public SessionState(int minRow, int maxRow, QueryClauses settings) {
		this.minRow = minRow;
		this.settings = settings;
	}

	/**
	 * Takes the WHERE parts from the root nodes and the join kinds from the tables.
	 */
	public void initialize(List<JoinKey> columns, List<TableRef> tables) throws Exception {
		this.tables = tables;
		for (JoinKey key : columns) {
			// Only the WHERE condition: a join condition carries its table's alias and a HAVING
			// condition is optional.
			if (!(key instanceof NamedElement)) {
				continue;
			}
			NamedElement condition = (NamedElement) key;
			if (condition.hasLabel() || condition.isOptional()) {
				continue;
			}
			List<JoinKey> parts = new ArrayList<JoinKey>();
			splitAnd(condition, parts);
			for (JoinKey part : parts) {
				HashSet<String> aliases = new HashSet<String>();
				collectAliases(part, aliases);
				if (aliases.size() == 0) {
					continue;
				}
				BoolExpr expr = toBoolExpr(part);
				if (expr.getSql() != null || expr.equals(BoolExpr.FALSE_EXPR)) {
					conjuncts.add(new Conjunct(aliases, expr));
				}
			}
		}
		// The join kind of table i is given by the table before it.
		for (int i = 1; i < tables.size(); i++) {
			JoinRef join = tables.get(i - 1).getRowSource();
			if (join == null) {
				continue;
			}
			JoinType type = join.getJoinType();
			if (type == JoinType.LEFT || type == JoinType.FULL) {
				addAliases(tables.get(i), paddedAliases);
			}
			if (type == JoinType.RIGHT || type == JoinType.FULL) {
				for (int j = 0; j < i; j++) {
					addAliases(tables.get(j), paddedAliases);
				}
			}
		}
	}

	/**
	 * True when the table is known to give no rows: no row may be read at all, or its part of the
	 * WHERE condition is always false.
	 */
	public boolean hasTable(TableRef table) {
		if (minRow == 0) {
			return true;
		}
		List<TableRef> list = new ArrayList<TableRef>();
		list.add(table);
		return buildCondition(list).equals(BoolExpr.FALSE_EXPR);
	}

	/**
	 * The parameters of the statement, bound to the query of the table.
	 */
	public ExecutionContext getTable(TableRef table) {
		ExecutionContext context = new ExecutionContext();
		if (settings == null || settings.getSource() == null) {
			return context;
		}
		for (CellReference ref : settings.getSource().getParameters()) {
			context.add(new ParameterDeclaration(ref.getName(), ref.getType().getTypeCode(), ref.getType().getRawValue()));
		}
		return context;
	}

	/**
	 * Keys the rows of the table for the join: each column of the table that its join condition
	 * sets equal to an expression of the tables before it maps to those expressions. The key
	 * columns are copies that read the table's own row, whose values start at index in the joined
	 * row.
	 */
	public TreeMap<TreeNode, FlaggedList> getColumnStats(List<JoinKey> columns, TableRef table, int index) throws Exception {
		TreeMap<TreeNode, FlaggedList> result = new TreeMap<TreeNode, FlaggedList>(new PositionComparator());
		HashSet<String> own = new HashSet<String>();
		addAliases(table, own);
		HashSet<String> outer = new HashSet<String>();
		for (TableRef t : tables) {
			HashSet<String> aliases = new HashSet<String>();
			addAliases(t, aliases);
			if (aliases.equals(own)) {
				break;
			}
			outer.addAll(aliases);
		}
		for (JoinKey key : columns) {
			if (!(key instanceof NamedElement)) {
				continue;
			}
			NamedElement condition = (NamedElement) key;
			if (!condition.hasLabel() || condition.getAlias() == null || !own.contains(condition.getAlias().toLowerCase())) {
				continue;
			}
			List<JoinKey> parts = new ArrayList<JoinKey>();
			splitAnd(condition, parts);
			for (JoinKey part : parts) {
				if (!(part instanceof WhereCondition)) {
					continue;
				}
				WhereCondition comparison = (WhereCondition) part;
				if (comparison.isSubquery() || !comparison.getOperatorType().equals(CompareOperator.EQUAL)) {
					continue;
				}
				addKey(result, comparison.getSource(), comparison.getTarget(), own, outer, index);
				addKey(result, comparison.getTarget(), comparison.getSource(), own, outer, index);
			}
		}
		return result;
	}

	/**
	 * What follows "SELECT ... FROM table" in the query of the tables: the WHERE parts that name
	 * only these tables, or an empty string.
	 */
	public String buildSuffix(List<JoinKey> columns, List<TableRef> tables) throws Exception {
		BoolExpr condition = buildCondition(tables);
		if (condition.getSql() == null) {
			return "";
		}
		return "WHERE " + condition.getSql();
	}

	private BoolExpr buildCondition(List<TableRef> tables) {
		HashSet<String> aliases = new HashSet<String>();
		for (TableRef t : tables) {
			addAliases(t, aliases);
		}
		BoolExpr result = BoolExpr.TRUE_EXPR;
		for (Conjunct part : conjuncts) {
			if (aliases.containsAll(part.aliases) && !containsAny(paddedAliases, part.aliases)) {
				result = result.combine(part.expr, LogicalOperator.And);
			}
		}
		return result;
	}

	/**
	 * A column of the table on one side and an expression of the tables before it on the other
	 * make a key.
	 */
	private void addKey(TreeMap<TreeNode, FlaggedList> result, StepCursor column, StepCursor other,
			HashSet<String> own, HashSet<String> outer, int index) throws Exception {
		if (!(column instanceof TreeNode) || column.getArguments() != null) {
			return;
		}
		TreeNode node = (TreeNode) column;
		if (node.hasExpression() || node.getKind() == null || node.getKind().getAlias() == null
				|| !own.contains(node.getKind().getAlias().toLowerCase()) || node.getFlags() < index) {
			return;
		}
		HashSet<String> aliases = new HashSet<String>();
		collectAliases(other, aliases);
		if (aliases.size() == 0 || !outer.containsAll(aliases)) {
			return;
		}
		TreeNode key = node.createCopy(node.getIndex(), node.getType());
		key.setMode(node.getFlags() - index);
		FlaggedList list = result.get(key);
		if (list == null) {
			list = new FlaggedList(false);
			result.put(key, list);
		}
		list.add(other);
	}

	private static void splitAnd(JoinKey node, List<JoinKey> parts) {
		if (node instanceof LogicalExpression2) {
			LogicalExpression2 logical = (LogicalExpression2) node;
			if (logical.getOperator() == LogicalOperator.And) {
				splitAnd(logical.getSource(), parts);
				splitAnd(logical.getTarget(), parts);
				return;
			}
		}
		parts.add(node);
	}

	/**
	 * The SQL of a condition: comparisons as they give it, AND and OR folded, NOT (ExistsExpr)
	 * negated; any other node is unknown.
	 */
	private BoolExpr toBoolExpr(JoinKey node) throws Exception {
		if (node instanceof WhereCondition) {
			return ((WhereCondition) node).buildSql(settings);
		}
		if (node instanceof LogicalExpression2) {
			LogicalExpression2 logical = (LogicalExpression2) node;
			return toBoolExpr(logical.getSource()).combine(toBoolExpr(logical.getTarget()), logical.getOperator());
		}
		if (node instanceof ExistsExpr && node.getArguments() != null && node.getArguments().size() == 1) {
			return toBoolExpr(node.getArguments().get(0)).negate();
		}
		return BoolExpr.UNKNOWN_EXPR;
	}

	/**
	 * The lowercased aliases of the table columns under the node; constants have none.
	 */
	private static void collectAliases(JoinKey node, HashSet<String> aliases) {
		List<StepCursor> arguments = node.getArguments();
		if (arguments != null) {
			for (StepCursor argument : arguments) {
				collectAliases(argument, aliases);
			}
		}
		if (node instanceof TreeNode) {
			TableRef kind = ((TreeNode) node).getKind();
			String alias = kind == null ? null : kind.getAlias();
			if (alias != null && !alias.equalsIgnoreCase(AbstractColumn.TAG_PREFIX)) {
				aliases.add(alias.toLowerCase());
			}
		}
	}

	private static void addAliases(TableRef table, HashSet<String> aliases) {
		for (TableRef t : ClauseResolver.flattenJoin(table)) {
			if (t.getAlias() != null) {
				aliases.add(t.getAlias().toLowerCase());
			}
		}
	}

	private static boolean containsAny(HashSet<String> set, HashSet<String> items) {
		for (String item : items) {
			if (set.contains(item)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Orders key columns by their index in the table's row.
	 */
	private static class PositionComparator implements Comparator<TreeNode> {
		@Override
		public int compare(TreeNode left, TreeNode right) {
			return left.getFlags() - right.getFlags();
		}
	}

	private static class Conjunct {
		private HashSet<String> aliases;

		private BoolExpr expr;

		Conjunct(HashSet<String> aliases, BoolExpr expr) {
			this.aliases = aliases;
			this.expr = expr;
		}
	}
}

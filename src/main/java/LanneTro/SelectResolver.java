package LanneTro;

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
public class SelectResolver
{
	private int start;

	private QueryClauseTracker tracker;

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
	private List<SqlIdentifier> names = new ArrayList<SqlIdentifier>();

	/**
	 * The row range passed on by setRange: start is the most rows to read (-1 for no bound, 0 when
	 * no row is read); every caller passes -1, no bound, for count.
	 */
	public SelectResolver(int start, int count, QueryClauseTracker tracker)
	{
		this.start = start;
		this.tracker = tracker;
	}

	/**
	 * Takes the WHERE parts from the top-level nodes and the join kinds from the tables.
	 */
	public void initialize(List<TreeNode3> pending, List<SqlIdentifier> names) throws Exception
	{
		this.names = names;
		for (TreeNode3 node : pending)
		{
			// Only the WHERE condition: a join condition carries its table's alias and a HAVING
			// condition is nullable.
			if (!(node instanceof BinaryExpression))
				continue;
			BinaryExpression condition = (BinaryExpression) node;
			if (condition.hasColumnName() || condition.isNullable())
				continue;
			List<TreeNode3> parts = new ArrayList<TreeNode3>();
			splitAnd(condition, parts);
			for (TreeNode3 part : parts)
			{
				HashSet<String> aliases = new HashSet<String>();
				collectAliases(part, aliases);
				if (aliases.size() == 0)
					continue;
				Condition cond = toCondition(part);
				if (cond.getText() != null || cond.equals(Condition.FALSE_COND))
					conjuncts.add(new Conjunct(aliases, cond));
			}
		}
		// The join kind of table i is given by the table before it.
		for (int i = 1; i < names.size(); i++)
		{
			Constraint join = names.get(i - 1).getFunction();
			if (join == null)
				continue;
			JoinType type = join.getJoinType();
			if (type == JoinType.LEFT || type == JoinType.FULL)
				addAliases(names.get(i), paddedAliases);
			if (type == JoinType.RIGHT || type == JoinType.FULL)
			{
				for (int j = 0; j < i; j++)
					addAliases(names.get(j), paddedAliases);
			}
		}
	}

	/**
	 * True when the table is known to give no rows: no row may be read at all, or its part of the
	 * WHERE condition is always false.
	 */
	public boolean isKnown(SqlIdentifier name)
	{
		if (start == 0)
			return true;
		List<SqlIdentifier> list = new ArrayList<SqlIdentifier>();
		list.add(name);
		return buildCondition(list).equals(Condition.FALSE_COND);
	}

	/**
	 * The parameters of the statement, bound to the query of the table.
	 */
	public ParameterList resolveName(SqlIdentifier name)
	{
		ParameterList params = new ParameterList();
		if (tracker == null || tracker.getSource() == null || tracker.getSource().getBindings() == null)
			return params;
		for (ResourceBinding binding : tracker.getSource().getBindings())
			params.add(new ParamValue(binding.getPrefix(), binding.getCount(), binding.getValue().getValue()));
		return params;
	}

	/**
	 * Keys the rows of the table for the join: each column of the table that its join condition
	 * sets equal to an expression of the tables before it maps to those expressions. The key
	 * columns are copies that read the table's own row, whose values start at offset in the
	 * joined row.
	 */
	public TreeMap<ConnectionHandle2, ColumnType> lookupRows(List<TreeNode3> pending, SqlIdentifier name, int offset) throws Exception
	{
		TreeMap<ConnectionHandle2, ColumnType> result = new TreeMap<ConnectionHandle2, ColumnType>(new PositionComparator());
		HashSet<String> own = new HashSet<String>();
		addAliases(name, own);
		HashSet<String> outer = new HashSet<String>();
		for (SqlIdentifier id : names)
		{
			HashSet<String> aliases = new HashSet<String>();
			addAliases(id, aliases);
			if (aliases.equals(own))
				break;
			outer.addAll(aliases);
		}
		for (TreeNode3 node : pending)
		{
			if (!(node instanceof BinaryExpression))
				continue;
			BinaryExpression condition = (BinaryExpression) node;
			if (!condition.hasColumnName() || condition.getColumnName() == null || !own.contains(condition.getColumnName().toLowerCase()))
				continue;
			List<TreeNode3> parts = new ArrayList<TreeNode3>();
			splitAnd(condition, parts);
			for (TreeNode3 part : parts)
			{
				if (!(part instanceof CompareCondition))
					continue;
				CompareCondition comparison = (CompareCondition) part;
				if (comparison.isConstantCondition() || !comparison.getOperator().equals(ComparisonOperator.EQUAL))
					continue;
				addKey(result, comparison.getLeft(), comparison.getRight(), own, outer, offset);
				addKey(result, comparison.getRight(), comparison.getLeft(), own, outer, offset);
			}
		}
		return result;
	}

	/**
	 * What follows "SELECT ... FROM table" in the query of the tables: the WHERE parts that name
	 * only these tables, or an empty string.
	 */
	public String buildSql(List<TreeNode3> pending, List<SqlIdentifier> fromItems) throws Exception
	{
		Condition condition = buildCondition(fromItems);
		if (condition.getText() == null)
			return "";
		return "WHERE " + condition.getText();
	}

	private Condition buildCondition(List<SqlIdentifier> ids)
	{
		HashSet<String> aliases = new HashSet<String>();
		for (SqlIdentifier id : ids)
			addAliases(id, aliases);
		Condition result = Condition.TRUE_COND;
		for (Conjunct part : conjuncts)
		{
			if (aliases.containsAll(part.aliases) && !containsAny(paddedAliases, part.aliases))
				result = result.combine(part.condition, LogicalOp.And);
		}
		return result;
	}

	/**
	 * A column of the table on one side and an expression of the tables before it on the other
	 * make a key.
	 */
	private void addKey(TreeMap<ConnectionHandle2, ColumnType> result, StatusSource column, StatusSource other,
			HashSet<String> own, HashSet<String> outer, int offset) throws Exception
	{
		if (!(column instanceof ConnectionHandle2) || column.getChildren() != null)
			return;
		ConnectionHandle2 node = (ConnectionHandle2) column;
		if (node.isRoot() || node.getRequest() == null || node.getRequest().getAlias() == null
				|| !own.contains(node.getRequest().getAlias().toLowerCase()) || node.getState() < offset)
			return;
		HashSet<String> aliases = new HashSet<String>();
		collectAliases(other, aliases);
		if (aliases.size() == 0 || !outer.containsAll(aliases))
			return;
		ConnectionHandle2 key = node.withParameter(node.getFlags(), node.getParameters());
		key.setTimeout(node.getState() - offset);
		ColumnType list = result.get(key);
		if (list == null)
		{
			list = new ColumnType(false);
			result.put(key, list);
		}
		list.add(other);
	}

	private static void splitAnd(TreeNode3 node, List<TreeNode3> parts)
	{
		if (node instanceof LogicalExpression)
		{
			LogicalExpression logical = (LogicalExpression) node;
			if (logical.getOperator() == LogicalOp.And)
			{
				splitAnd(logical.getLeft(), parts);
				splitAnd(logical.getRight(), parts);
				return;
			}
		}
		parts.add(node);
	}

	/**
	 * The SQL of a condition: comparisons as they give it, AND and OR folded, NOT negated; any
	 * other node is unknown.
	 */
	private Condition toCondition(TreeNode3 node) throws Exception
	{
		if (node instanceof CompareCondition)
			return ((CompareCondition) node).toSql(tracker);
		if (node instanceof LogicalExpression)
		{
			LogicalExpression logical = (LogicalExpression) node;
			return toCondition(logical.getLeft()).combine(toCondition(logical.getRight()), logical.getOperator());
		}
		if (node instanceof NotExpression && node.getChildren() != null && node.getChildren().size() == 1)
			return toCondition(node.getChildren().get(0)).negate();
		return Condition.UNKNOWN_COND;
	}

	/**
	 * The lowercased aliases of the table columns under the node; constants have none.
	 */
	private static void collectAliases(TreeNode3 node, HashSet<String> aliases)
	{
		List<StatusSource> children = node.getChildren();
		if (children != null)
		{
			for (StatusSource child : children)
				collectAliases(child, aliases);
		}
		if (node instanceof ConnectionHandle2)
		{
			SqlIdentifier request = ((ConnectionHandle2) node).getRequest();
			String alias = request == null ? null : request.getAlias();
			if (alias != null && !alias.equalsIgnoreCase(AbstractValueNode.constMarker))
				aliases.add(alias.toLowerCase());
		}
	}

	private static void addAliases(SqlIdentifier name, HashSet<String> aliases)
	{
		for (SqlIdentifier id : SelectBuilder.expandSources(name))
		{
			if (id.getAlias() != null)
				aliases.add(id.getAlias().toLowerCase());
		}
	}

	private static boolean containsAny(HashSet<String> set, HashSet<String> items)
	{
		for (String item : items)
		{
			if (set.contains(item))
				return true;
		}
		return false;
	}

	/**
	 * Orders key columns by their index in the table's row.
	 */
	private static class PositionComparator implements Comparator<ConnectionHandle2>
	{
		@Override
		public int compare(ConnectionHandle2 left, ConnectionHandle2 right)
		{
			return left.getState() - right.getState();
		}
	}

	private static class Conjunct
	{
		private HashSet<String> aliases;

		private Condition condition;

		Conjunct(HashSet<String> aliases, Condition condition)
		{
			this.aliases = aliases;
			this.condition = condition;
		}
	}
}

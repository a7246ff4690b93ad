/*
 * Builds an expression-node tree for a parsed grouped SELECT statement and binds each column
 * reference in it to one of the statement's FROM sources. collectNodes fixes the order of work:
 * the join chain is expanded first, because that adds the joined tables to the source list. Then
 * the select list is bound, followed by the WHERE condition, the grouping and ordering lists and
 * the HAVING condition, and finally limit and offset are copied to the session. Every bound column
 * goes into one ColumnIndex shared by all clauses. On visit, that index is merged into the
 * delegate builder's index, the grouped columns are checked against the GROUP BY rules, and the
 * groups and the conflict flag are handed to the session.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;

/**
 * Specialises ElementNode for RedisSession so that column binding and group validation hook into
 * its collectNodes, clearList and visit steps.
 */
public class SelectBuilder extends ElementNode<RedisSession> {
	/**
	 * Holds every column node bound by this builder, keyed case-insensitively. clearList empties
	 * it, and visit merges it into the delegate builder's index.
	 */
	private ColumnIndex columns = new ColumnIndex();
	private ExecModel executor;
	/**
	 * Set by resolveOrdering and passed to session.applyChanges in visit. It is reset at the start
	 * of every resolveOrdering call that has something to order.
	 */
	boolean conflict = false;
	
	SelectBuilder(RedisSession session, ExecModel executor, AbstractStatement statement, ElementNode<RedisSession> parent) {
		super(session, statement, parent);
		clearChildren();
		this.executor = executor;
	}

	/**
	 * Compares the name case-insensitively against the ten aggregate names, so "count" and "COUNT"
	 * both match.
	 */
	public static boolean isAggregateName(String name) {
		return StringUtils.equalsIgnoreCase(name, AggregateFunction.AVG_NAME) ||
			StringUtils.equalsIgnoreCase(name, AggregateFunction.COUNT_NAME) ||
			StringUtils.equalsIgnoreCase(name, AggregateFunction.COUNT_BIG_NAME) ||
			StringUtils.equalsIgnoreCase(name, AggregateFunction.MIN_NAME) ||
			StringUtils.equalsIgnoreCase(name, AggregateFunction.MAX_NAME) ||
			StringUtils.equalsIgnoreCase(name, AggregateFunction.SUM_NAME) ||
			StringUtils.equalsIgnoreCase(name, AggregateFunction.VAR_NAME) ||
			StringUtils.equalsIgnoreCase(name, AggregateFunction.STDEV_NAME) ||
			StringUtils.equalsIgnoreCase(name, AggregateFunction.STDEVP_NAME) ||
			StringUtils.equalsIgnoreCase(name, AggregateFunction.VARP_NAME);
	}

	/**
	 * Always throws. The " for 'x'" suffix is added only when a source is given and it has a
	 * qualified name.
	 */
	public static void throwDuplicateColumn(String columnName, SqlIdentifier source) throws Exception {
		throw new Exception("Column '" + columnName + "' was specified multiple times" +
			(source != null && source.getQualifiedName() != null? 
			" for '" + source.getQualifiedName() + "'" : ""));
	}
	
	private static void throwUnknownTable(String tableName, Exception innerException) throws Exception {
		throw new Exception("Unknown table '" + tableName + "'", innerException);
	}
	
	/**
	 * Climbs the duplicate() links from the node to the topmost node and names that node as the
	 * clause in the message.
	 */
	private static void throwStarMisplaced(ConnectionHandle2 node) throws Exception {
		TreeNode3 last = node == null? null : node.duplicate();
		if(last != null)
			while(last.duplicate() != null)
				last = last.duplicate();
		throw new Exception("* cannot be put into clause " + last.getName());
	}
	
	/**
	 * With no node, the column is shown as "..". When the node has no ancestor, the "in <clause>"
	 * part is left out. Otherwise the topmost ancestor's name is used as the clause.
	 */
	private static void throwUnknownColumn(ConnectionHandle2 node, Exception innerException) throws Exception {
		String text = node == null? ".." : node.getName2();
		TreeNode3 last = node == null? null : node.duplicate();
		if(last != null) {
			while(last.duplicate() != null)
				last = last.duplicate();
			throw new Exception("Unknown column name '" + text + "'" + "in " + last.getName(), innerException);
		} else 
			throw new Exception("Unknown column name '" + text + "'", innerException);
	}

	private static void throwNotInGroupBy(String name, String clause) throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append("Column or expression '").append(name).append("' is invalid in the ")
		.append(clause).append(" clause because it is not contained in either an aggregate function or the GROUP BY clause.");
		throw new Exception(sb.toString());
	}
	
	/**
	 * Folds this builder's columns (childColumns) into the delegate's index. Each "*" in the
	 * parent index is replaced by the non-open nodes of the child entries. Each named parent
	 * column copies from the child entry whose key matches its alias and name. Finally every open
	 * child node is added to the parent. Nothing happens when there is no parent index.
	 */
	private void mergeColumns(ColumnIndex parentColumns, ColumnIndex childColumns, int priority) throws Exception {
		if(parentColumns == null)
			return;
		// Takes a snapshot of the parent nodes first, because the loop below removes from and adds
		// to parentColumns while it runs.
		ArrayList<ConnectionHandle2> oldNodes = new ArrayList<ConnectionHandle2>(); 
		for(ColumnIndex.ColumnEntry entry : parentColumns.values())
			for(ConnectionHandle2 current : entry.getNodes())
				oldNodes.add(current);
		for(ConnectionHandle2 parent : oldNodes) {
			String parentName = parent.getName2();
			String alias = parent.getRequest().getColumn();
			if(parentName.equals("*")) {
				for(ColumnIndex.ColumnEntry entry : childColumns.values()) {
					// A child entry with two or more non-open nodes is ambiguous for a star, so it
					// is reported as a duplicate column.
					if(entry.hasMultiple())
						throwDuplicateColumn(parent.getName2(), parent.getRequest());
					int index = parent.getIndex();
					parentColumns.removeNode(parent);
					for(ConnectionHandle2 child : entry.getNodes()) {
						if(!child.isOpen()) {
							// Only the first non-open node of an entry takes the star's place,
							// because of the break.
							parentColumns.add(child.getFlags(), index++, child);
							break;
						}
					}
				}
			} else {
				// Builds the lookup key in the same "prefix.name" shape that ColumnIndex.makeKey
				// produces.
				String key = alias + "." + parentName;
				if(childColumns.containsKey(key)) {
					ColumnIndex.ColumnEntry column = childColumns.get(key);
					if(column.hasMultiple())
						throwDuplicateColumn(parent.getName2(), parent.getRequest());
					for(ConnectionHandle2 child : column.getNodes()) {
						// Because hasMultiple() was false, at most one non-open child is copied
						// into the parent node.
						if(!child.isOpen())
							parent.copyFrom(child);
					}
				}
			}
		}
		// Open child nodes are not matched by name. They are appended with logical index -1, and
		// since they are open, nextPriority gives each of them Integer.MAX_VALUE.
		for(ColumnIndex.ColumnEntry entry : childColumns.values()) {
			for(ConnectionHandle2 current : entry.getNodes()) { 
				if(!current.isOpen())
					continue;
				parentColumns.add(current.getFlags(), -1, current);
			}
		}
	}
	
	
	/**
	 * The node must already carry its source. This builder's depth becomes the actual index, and
	 * -1 leaves the logical index to nextPriority.
	 */
	private void registerNode(ConnectionHandle2 node) throws Exception {
		Assertions.assertTrue(node.getRequest() != null);
		columns.add(depth(), -1, node);
	}
	
	/**
	 * Binds a node that has no source yet. With no sources it reports an unknown column. With
	 * several sources and a node that is not closed, "*" is expanded into one registered copy per
	 * term of expandSources for each source and the original node is not registered, while any
	 * other name is reported as ambiguous. In every other case the node gets the first source. A
	 * closed node with several sources is therefore bound to sources.get(0).
	 */
	protected void bindColumn(ConnectionHandle2 node, ArrayList<SqlIdentifier> sources) throws Exception {
		Assertions.assertTrue(node != null);
		Assertions.assertTrue(node.isRoot() || !StringUtils.isEmpty(node.getName2()));
		if(node.getRequest() == null) {
			String columnName = node.getName2();
			if(sources.size() == 0)
				throwUnknownColumn(node, null);
			if(sources.size() > 1 && !node.isClosed()) {
				if(columnName.equalsIgnoreCase("*")) {
					for(SqlIdentifier source : sources)
						for(SqlIdentifier term : expandSources(source)) {
							ConnectionHandle2 newNode = node.withParameter(node.getFlags(), node.getParameters());
							newNode.setRequest(term);
							registerNode(newNode);
						}
					return;
				} else {
					throwDuplicateColumn(columnName, null);
				}
			}
			node.setRequest(sources.get(0));
		}
		registerNode(node);
	}
	
	/**
	 * Walks the parent chain. At each step, anything reachable through the node's function target
	 * is added first. The walk ends at the first node that has no parent, and that node is added.
	 * A node with a subquery but no parent also ends the walk.
	 */
	private static void flattenSources(List<SqlIdentifier> list, SqlIdentifier source) {
		if(source.hasFunction())
			flattenSources(list, source.getFunction().getTarget());
		SqlIdentifier parent = source.getParent();
		AbstractSelectQuery subquery = source.getSubquery();
		if(parent == null && subquery == null) {
			list.add(source);
			return;
		}
		if(parent != null)
			source = parent;
		else if (subquery != null) {
			list.add(source);
			return;
		}
		flattenSources(list, source);
	}
	
	/**
	 * A source without a parent yields just itself. Otherwise only what its parent chain flattens
	 * to is returned, and the source itself is not included.
	 */
	public static List<SqlIdentifier> expandSources(SqlIdentifier source) {
		List<SqlIdentifier> list = new ArrayList<SqlIdentifier>();
		if(source.getParent() != null)
			flattenSources(list, source.getParent());
		else
			list.add(source);
		return list;
	}

	/**
	 * Turns a named clause into a node. Function calls become an aggregate, DISTINCT, value-of,
	 * server-side reference, FunctionExpression or RuleSequence node. A non-function clause is
	 * built from its wrapped source expression or becomes a ColumnReference. Anything else is
	 * rejected.
	 */
	private StatusSource buildClause(QualifiedObject clause, TreeNode3 parent, boolean injectScheme, List<SqlIdentifier> sourceList) throws Exception {
		if(clause instanceof FunctionCall2) {
			FunctionCall2 call = (FunctionCall2)clause;
			// arguments of a plain rule sequence are built without a parent
			boolean derivedTable = false;
			StatusSource newNode;
			String functionName = call.getName();
			// The upper-cased name is what getSequence is asked for below. A null name stays null
			// and matches no aggregate.
			if(functionName != null)
				functionName = functionName.toUpperCase();
			if(isAggregateName(functionName)) {
				newNode = new AggregateFunction2(call, parent);
			} else if (StringUtils.equalsIgnoreCase(functionName, "DISTINCT")) {
				newNode = new DistinctOperator(call, parent);
			} else if (StringUtils.equalsIgnoreCase(functionName, ValueOfFunction.FUNCTION_NAME)) {
				newNode = new ValueOfFunction(functionName, parent);
			} else {
				Database function = getValue().getSequence(functionName);
				Assertions.assertTrue(function != null);
				if(function != null && function.isServerSide()) {
					HashMap<String, SqlIdentifier> aliases = new HashMap<String, SqlIdentifier>();
					// These argument nodes are built only so their source aliases can be
					// collected; none of them is attached to the result.
					for(AbstractValue innerClause : call.getArguments())
						collectAliases(buildExpression(innerClause, call.getAlias(), null, null, injectScheme, sourceList), aliases);
					// A server-side function may read columns from at most one aliased source,
					// because aliases are upper-cased, a.x and A.y count as one source.
					if(aliases.size() > 1)
						throw new Exception("Statement clause with server-side function is not supported: " + SqlBuilder.current().format(call));
					SqlIdentifier dependency = null;
					// Takes the single alias's source, or leaves null when no argument referred to
					// an aliased source.
					for(SqlIdentifier schema : aliases.values()) {
						dependency = schema;
						break;
					}
					return new RenderableReference(call, parent, dependency);
				}
				// The function is kept as an expression under a value-of parent or a parent in any
				// of the listed states. Otherwise it becomes a RuleSequence whose arguments are
				// built without a parent.
				if(parent != null && 
						(parent instanceof ValueOfFunction || parent.isEnabled() || parent.isOpen()						
								|| parent.isExpanded() || parent.isLocked())) {
					newNode = new FunctionExpression(call, functionName, parent, function);
				} else {
					newNode = new RuleSequence(functionName, parent);
					derivedTable = true;
				}
			}
				
			// Arguments are built in call order. Under a RuleSequence they get a null parent, as
			// the note above says.
			for(AbstractValue innerClause : call.getArguments()) {
				newNode.replaceChild(null, buildExpression(innerClause, call.getAlias(), derivedTable? null : newNode, null, injectScheme, sourceList));
			}
			return newNode;
		}
		// A clause that wraps an expression is built as that expression while keeping the clause's
		// alias.
		AbstractValue internalClause = clause.getSourceObject();
		if(internalClause != null)
			return buildExpression(internalClause, clause.getAlias(), parent, null, injectScheme, sourceList);
		else if(clause instanceof ColumnRef2) {
			return new ColumnReference(clause, parent, clause.getSchema());
		} else
			throw new Exception("Not supported clause: " + clause.getName());
	}

	/**
	 * Walks children before the node itself. Every column node whose source has an alias, other
	 * than the constant marker, is stored under the upper-cased alias, and a later node with the
	 * same alias replaces the earlier entry.
	 */
	private void collectAliases(TreeNode3 node, HashMap<String, SqlIdentifier> aliases) throws Exception {
		if(node.getChildren() != null)
			for(StatusSource child : node.getChildren())
				collectAliases(child, aliases);
		if(node instanceof ConnectionHandle2) {
			SqlIdentifier object = ((ConnectionHandle2)node).getRequest();
			if(object != null) {
				String alias = object.getAlias();
				if(alias == null || alias.equalsIgnoreCase(AbstractValueNode.constMarker))
					return;
				aliases.put(alias.toUpperCase(), object);
			}
				
		}
	}
	
	private StatusSource buildCondition(Expression expression, String alias, TreeNode3 parent, Constraint joinExpansion, boolean injectScheme, List<SqlIdentifier> sourceList) throws Exception {
		if(expression instanceof LogicalExpression2) {
			LogicalExpression node = new LogicalExpression((LogicalExpression2)expression, parent, joinExpansion, injectScheme);
			node.setLeft(buildExpression(((LogicalExpression2)expression).getLeft(), null, node, null, injectScheme, sourceList));
			node.setRight(buildExpression(((LogicalExpression2)expression).getRight(), null, node, null, injectScheme, sourceList));
			return node;
		} else if(expression instanceof BinaryExpression2) {
			CompareCondition node = new CompareCondition((BinaryExpression2)expression, parent, joinExpansion, injectScheme);
			AbstractValue left = ((BinaryExpression2)expression).getLeftValue();
			AbstractValue right = ((BinaryExpression2)expression).getRightValue();
			// A comparison with only one side gets the boolean literal true on the missing side.
			// If both sides are null, they stay null and buildExpression turns each into a NULL
			// literal.
			if(left == null && right != null)
				left = new ResourceBinding(DataType2.BOOLEAN, "true");
			if(right == null && left != null)
				right = new ResourceBinding(DataType2.BOOLEAN, "true");
			StatusSource nodeLeft = buildExpression(left, null, node, null, injectScheme, sourceList);
			StatusSource nodeRight =  buildExpression(right, null, node, null, injectScheme, sourceList);
			node.setLeft(nodeLeft);
			node.setRight(nodeRight);
			return node;
		} else if(expression instanceof NegatedExpression) {
			NotExpression node = new NotExpression((NegatedExpression)expression, parent, joinExpansion, injectScheme);
			node.replaceChild(null, buildExpression(((NegatedExpression)expression).getOperand(), null, node, joinExpansion, injectScheme, sourceList));
			return node;
		} else if(expression instanceof WrapperValue) {
			// A sub-query used as a condition is built by a nested builder, which has no executor,
			// into a fresh QueryPlan. That plan's columns for each outer source alias become the
			// correlated columns of the new node.
			AbstractSelectQuery subquery = ((WrapperValue)expression).getQuery();
			SelectBuilder builder = new SelectBuilder(getValue(), null, subquery, null);
			DataSourceSession node = new QueryPlan();
			builder.process(node);
			node.attach(null, null, null);
			List<ConnectionHandle2> nestedColumns = new ArrayList<ConnectionHandle2>();
			for(SqlIdentifier schema : sourceList)
				for(ConnectionHandle2 column : node.getStatus().getColumns(schema.getAlias()))
					nestedColumns.add(column);
			WrapperValue query = new WrapperValue(subquery);
			return new CorrelatedSubquery((GroupedQuery) getContext(), query, nestedColumns, alias, parent, executor, getValue());
		}
		throw new Exception("Expression is not supported by condition clause: " + expression.toString());
	}

	/**
	 * Dispatches on the value's kind. Order matters: QualifiedObject is tested before Expression.
	 * A WrapperValue whose parent is a CompareCondition skips buildCondition and is built as a
	 * sub-query, but only when its query is a GroupedQuery; otherwise the exception at the end is
	 * thrown.
	 */
	private StatusSource buildExpression(AbstractValue internalClause, String alias, TreeNode3 parent, Constraint joinExpansion, boolean injectScheme, List<SqlIdentifier> sourceList) throws Exception {
		// A missing operand is treated as a NULL literal.
		if(internalClause == null)
			internalClause = new ResourceBinding(ColumnValue.getNull());
		if(internalClause instanceof QualifiedObject)
			return buildClause((QualifiedObject)internalClause, parent, injectScheme, sourceList);
		if(internalClause instanceof ResourceBinding)
			return new BaseOperator((ResourceBinding)internalClause, parent, alias);
		// A sub-query that a comparison reads is a value, built below; elsewhere it is a condition.
		if(internalClause instanceof Expression && !(internalClause instanceof WrapperValue && parent instanceof CompareCondition))
			return buildCondition((Expression)internalClause, alias, parent, joinExpansion, injectScheme, sourceList);
		if(internalClause instanceof BinaryExpr) {
		}
		if(internalClause instanceof WrapperValue 
				&& ((WrapperValue)internalClause).getQuery() instanceof GroupedQuery)
			return buildSubquery((WrapperValue)internalClause, alias, parent);
		if(internalClause instanceof ValueListExpression)
			return buildInList((ValueListExpression)internalClause, alias, parent, joinExpansion, injectScheme, sourceList);
		throw new Exception("Expression is not supported: " + internalClause.toString());
	}

	/**
	 * A comparison that expects a list gets an InListCondition. Every other parent, including
	 * none, gets a single-value node.
	 */
	private StatusSource buildSubquery(WrapperValue subquery, String alias, TreeNode3 parent) {	
		return parent != null && parent instanceof CompareCondition && ((CompareCondition)parent).expectsList()?
				new InListCondition(subquery, alias, parent, executor, getValue()) :
				new SingleValueFunction(subquery, alias, parent, executor, getValue());
	}


	/**
	 * Builds an IN list as a RuleSequence named "IN", with one child per item in item order.
	 */
	private StatusSource buildInList(ValueListExpression items, String alias, TreeNode3 parent, Constraint joinExpansion, boolean injectScheme, List<SqlIdentifier> sourceList) throws Exception {
		AbstractValue[] clauses = items.getItems();
		StatusSource newNode = new RuleSequence("IN", parent);
		for(AbstractValue child : clauses) {
			newNode.replaceChild(null, buildExpression(child, alias, newNode, joinExpansion, injectScheme, sourceList));
		}
		return newNode;
	}

	/**
	 * Walks the tree children-first and returns the column nodes that could not be resolved to a
	 * select-list item. A locked node whose name is all digits is taken as a zero-based
	 * select-list position, so "1" selects the second item. Locked, expanded or selected nodes are
	 * otherwise looked up by alias. A resolved node is replaced in its parent by the built select
	 * item.
	 */
	protected ArrayList<ConnectionHandle2> resolveNodes(TreeNode3 node, ExpressionList<QualifiedObject> selectList, Constraint joinExpansion, boolean injectScheme, List<SqlIdentifier> sourceList) throws Exception {
		ArrayList<ConnectionHandle2> unresolved = new ArrayList<ConnectionHandle2>();
		if(node == null)
			return unresolved;
		List<StatusSource> nodeChildren = node.getChildren();
		if(nodeChildren != null) {
			// Copies the children to an array first, because resolving a child replaces it in this
			// same list.
			StatusSource[] temp = nodeChildren.toArray(new StatusSource[nodeChildren.size()]);
			for(StatusSource child : temp)
				unresolved.addAll(resolveNodes(child, selectList, joinExpansion, injectScheme, sourceList));
		}
		if(node instanceof ConnectionHandle2 && !(node instanceof CorrelatedSubquery)) {
			ConnectionHandle2 unboundColumn = (ConnectionHandle2) node;
 			int index = -1;
			if(unboundColumn.isLocked())
				index = parseIndex(unboundColumn.getName2());
			if(index < 0 && (unboundColumn.isLocked() || unboundColumn.isExpanded() || unboundColumn.isSelected()))
				index = findColumnIndex(unboundColumn, selectList);
			if(index >= 0) {
				QualifiedObject clause = selectList.get(index);
				TreeNode3 parent = node.duplicate();
				StatusSource newNode = buildExpression(clause, clause.getAlias(), parent, joinExpansion, injectScheme, sourceList);
				if(parent != null)
					parent.replaceChild(unboundColumn, newNode);
				// The substituted item is walked with no select list, so the columns inside it are
				// returned for binding instead of being looked up by alias again.
				return resolveNodes(newNode, null, joinExpansion, injectScheme, sourceList);
			} else {
				unresolved.add(unboundColumn);
			}
		}
		return unresolved;
	}

	private SqlIdentifier expandFrom(AbstractStatement statement, SqlIdentifier source) {
		return expandFromItem(statement, source);
	}

	private void populateSources(AbstractStatement statement, ArrayList<SqlIdentifier> sources) throws Exception {
		resolveSelect(statement, sources);
	}

	private void populateGroups(AbstractStatement statement, ArrayList<SqlIdentifier> sources) throws Exception {
		resolveFilter(statement, sources);
	}

	private void applySettings(AbstractStatement statement, DataSourceSession session) throws Exception {
		applyLimits(statement, session);
	}

	/**
	 * With no sources there is nothing to expand; expandJoinChain requires exactly one.
	 */
	private void expandJoins(ArrayList<SqlIdentifier> sources) throws Exception {
		if(sources.size() > 0)
			expandJoinChain(sources);
	}

	private void populateFrom(AbstractStatement statement, ArrayList<SqlIdentifier> sources) throws Exception {
		resolveColumns(statement.getColumnRefs(), sources);
	}
	
	/**
	 * Returns the position of the select item whose alias equals the column name, or -1. It also
	 * returns -1 when there is no select list, when the node has a grandparent through
	 * duplicate(), or when the node has no name.
	 */
	private int findColumnIndex(ConnectionHandle2 unboundColumn, ExpressionList<QualifiedObject> selectList) throws Exception {
		if(selectList == null)
			return -1;
		if(unboundColumn.duplicate() != null && unboundColumn.duplicate().duplicate() != null)
			return -1;
		String columnName = unboundColumn.getName2();
		// A constant has no name, so it names no select-list item.
		if(columnName == null)
			return -1;
		SqlIdentifier columnSource = unboundColumn.getRequest();
		String columnAlias = columnSource == null? null : columnSource.getAlias();
		int index = -1;
		int result = -1;
		for(QualifiedObject clause : selectList) {
			index++;
			if(StringUtils.equalsIgnoreCase(columnName, clause.getAlias())) {
				// When both the column and the item's schema have aliases, those aliases must
				// agree. A match is returned at once, and a mismatch skips the item. For example,
				// with "a.x AS v, b.y AS v", a column v qualified by b returns 1.
				if(columnAlias != null) {
					SqlIdentifier schema = clause.getSchema();
					if(schema != null) {
						String schemaAlias = schema.getAlias();
						if(!StringUtils.isEmpty(schemaAlias)) {
							if(StringUtils.equalsIgnoreCase(schemaAlias, columnAlias))
								return index;
							else
								continue;
						}
					}
				}
				// A second match without a decisive alias is ambiguous. For example, an
				// unqualified v against the two items above first records 0, then throws on item
				// 1.
				if(result >= 0)
					throwDuplicateColumn(columnName, columnSource);
				else
					result = index;
			}
		}		
		return result;
	}
	
	/**
	 * The caller passes the grouping list as orderList and the ordering list as sortKeys. Both are
	 * built, bound and collected. If no key column is enabled, each key item is then matched to an
	 * orderList item it is an ancestor of, and that item is moved to the front. Any key without a
	 * match sets conflict.
	 */
	private void resolveOrdering(ExpressionList<AbstractValue> orderList, ExpressionList<ColumnRef> sortKeys, ArrayList<SqlIdentifier> sources, ExpressionList<QualifiedObject> selectList) throws Exception {
		if((orderList == null || orderList.size() == 0) && (sortKeys == null || sortKeys.size() == 0))
			return;
		ArrayList<ConnectionHandle2> outstandingKeySortNodes = null;
		OrderGroup keySortGroup = null;
		ArrayList<ConnectionHandle2> outstandingSortNodes = null;
		OrderGroup sortGroup = null;
		conflict = false;
		if(sortKeys != null && sortKeys.size() > 0) {
			// Maps each built key node back to its ColumnRef; the map is handed to keySortGroup.
			Hashtable<TreeNode3, ColumnRef> sortKeyIndex = new Hashtable<TreeNode3, ColumnRef>();
			keySortGroup = new OrderGroup(null, sortKeys);
			keySortGroup.setKeyIndex(sortKeyIndex);
			for(ColumnRef key : sortKeys) {
				StatusSource clause = buildExpression(key.getSource(), null, keySortGroup, null, false, sources); 
				keySortGroup.replaceChild(null, clause);
				sortKeyIndex.put(clause, key);
			}
			// The first walk binds names against the select list. The second walk, with no select
			// list, gathers the column nodes left in the key tree after binding.
			for(ConnectionHandle2 unboundColumn : resolveNodes(keySortGroup, selectList, null, false, sources))
				bindColumn(unboundColumn, sources);
			outstandingKeySortNodes = resolveNodes(keySortGroup, null, null, false, sources);
			for(ConnectionHandle2 node : outstandingKeySortNodes)
				if(node.isEnabled()) {
					conflict = true;
					break;
				}
		}
		if(orderList != null && orderList.size() > 0) {
			// The grouping group is given the ordering keys only when no key column was enabled.
			sortGroup = new OrderGroup(orderList, conflict? null : sortKeys);
			for(AbstractValue item : orderList)
				sortGroup.replaceChild(null, buildExpression(item, null, sortGroup, null, false, sources));
			for(ConnectionHandle2 unboundColumn : resolveNodes(sortGroup, selectList, null, false, sources))
				bindColumn(unboundColumn, sources);
			outstandingSortNodes = resolveNodes(sortGroup, null, null, false, sources);
		}
		if(!conflict && outstandingKeySortNodes != null && outstandingSortNodes != null) {
			List<StatusSource> keySortItems = keySortGroup.getChildren();
			List<StatusSource> sortItems = sortGroup.getChildren();
			// Keys are taken from last to first, and each match moves to the front, so the keys'
			// order ends up at the head. For example, with items [s0,s1,s2], if k1 matches s0 and
			// k0 matches s2, the order becomes [s0,s1,s2] and then [s2,s0,s1].
			for(int i = keySortItems.size() - 1; i >= 0; i--) {
				StatusSource keySortItem = keySortItems.get(i);
				boolean found = false;
				for(int j = 0; j < sortItems.size(); j++) {
					StatusSource sortItem = sortItems.get(j);
					if(keySortItem.isAncestorOf(sortItem)) {
						sortGroup.moveToFront(sortItem);
						// A matched key's column nodes are taken out of the index so they are not
						// counted twice alongside the grouping item.
						for(ConnectionHandle2 removeableNode : resolveNodes(keySortItem, null, null, false, sources))
							columns.removeNode(removeableNode);
						keySortGroup.removeKey(keySortItem);
						found = true;
						break;
					}						
				}
				if(!found) {
					conflict = true;
					break;
				}
			}
		}				
	}
	
	/**
	 * Only plain ASCII digit strings parse: "12" gives 12, while "-1" or "a1" give -1. A digit
	 * string beyond int range makes Integer.parseInt throw.
	 */
	private int parseIndex(String text) throws Exception {
		return text != null && text.matches("[0-9]+")? Integer.parseInt(text) : -1;
	}

	/**
	 * A null condition is a no-op. filterColumns lets names in the condition refer to select-list
	 * items: HAVING passes the select list, while WHERE and join conditions pass null.
	 */
	private void resolveCondition(Expression condition, ArrayList<SqlIdentifier> sources, Constraint rule, boolean injectScheme, ExpressionList<QualifiedObject> filterColumns) throws Exception {
		if(condition == null)
			return;
		StatusSource node = buildExpression(condition, null, null, rule, injectScheme, sources);
		for(ConnectionHandle2 unboundColumn : resolveNodes(node, filterColumns, rule, injectScheme, sources))
			bindColumn(unboundColumn, sources);
	}

	@SuppressWarnings("unchecked")
	private static void validateGroups(TreeMap<String, ColumnSet> groups) throws Exception {
		// Becomes true once any node reports isEnabled.
		boolean conflict = false;
		Hashtable<StatusSource, StatusSource> groupClause = new Hashtable<StatusSource, StatusSource>();
		Hashtable<StatusSource, StatusSource> selection = new Hashtable<StatusSource, StatusSource>();
		Hashtable<StatusSource, StatusSource> having = new Hashtable<StatusSource, StatusSource>();
		Hashtable<StatusSource, StatusSource> orderClause = new Hashtable<StatusSource, StatusSource>();
		for(ColumnSet sources : groups.values()) {
			for(ConnectionHandle2 node : sources.getColumns()) {
				conflict = conflict || node.isEnabled();
				if(StringUtils.equalsIgnoreCase(node.getName2(), "*")) {
					if(node.isOpen() || node.isExpanded())
						throwStarMisplaced(node);
					if(node.isEnabled()) {
						TreeNode3 last = node;
						while(last.duplicate() != null)
							last = last.duplicate();
						if(last.isEnabled() && !((RowSource)last).isOpen3())
							throwStarMisplaced(node);
					}
				}
				if(node.isExpanded()) {
					if(node.isEnabled())
						throw new Exception("Cannot use an aggregate in GROUP BY clause");
					else
						addToTable(node, groupClause);
				} else if(node.isLocked()) {
					addToTable(node, selection);
				} else if(!node.isEnabled() && !node.isRoot()) {
					if(!node.isOpen())
						addToTable(node, orderClause);
					else if (node.isSelected())
						addToTable(node, having);
				} 
			}
		}
		// Locked items are checked against the GROUP BY terms only when some node is enabled or a
		// GROUP BY term exists. Open selected items are always checked, under the HAVING name.
		if(conflict || groupClause.size() > 0) {
			checkResolved(selection, groupClause, "ORDER BY");
		}
		checkResolved(having, groupClause, "HAVING");
	}
	
	/**
	 * Climbs the duplicate() links and stores the node just below the topmost ancestor. For
	 * example, for c inside f(c) inside R, f(c) is stored, so columns under one top-level item
	 * share one key. A node with no ancestor stores itself.
	 */
	private static void addToTable(ConnectionHandle2 node, Hashtable<StatusSource, StatusSource> table) {
		TreeNode3 last = node;
		StatusSource pivot = node;
		while (last instanceof StatusSource && last.duplicate() != null) {
			pivot = (StatusSource) last;
			last = last.duplicate();
		}
		table.put(pivot, pivot);		
	}

	/**
	 * Items that report isEnabled are skipped. Every other item must be covered by the GROUP BY
	 * terms, or the not-in-group-by error is thrown for that clause name.
	 */
	private static void checkResolved(Hashtable<StatusSource, StatusSource> table, Hashtable<StatusSource, StatusSource> groupClause, String name) throws Exception {
		for(StatusSource item : table.keySet()) {
			if(!item.isEnabled()) {
				if(!isCovered(item, groupClause)) {
					throwNotInGroupBy(item.getName(), name);
				}
			}
		}
	}

	/**
	 * An item is covered if it is an ancestor of any GROUP BY term, or if all its non-root
	 * children are covered. For example, a+b with GROUP BY a, b is covered through both children.
	 * A node whose children list is null is not covered, while an empty list counts as covered.
	 */
	private static boolean isCovered(TreeNode3 current, Hashtable<StatusSource, StatusSource> deps) throws Exception {
		for(StatusSource  dep : deps.keySet()) {
			if(current.isAncestorOf(dep))
				return true;
		}
		List<StatusSource> children = current.getChildren();
		if(children != null) {
			for(TreeNode3 child : children) {
				if(child.isRoot())
					continue;
				if(!isCovered(child, deps))
					return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns the index's cached grouping. removeNode clears that cache.
	 */
	private TreeMap<String, ColumnSet> getGroups() throws Exception {
		return columns.getGroups();
	}
	
	@Override
	protected ArrayList<SqlIdentifier> collectNodes(DataSourceSession session, AbstractStatement statement) throws Exception {
		ArrayList<SqlIdentifier> sources = super.collectNodes(session, statement);
		expandJoins(sources);
		populateFrom(statement, sources);
		resolveCondition(statement.getCondition(), sources, null, false, null);
		populateSources(statement, sources);
		populateGroups(statement, sources);
		applySettings(statement, session);
		return sources;
	}
	
	@Override
	protected void clearList(List<ChainableVisitor<RedisSession>> sourcesList) {
		super.clearList(sourcesList);
		columns.clear();
	}

	@Override
	protected void visit(int priority, DataSourceSession session) throws Exception {
		mergeColumns(getDelegate() == null? null : ((SelectBuilder)getDelegate()).columns, columns, priority);
		validateGroups(getGroups());
		session.applyChanges(getGroups(), conflict);
	}

	@Override
	protected SqlIdentifier resolveNodeFor(AbstractStatement statement) {
		return expandFrom(statement, super.resolveNodeFor(statement));
	}

	/**
	 * Each select item is built without a parent, and all of its columns are bound to the sources.
	 * The parameter shadows the columns field.
	 */
	protected void resolveColumns(ExpressionList<QualifiedObject> columns, ArrayList<SqlIdentifier> sourcesList) throws Exception {
		for(QualifiedObject source : columns) {
			StatusSource sourceNode = buildExpression(source, source.getAlias(), null, null, false, sourcesList);
			for(ConnectionHandle2 node : resolveNodes(sourceNode, null, null, false, sourcesList))
				bindColumn(node, sourcesList);
		}
	}

	protected void resolveSelect(AbstractStatement statement, ArrayList<SqlIdentifier> sources) throws Exception {
		// The statement must be a GroupedQuery; any other kind fails the cast.
		GroupedQuery source = (GroupedQuery)statement;
		resolveOrdering(source.getGroupBy(), source.getOrderBy(), sources, statement.getColumnRefs());
	}

	protected void resolveFilter(AbstractStatement statement, ArrayList<SqlIdentifier> sources) throws Exception {
		// HAVING is built with injectScheme set to true and may refer to select-list aliases.
		resolveCondition(((GroupedQuery)statement).getHaving(), sources, null, true, statement.getColumnRefs());
	}

	protected void applyLimits(AbstractStatement statement, DataSourceSession session) throws Exception {
		GroupedQuery source = (GroupedQuery)statement;
		session.setLimit(source.getSourceFilterValue());
		session.setOffset(source.getSortFilterValue());
	}

	/**
	 * Needs exactly one source. Each join rule's target is appended before its ON condition is
	 * resolved. For example, with A JOIN B JOIN C, the first condition binds against [A,B] and the
	 * second against [A,B,C].
	 */
	protected void expandJoinChain(ArrayList<SqlIdentifier> sources) throws Exception {
		Assertions.assertTrue(sources.size() == 1);
		Constraint joinRule = sources.get(0).getFunction();
		while (joinRule != null) {
			SqlIdentifier onTarget = joinRule.getTarget(); 
			sources.add(onTarget);
			resolveCondition(joinRule.getCondition(), sources, joinRule, false, null);
			joinRule = onTarget.getFunction();
		}
	}

	/**
	 * When the source has no join rule and there are several FROM items, the items are folded from
	 * last to first into right-nested INNER joins. For example, with [A,B,C], B gets a rule to C
	 * carrying the WHERE condition, and A gets a rule to that B with no condition. The new A is
	 * returned.
	 */
	protected SqlIdentifier expandFromItem(AbstractStatement statement, SqlIdentifier source) {
		GroupedQuery query = (GroupedQuery) statement;
		Expression condition = statement.getCondition();
		ExpressionList<SqlIdentifier> fromItems = query.getFromItems();
		if(source.getFunction() == null && fromItems.size() > 1) {
			SqlIdentifier toItem = fromItems.get(fromItems.size() - 1);
			for(int i = fromItems.size() - 2; i >= 0; i--) {
				Constraint rule = new Constraint(JoinType.INNER, toItem, condition);
				SqlIdentifier fromItem = fromItems.get(i);
				toItem = new SqlIdentifier(fromItem.getSchema(), fromItem.getTable(), fromItem.getColumn(), fromItem.getAlias(), rule, null, fromItem.getSubquery(), null);
				// Only the innermost rule carries the WHERE condition; the outer rules get null.
				condition = null;
			}
			source = toItem;
		}
		return source;
	}
	
	@SuppressWarnings("serial")
	public class NodeGroup extends ArrayList<ConnectionHandle2> implements ColumnSet {

		private int size = -1;

		@Override
		public int getSize() {
			return size;
		}

		@Override
		public void setSize(int size) {
			this.size = size;
		}

		@Override
		public List<ConnectionHandle2> getColumns() {
			return this;
		}

		@Override
		public void addColumn(ConnectionHandle2 column) {
			this.add(column);
		}
		
	}

	/**
	 * Maps "prefix.name" keys, compared case-insensitively, to entries of proxy nodes. It also
	 * caches the grouping by qualified source name.
	 */
	public class ColumnIndex extends TreeMap<String, ColumnIndex.ColumnEntry> {

		@SuppressWarnings("serial")
		public class ColumnEntry {

			private ArrayList<ConnectionHandle2> nodes = new ArrayList<ConnectionHandle2>();
			
			/**
			 * Wraps the node in a proxy that points back to this entry through withParameter. The
			 * proxy then takes the node's place in its parent, so the tree and the index hold the
			 * same object.
			 */
			public void add(int actualIndex, int logicalIndex, ConnectionHandle2 node) throws Exception {
				Assertions.assertTrue(node != null);
				TreeNode3 parent = node.duplicate();	
				ConnectionHandle2 proxy = node.withParameter(actualIndex, this);
				proxy.setIndex(logicalIndex);
				if(parent != null)
					parent.replaceChild(node, proxy);
				nodes.add(proxy);
			}

			/**
			 * Counts only non-open nodes, so open nodes never make an entry ambiguous.
			 */
			public boolean hasMultiple() {
				int count = 0;
				for(ConnectionHandle2 node : nodes)
					if(!node.isOpen())
						count++;
				return count > 1;
			}

			public ArrayList<ConnectionHandle2> getNodes() {
				return nodes;
			}
				
		}
		
		public ColumnIndex() {
			super(new CaseInsensitiveComparator());
		}

		private TreeMap<String, ColumnSet> groups = null;
		private int counter = -1;

		/**
		 * Open, expanded or locked owners sort last with Integer.MAX_VALUE. An explicit index is
		 * kept as it is. Every other node gets the next step of 10000 from -1, so the values run
		 * 9999, 19999 and so on.
		 */
		private int nextPriority(int index, StatusSource owner) {
			if(owner != null && (owner.isOpen() || owner.isExpanded() || owner.isLocked()))
				return Integer.MAX_VALUE;
			else if(index >= 0)
				return index;
			else {
				counter += 10000;
				return counter;
			}
		}
		
		/**
		 * Plain concatenation, so a null schema gives the key "null.name".
		 */
		private String makeKey(String name, String schema) {
			return schema + "." + name;
		}
		
		/**
		 * Creates the entry for a new key on first use, then appends the node's proxy to it.
		 */
		public void add(int actualIndex, int logicalIndex, ConnectionHandle2 node) throws Exception {
			String key = makeKey(node.getText(), node.getTooltip());
			ColumnEntry entry;
			if(this.containsKey(key))
				entry = this.get(key);
			else {
				entry = new ColumnEntry();
				this.put(key, entry);
			}
			entry.add(actualIndex, nextPriority(logicalIndex, node), node);
		}

		/**
		 * Finds the entry through the node's parameters and drops the key once the entry is empty.
		 * It also clears the cached grouping so getGroups rebuilds it.
		 */
		public void removeNode(ConnectionHandle2 node) {
			ColumnEntry param = node.getParameters();
			String key = makeKey(node.getText(), node.getTooltip());
			Assertions.assertTrue(param != null, "Associated node is not assigned");
			param.getNodes().remove(node);
			if(param.getNodes().size() == 0)
				this.remove(key);
			groups = null;
		}
		
		/**
		 * Groups every node by its source's qualified name, case-insensitively, and caches the
		 * result. Every node must already have a source, which registerNode asserts.
		 */
		public TreeMap<String, ColumnSet> getGroups() throws Exception {
			if(groups != null)
				return groups;
			TreeMap<String, ColumnSet> groups = new TreeMap<String, ColumnSet>(new CaseInsensitiveComparator());
			for(ColumnEntry entry : this.values()) {
				for(ConnectionHandle2 node : entry.getNodes()) {
					String qualifiedName = node.getRequest().getQualifiedName();
					ColumnSet group;
					if(groups.containsKey(qualifiedName))
						group = groups.get(qualifiedName);
					else {
						group = new NodeGroup();
						groups.put(qualifiedName, group);
					}
					group.addColumn(node);
				}
			}
			this.groups = groups;
			return groups;
		}

		/**
		 * Returns a new flat list of all nodes, in key order and in insertion order within each
		 * entry.
		 */
		public List<ConnectionHandle2> getNodeList() {
			List<ConnectionHandle2> result = new ArrayList<ConnectionHandle2>();
			for(ColumnEntry entry : this.values()) {
				for(ConnectionHandle2 node : entry.getNodes())
					result.add(node);
			}
			return result;
		}
		
	}
	
	
}

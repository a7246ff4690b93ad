/*
 * Acts as a subquery condition that gives TRUE when the subquery yields rows and FALSE otherwise,
 * with columns from an outer query fed in as correlated values. The constructor adopts each column
 * as a child and becomes its listener. accept checks each column by name and table against the
 * status columns and records one column.getChild(-1) entry per column. resolve evaluates every
 * column in the current context into a cache, which collectColumns hands back to the superclass,
 * so accept must run before resolve.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.List;

public class CorrelatedSubquery extends AbstractSubQuery
{
	private GroupedQuery owner;
	private List<StatusSource> columns;
	/**
	 * Filled by accept with one entry per column, in the same order as columns; resolve reads the
	 * data types from these entries.
	 */
	private ColumnInfo2[] correlatedColumns;
	private List<StatusSource> dummyColumns;
	private BlockWriter cache;

	public CorrelatedSubquery(GroupedQuery provider, WrapperValue context,
			List<ConnectionHandle2> columns, String alias,
			TreeNode3 queryPlan, ExecModel executor,
			RedisSession defaultTarget)
	{
		// The last flag is true exactly when the column list is null or empty.
		super(context, alias, queryPlan, executor, defaultTarget,
				columns == null || columns.size() == 0);
		this.owner = provider;
		this.columns = new ArrayList<StatusSource>();

		if (columns != null)
		{
			this.correlatedColumns = new ColumnInfo2[columns.size()];
			for (ConnectionHandle2 column : columns)
			{
				column.setListener((TreeNode3) this);
				this.columns.add(column);
			}
		}

		// With no correlated columns, a single dummy column is made so that getChildren never
		// returns an empty list.
		if (this.columns.size() == 0)
		{
			this.dummyColumns = new ArrayList<StatusSource>();
			this.dummyColumns
					.add(new RenderableReference(new FunctionCall2("dummy",
							new ExpressionList<AbstractValue>()), this, new SqlIdentifier("dummy")));
		}
	}

	@Override
	public void replaceChild(StatusSource oldColumn, StatusSource newColumn)
	{
		// Replacements that are not ConnectionHandle2 are ignored, and so is an oldColumn not
		// found by identity; only the first match is swapped.
		if (!(newColumn instanceof ConnectionHandle2))
			return;

		for (int i = 0; i < columns.size(); i++)
		{
			if (oldColumn == columns.get(i))
			{
				columns.set(i, newColumn);
				return;
			}
		}

		if (dummyColumns != null)
		{
			for (int i = 0; i < dummyColumns.size(); i++)
			{
				if (oldColumn == dummyColumns.get(i))
				{
					dummyColumns.set(i, newColumn);
					return;
				}
			}
		}
	}

	@Override
	public List<StatusSource> getChildren()
	{
		return columns.size() > 0 ? columns : dummyColumns;
	}

	@Override
	protected AbstractValueNode createNode(WrapperValue context,
			String alias, TreeNode3 queryPlan,
			ExecModel executor, RedisSession defaultTarget)
	{
		// Copies the current columns, including any swapped in by replaceChild; building the new
		// node calls setListener on these same column objects, so they then report to the copy.
		List<ConnectionHandle2> correlated = new ArrayList<ConnectionHandle2>();
		if (this.columns != null)
		{
			for (StatusSource column : this.columns)
			{
				correlated.add((ConnectionHandle2) column);
			}
		}

		return new CorrelatedSubquery(owner, context, correlated, alias,
				queryPlan, executor, defaultTarget);
	}

	@Override
	public boolean isReady()
	{
		return true;
	}

	/**
	 * A condition is read outside the select list, as NotExpression is.
	 */
	@Override
	public boolean isOpen()
	{
		return true;
	}

	@Override
	public void accept(DataSourceSession status) throws Exception
	{
		super.accept(status);

		for (int i = 0; i < columns.size(); i++)
		{
			TreeNode3 column = (TreeNode3) columns.get(i);
			this.correlatedColumns[i] = column.getChild(-1);

			String name = column.getName();
			String tablename = column.getTooltip();
			boolean found = false;

			// Name and table are compared case-insensitively, and a column with no match among the
			// status columns aborts binding with an exception.
			for (ConnectionHandle2 source : status.getStatus()
					.getColumns(null))
			{
				String sourceName = source.getName();
				String sourceTableName = source.getTooltip();

				if (name.equalsIgnoreCase(sourceName)
						&& tablename.equalsIgnoreCase(sourceTableName))
				{
					found = true;
					this.correlatedColumns[i] = column.getChild(-1);
					break;
				}
			}

			if (!found)
			{
				throw new Exception("Unknown correlated column '"
						+ tablename + "." + name + "'");
			}
		}
	}

	@Override
	public Operator resolve(Context2 context) throws Exception
	{
		if (this.columns != null)
		{
			// Created once and reused on later calls; each resolve puts every column again, keyed
			// by its own node.
			if (this.cache == null)
				this.cache = new BlockWriter();

			for (int i = 0; i < columns.size(); i++)
			{
				TreeNode3 column = (TreeNode3) columns.get(i);
				Value value = column.resolve(context);

				ColumnInfo2 col = correlatedColumns[i];
				// Relies on accept having filled correlatedColumns[i]; before that the entry read
				// here is null.
				ColumnValue cv = new ColumnValue(col.getDataType(),
						value.getValue(), null);
				cache.put(column, cv);
			}
		}

		return super.resolve(context);
	}

	@Override
	protected BlockWriter collectColumns(AbstractSelectQuery query,
			ParameterList retval)
	{
		super.collectColumns(query, retval);

		return cache;
	}

	@Override
	protected boolean checkResult(QueryResult result) throws Exception
	{
		// Any non-null result is accepted; buildResult then looks only at whether rows exist, not
		// at their values.
		return result != null;
	}

	@Override
	protected Operator buildResult(QueryResult result) throws Exception
	{
		if (result.hasRows())
			return TriStateValue.TRUE;
		else
			return TriStateValue.FALSE;
	}
}

/*
 * Resolves a UNION query. The from, where and join-link steps do nothing, and the projection is
 * built by expanding every column of the first from-source and resolving each one. The set's limit
 * and offset are passed into options as the timeout and the level. ResultSource nodes carry a
 * column's index and source table, and they report having an expression only while they are not
 * being evaluated.
 */
package GardeZa;

import java.util.ArrayList;
import java.util.Iterator;

public class UnionQueryPlan extends ClauseResolver
{
	UnionQueryPlan(ConfigSource datasource, ProtocolHandler scope, ChainedFilter query, NodeTree<ConfigSource> parent)
	{
		super(datasource, scope, query, parent);
	}


	@Override
	protected void addFromSources(Statement2 statement, ArrayList<TableRef> sources) throws Exception
	{
	}


	@Override
	protected void addWhereSources(Statement2 statement, ArrayList<TableRef> sources) throws Exception
	{
	}


	@Override
	protected void addProjectionItems(CloneableList<NamedEntity> sources, ArrayList<TableRef> fromSources)
		throws Exception
	{
		// The source is cast to ChainedFilter, whose first and second parts are the two combined
		// queries.
		ChainedFilter set = (ChainedFilter)getSource();

		CloneableList q1Fields = set.getFirst().getFieldList();
		CloneableList q2Fields = set.getSecond().getFieldList();

		// The field count is only checked when both lists are defined.
		if ((q1Fields != null) && (q2Fields != null) && (q1Fields.size() != q2Fields.size()))
			throw new Exception("Queries combined using a UNION operator must have an equal number of expressions in their target lists");

		// Only the first source is expanded into the projection.
		TableRef source = fromSources.get(0);

		// A star column over the first source supplies the names for a ResultSource with index 0,
		// which expandColumns turns into one node per column.
		NamedEntity primaryExpression = new StarColumn(source);

		Iterator columnIterator =
		    expandColumns(new ResultSource(
		                      0, primaryExpression.getPrimaryName(), primaryExpression.getAlternateName(), source),
		                  null,
		                  null,
		                  false,
		                  fromSources).iterator();

		while (columnIterator.hasNext())
		{
			// Register each expanded column.
			resolveColumn((TreeNode)columnIterator.next(), fromSources);
		}
	}


	@Override
	protected TableRef wrapJoinChain(Statement2 statement, TableRef root)
	{
		// Returns the root unchanged, since a union adds no join wrapping.
		return root;
	}


	@Override
	protected void linkJoinChain(ArrayList<TableRef> sources)
	{
	} // Nothing to do here.


	@Override
	protected void applyOptions(Statement2 statement, DataSource3 options) throws Exception
	{
		ChainedFilter set = (ChainedFilter)statement;
		// The limit is stored in the timeout slot and the offset in the level slot.
		options.setTimeout(set.limitValue());
		options.setLevel(set.offsetValue());
	}


	class ResultSource extends ConstantExpr
	{
		/**
		 * True only during evaluate, so hasExpression returns false while the node is being
		 * evaluated.
		 */
		private boolean consumed = false;


		public ResultSource(int index, String name, String alias, TableRef parent)
		{
			// The cell holds the alias, with type UNKNOWN.
			super(new CellReference(new TypedValue(DataType.UNKNOWN, alias)), null, name, alias);

			// Give this node the index and source of the column it stands for.
			setMode(index);
			setOrdinal(index);
			setKind(parent);
		}


		@Override
		public void resolve(DataSource3 options) throws Exception
		{
			// Nothing to do here.
		}


		@Override
		public ValueResult evaluate(NodeList2 context) throws Exception
		{
			try
			{
				consumed = true;
				return super.evaluate(context);
			}
			finally
			{
				// Cleared in finally, so an exception thrown during evaluation does not leave the
				// node marked as consumed.
				consumed = false;
			}
		}


		@Override
		public boolean hasExpression()
		{
			return !consumed;
		}


		@Override
		protected AbstractColumn copyInstance() throws Exception
		{
			// The copy passes getFlags as the index, while the constructor stored the index
			// through setMode and setOrdinal.
			return new ResultSource(getFlags(), this.getName(), this.getLabel(), getKind());
		}
	}
}

/*
 * Filters a function's values so that each hash key passes only once; nulls and repeats come back
 * as NullValue.INSTANCE. Seen keys are kept in one map per identifier of the source's current row.
 * When the source is not a RowSource, a shared ValueList(0) supplies that identifier. So a key
 * counts as repeated only within the same identifier. accept delegates first and then empties
 * every map, so a new session starts with nothing seen.
 */
package LanneTro;

import java.util.HashMap;

public class DistinctOperator extends FunctionOperator
{
	private HashMap<Integer, HashMap<Object, Object>> seen = new HashMap<Integer, HashMap<Object, Object>>();

	private static Value skipRow = NullValue.INSTANCE;
	private static Context2 defaultHasher = new ValueList(0);

	public DistinctOperator(FunctionCall2 logExpr, TreeNode3 parent)
		
	{
		super("DISTINCT", parent);
		setFunctionCall(logExpr);
	}

	public void replaceChild(StatusSource oldSource, StatusSource newSource) throws Exception
	{
		// A ConnectionHandle2 named "*" (case ignored) is rejected before the child is replaced.
		if (newSource != null && newSource instanceof ConnectionHandle2)
		{
			if (StringUtil2.equalsIgnoreCase(((ConnectionHandle2)newSource).getName2(), "*"))
			{
				throw new Exception("Incorrect syntax near '*'");
			}
		}
		super.replaceChild(oldSource, newSource);
	}

	public void accept(DataSourceSession session) throws Exception
	{
		super.accept(session);
		for (HashMap d : this.seen.values())
		{
			d.clear();
		}
	}

	public void setIndex(int index)
	{
		if (this.getSource() != null)
		{
			this.getSource().setIndex(index);
		}
	}

	protected Value filterRow(Value value) 
	{
		if (value == null || value.isNull()) return DistinctOperator.skipRow;

		// Values already seen are tracked separately per source row
		Context2 hasher = (getSource() != null && this.getSource() instanceof RowSource) ? ((RowSource)this.getSource()).getCurrentRow() : DistinctOperator.defaultHasher;

		if (!this.seen.containsKey(hasher.getIdentifier())) this.seen.put(hasher.getIdentifier(), new HashMap<Object, Object>());
		
		HashMap d = this.seen.get(hasher.getIdentifier());		
		if (d.containsKey(value.getHashKey()))
		{
			return DistinctOperator.skipRow;
		}
		// Only the key is tested later; the stored value is just a placeholder.
		d.put(value.getHashKey(), DistinctOperator.skipRow);
		return value;
	}

	@Override
	protected Value mapRow(Value value) {
		return value;
	}

	protected ColumnInfo2 getOutputColumn() 
	{
		return this.getArguments().get(0).getColumn(-1);
	}

}

/*
 * Reports a result length for a wrapped scalar function from its second argument. When that
 * argument is a constant TreeNode whose body is empty, the length is the precision of the type its
 * body resolves for "varchar"; in every other case it is -1.
 */
package GardeZa;

import java.util.List;

class KeyBlockLengthFunction extends ProcedureWrapper
{
	public KeyBlockLengthFunction(final ScalarFunction definition)
	{
		super(definition);
	}


	@Override
	public int count(List<StepCursor> arguments) throws Exception
	{
		StepCursor selector = arguments.get(1);

		if (selector.isConstant() &&
			(selector instanceof TreeNode))
		{
			TreeNode column = (TreeNode)selector;

			Node body = column.getBody();

			if (body.isEmpty())
				return lookupLength(body.getType().resolveName("varchar"));
		}

		return -1;
	}


	private int lookupLength(String typeName) throws Exception
	{
		return PrecisionUtil.getPrecision(CastFunction.resolveType(new Object[] {null, typeName}));
	}

}

/*
 * Base for volatile functions whose evaluate just hands off to the subclass's invoke.
 * resolveArgCount picks a SQL data type in order of precedence: the caller's session definition
 * unless it is -99, then a ResourceBinding's type or a ColumnRef2's own session definition, and
 * last the function's own getType().
 */
package LanneTro;

abstract class CountedFunction extends AbstractFunction
{
	public CountedFunction(String tagId, int fType)
	{
		super(tagId, fType, 1, 1);
	}

	@Override
	public boolean isVolatile()
	{
		return true;
	}

	@Override
	public abstract Object invoke(Object args[]) throws Exception;

	@Override
	public Object evaluate(Object[] args) throws Exception { return invoke(args); }

	public int resolveArgCount(FunctionCall2 options, AbstractValue produce)
	{
		SessionConfig model = options.getSessionConfig();
		if (model != null && model.getDefinition() != null)
		{
			int i = model.getDefinition().getDataType();
			// -99 means no type was configured.
			if (i != -99)
				return i;
		}

		if (produce instanceof ResourceBinding)
			return ((ResourceBinding) produce).getType().getSqlType();
		else if (produce instanceof ColumnRef2)
		{
			// A ColumnRef2's definition type is returned as it is, even -99, unlike the check
			// above.
			model = ((ColumnRef2) produce).getSessionConfig();
			if (model != null && model.getDefinition() != null)
			{
				int i = model.getDefinition().getDataType();
				return i;
			}
		}

		int noa = getType();
		return noa;
	}
}

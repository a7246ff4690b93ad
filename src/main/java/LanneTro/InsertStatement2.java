package LanneTro;

/**
 * INSERT statement that keeps the base behaviour and sets only the keyword.
 */
public class InsertStatement2 extends InsertStatement
{
	public InsertStatement2(ParentContext context)
	{
		super(context);
		keyword = "INSERT";
	}

	public InsertStatement2(Request request, ParentContext context) throws Exception
	{
		super(request, context);
		keyword = "INSERT";
	}
}

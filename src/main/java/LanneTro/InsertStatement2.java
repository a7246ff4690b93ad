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

	public InsertStatement2(KeyedHasher request, ParentContext context) throws Exception
	{
		super(request, context);
		keyword = "INSERT";
	}

	/** A copy that stays an InsertStatement2, so a copied statement is still found as an INSERT. */
	@Override
	public Object clone()
	{
		InsertStatement2 s = new InsertStatement2((ParentContext) null);
		s.copyFrom(this);
		return s;
	}
}

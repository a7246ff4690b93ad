package GardeZa;

/**
 * A HELP statement: HELP and the topic asked about. The server has no help topics, so it answers
 * with an empty help result.
 */
class HelpCommand extends AbstractFieldNode
{
	private String topic;

	public HelpCommand(StatefulParser parser, SqlTranslator factory) throws Exception
	{
		super(factory);
		// The statement parser may have taken HELP already.
		if (!parser.getCurrent().equals("HELP"))
			parser.fetchPrevious();
		Token t = parser.fetchPrevious();
		topic = t.value != null ? t.value : t.text;
		IdentifierParser.finishStatement(this, parser);
	}

	/**
	 * Empty instance, filled by clone().
	 */
	private HelpCommand()
	{
		super(null);
	}

	public String getTopic()
	{
		return topic;
	}

	@Override
	public void visit(ExpressionVisitor visitor) throws Exception
	{
		// nothing to visit
	}

	@Override
	public Object clone()
	{
		HelpCommand c = new HelpCommand();
		c.copyFrom(this);
		return c;
	}

	@Override
	protected void copyFrom(AbstractFieldNode src)
	{
		super.copyFrom(src);
		this.topic = ((HelpCommand) src).topic;
	}
}

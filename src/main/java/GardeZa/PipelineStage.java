/*
 * Represents one stage of a statement as a table query that reports its owner statement and
 * execution context. It has a fixed fetch size of one and reports its index as the query timeout.
 * Its only active work is createProvider, which builds an information-schema store from the
 * stage's name and driver type, makes this stage its parent and opens it; execute does nothing.
 */
package GardeZa;

final class PipelineStage implements TableQuery, EventSink2
{
	private final ParsedStatement owner;
	private final ExecutionContext source;
	private final int index;
	private final String name;
	private final DatabaseDriver type;
	
	private EventSink2 parent;

	public PipelineStage(String name, DatabaseDriver type, ParsedStatement owner, ExecutionContext source, int index)
	{
		this.name = name;
		this.type = type;
		this.owner = owner;
		this.source = source;
		this.index = index;
	}
	
	@Override
	public ParsedStatement getSqlStatement()
	{
		return owner;
	}
	
	@Override
	public int getFetchSize()
	{
		return 1;
	}
	
	@Override
	public int getQueryTimeout()
	{
		return index;
	}
	
	@Override
	public ExecutionContext getParameters()
	{
		return source;
	}
	
	@Override
	public void execute(ParsedStatement statement) throws Exception
	{
	}
	
	@Override
	public ConnectionProperties createProvider(KindCode kind) throws Exception
	{
		ConnectionProperties props = InformationSchemaConnection.createStore(name, type);
		// The parent is assigned before open is called, and the store is returned already opened.
		props.setParent(this);
		props.open();
		return props;
	}
	
	@Override
	public int getQueryOptions()
	{
		// A stage carries no query options of its own.
		return 0;
	}
	
	@Override
	public void applyNormalization(SqlText parsedQuery)
	{
		// The stage's statement comes from its owner already normalized; like execute, nothing to do.
	}
	
	@Override
	public void setParent(EventSink2 parent)
	{
		this.parent = parent;
	}
	
	@Override
	public EventSink2 getParent()
	{
		return parent;
	}
}

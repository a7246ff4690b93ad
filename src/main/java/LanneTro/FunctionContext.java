/*
 * Abstract base that binds a Redis command group to the receiver its replies go to and to a
 * resolver; process passes the receiver to the group's processAll and returns its result, and
 * fetchKeys asks the group for keys through the same receiver.
 */
package LanneTro;

abstract class FunctionContext
{
	protected ColumnInfo2[] columns;
	protected RedisCommandGroup commandGroup;
	protected ChunkedReceiver receiver;
	protected Resolver resolver;

	protected FunctionContext(RedisCommandGroup commandGroup, Resolver resolver, ChunkedReceiver receiver)
	{
		this.commandGroup = commandGroup;
		this.receiver = receiver;
		this.resolver = resolver;
	}

	public void setColumns(ColumnInfo2[] columns)
	{
		this.columns = columns;
	}

	protected boolean process() throws FunctionException
	{
		boolean anyResponse = false;

		if (commandGroup.processAll(receiver))
		{
			anyResponse = true;
		}

		return anyResponse;
	}

	protected String[] fetchKeys() throws FunctionException
	{
		return commandGroup.getKeys(receiver);
	}
}

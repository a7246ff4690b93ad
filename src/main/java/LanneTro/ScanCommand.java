package LanneTro;

import java.util.Hashtable;

/**
 * SCAN over the keyspace for the keys matching a pattern, always sending COUNT 50000. Each reply
 * holds the next cursor and a list of keys; the rows are the keys, one column each.
 */
class ScanCommand extends RedisOps
{
	private String nextCursor = "0";

	// keys in the reply, -1 until its headers have been read
	private int keyCount = -1;
	private int keysRead = 0;

	public ScanCommand(String pattern, String cursor)
	{
		// The argument array is cursor, MATCH, pattern, COUNT, count.
		super(new String[] { cursor, "MATCH", pattern, "COUNT", "50000" });
	}

	@Override
	protected String getCommandName()
	{
		return "SCAN";
	}

	void setCursor(String cursor)
	{
		this.commandArgs.get(0)[0] = cursor;
	}

	/**
	 * The cursor the last reply gave; "0" once the whole keyspace has been visited.
	 */
	String getNextCursor()
	{
		return this.nextCursor;
	}

	// Reads "*2", the cursor and the length of the key list, once per reply.
	private void readHeaders(ChunkedReceiver receiver) throws FunctionException
	{
		if (this.keyCount != -1)
			return;
		RedisReplyParser.checkError(receiver.readLine());
		this.nextCursor = RedisReplyParser.parseBulkString(receiver.readLine(), receiver);
		this.keyCount = StringUtil.parseInt(receiver.readLine().substring(1), 0);
		this.started = true;
	}

	@Override
	boolean processAll(ChunkedReceiver receiver) throws FunctionException
	{
		readHeaders(receiver);
		return this.keysRead < this.keyCount;
	}

	@Override
	String[] getKeys(ChunkedReceiver receiver) throws FunctionException
	{
		this.keysRead++;
		return new String[] { RedisReplyParser.parseBulkString(receiver.readLine(), receiver) };
	}

	@Override
	boolean processBatch(ChunkedReceiver receiver) throws FunctionException
	{
		return processAll(receiver);
	}

	@Override
	String[] getArgs(ChunkedReceiver receiver) throws FunctionException
	{
		return getKeys(receiver);
	}

	@Override
	String formatResult(String[] values)
	{
		return "1";
	}

	@Override
	String formatKeys(String[] values)
	{
		return values[0];
	}

	/**
	 * Keys have no score.
	 */
	@Override
	String formatValues(String[] values)
	{
		return null;
	}

	@Override
	Hashtable parseResult(String[] values)
	{
		Hashtable map = new Hashtable();
		map.put("1", 0);
		return map;
	}

	@Override
	int countItems(ChunkedReceiver receiver) throws FunctionException
	{
		readHeaders(receiver);
		return this.keyCount;
	}

	@Override
	protected void reset()
	{
		super.reset();
		this.started = false;
		this.keyCount = -1;
		this.keysRead = 0;
	}
}

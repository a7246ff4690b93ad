/*
 * Builds and parses a Redis HSCAN call whose arguments are the key, a cursor, MATCH * and COUNT
 * 50000. processAll reads the reply header, keeping the next cursor and the array length. getKeys
 * then reads one field and one value per call, and formatResult and formatKeys pick the field and
 * the value out of that pair.
 */
package LanneTro;

import java.util.Hashtable;

class HscanCommand extends BaseStringSet
{
	/**
	 * Cursor read from the last reply.
	 */
	private String cursor;

	/**
	 * Stays -1 until the current reply's array length is read; reset restores it.
	 */
	private int countLimit = -1;

	public HscanCommand(String key, String startCursor)
	{
		super(new String[] { key, startCursor, "MATCH", "*", "COUNT", "50000" });
		this.commandType = CommandType.HSCAN;
	}

	@Override
	boolean processBatch(ChunkedReceiver container) throws FunctionException
	{
		return false;
	}

	@Override
	String[] getArgs(ChunkedReceiver container) throws FunctionException
	{
		return null;
	}

	@Override
	public String getValue() throws FunctionException
	{
		// Index 1 of the first argument set is the cursor that is sent.
		return this.commandArgs.get(0)[1];
	}

	@Override
	String getEncodedValue()
	{
		return this.cursor;
	}

	@Override
	void setRawValue(String startCursor)
	{
		this.commandArgs.get(0)[1] = startCursor;
	}

	@Override
	boolean processAll(ChunkedReceiver container) throws FunctionException
	{
		// the first reply carries the next cursor, then the number of elements
		if (this.elementCount == 0)
		{
			// Each header line starts with a type character, which substring(1) drops; numbers
			// that fail to parse become 0. The cursor line gives a byte length, and that many
			// bytes are then read.
			this.elementCount = StringUtil.parseIntOr(container.readLine().substring(1), 0);
			this.cursor = container.readBytes(StringUtil.parseIntOr(container.readLine().substring(1), 0));
		}
		if (this.countLimit == -1)
		{
			// An array length of 0 means the page is empty and nothing more is read.
			this.countLimit = StringUtil.parseIntOr(container.readLine().substring(1), 0);
			if (this.countLimit == 0)
			{
				return false;
			}
			return true;
		}
		// Continues until position reaches countLimit; for example, a length of 4 allows two
		// pairs.
		if (this.position < this.countLimit)
		{
			return true;
		}
		return false;
	}

	@Override
	protected void reset()
	{
		super.reset();
		this.countLimit = -1;
	}

	@Override
	String[] getKeys(ChunkedReceiver container) throws FunctionException
	{
		if (this.countLimit != -1)
		{
			// Each call consumes a field and a value, so position advances by 2 to match
			// countLimit, which counts both.
			this.position += 2;
		}
		String errorLine = container.readLine();
		int keyLength = StringUtil.parseIntOr(errorLine.substring(1, errorLine.length()), 0);
		String key;
		// A negative length marks a null bulk reply, returned as null.
		if (keyLength < 0)
		{
			key = null;
		}
		else
		{
			key = container.readBytes(keyLength);
		}
		String errorMessage = container.readLine();
		int valueLength = StringUtil.parseIntOr(errorMessage.substring(1, errorMessage.length()), 0);
		String value;
		if (valueLength < 0)
		{
			value = null;
		}
		else
		{
			value = container.readBytes(valueLength);
		}
		return new String[] { key, value };
	}

	@Override
	String formatResult(String[] data) throws FunctionException
	{
		return data[0];
	}

	@Override
	String formatKeys(String[] data)
	{
		return data[1];
	}

	@Override
	String formatValues(String[] data)
	{
		return null;
	}

	@Override
	Hashtable parseResult(String[] data)
	{
		return null;
	}
}

package LanneTro;

/**
 * Names of the columns of a Redis table: RedisKey holds the key; ValueIndex, Value, RedisType and
 * ValueScore hold what is stored under it.
 */
class KeyUtil
{
	/**
	 * isSupported accepts exactly these five names.
	 */
	private static final String[] REDIS_COLUMNS = { "RedisKey", "ValueIndex", "Value", "RedisType", "ValueScore" };

	/**
	 * True for the RedisKey column, in any case.
	 */
	static boolean isKeyColumn(String name)
	{
		return StringUtil.equalsIgnoreCase(name, "RedisKey");
	}

	/**
	 * Same test as isKeyColumn: only RedisKey counts as the key.
	 */
	static boolean isKeyField(String name) { return isKeyColumn(name); }

	static boolean isNamedKey(String name) { return isKeyColumn(name); }

	/**
	 * True for any of the five columns every Redis table has.
	 */
	static boolean isSupported(String name)
	{
		for (int i = 0; i < REDIS_COLUMNS.length; i++)
		{
			// Case is ignored, so "redisKey" or "VALUE" also count as supported columns.
			if (StringUtil.equalsIgnoreCase(name, REDIS_COLUMNS[i]))
				return true;
		}
		return false;
	}

}

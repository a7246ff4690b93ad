package LanneTro;

/**
 * SET command with its arguments passed through unchanged.
 */
class RedisSetCommand extends CountingRule
{
	public RedisSetCommand(String[] arguments)
	{
		super(arguments);
		this.commandType = CommandType.SET;
	}
}

package LanneTro;

/**
 * SET command with its arguments passed through unchanged.
 */
class SetCommand extends CountingRule
{
	public SetCommand(String[] arguments)
	{
		super(arguments);
		this.commandType = OperationKind.CommandType.SET;
	}
}

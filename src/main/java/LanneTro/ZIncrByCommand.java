/*
 * A SingleValueCodec over the given string array, tagged as a ZINCRBY command.
 */
package LanneTro;

class ZIncrByCommand extends SingleValueCodec
{
	public ZIncrByCommand(String[] data)
	{
		super(data);
		commandType = CommandType.ZINCRBY;
	}
}

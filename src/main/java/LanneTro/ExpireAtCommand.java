package LanneTro;

/**
 * Command for setting the expiry of a key as a timestamp in Unix timestamp format.
 */
class ExpireAtCommand extends SingleValueCodec
{
  /**
   * Constructs a ExpireAtCommand instance with the specified parameters.
   */
  public ExpireAtCommand(String[] args)
  {
    super(args);
    // Only the command type differs; argument handling is inherited from SingleValueCodec.
    commandType = CommandType.EXPIREAT;
  }
}

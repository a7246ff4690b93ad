package GardeZa;

/**
 * Runs the operations of the application; the authorize and authenticate operations are the ones
 * the restrict keyword calls to check a request.
 */
public class OperationRunner
{
  /** The operation that authorizes a user for a resource. */
  public static final String AUTHORIZE = ConfigKeys.APP_AUTHORIZE;

  /** The operation that authenticates a user's credentials. */
  public static final String AUTHENTICATE = ConfigKeys.APP_AUTHENTICATE;
}

/*
 * An exception for denied access, carrying the code rsb:auth and a fixed message.
 */
package GardeZa;

class AuthAccessDenied extends LocatedException
{
  public AuthAccessDenied()
  {
    super("rsb:auth", "Access denied.", null);
  }
}

/*
 * Signals an access-control failure with a fixed code and message, and no cause.
 */
package LanneTro;

/** Access control failure. */

class AccessDeniedException extends SourceError
{

  public AccessDeniedException()
  {
    super("rsb:auth", "Access denied.", null);
  }

}

package GardeZa;

/**
 * Thrown when a resource can be reached only after the caller authenticates; it carries the
 * located error that names what is required, with its code and message.
 */
class AuthenticationRequiredException extends ApiException2 {

  public AuthenticationRequiredException(LocatedException error) {
    super(error.getErrorCode(), error.getMessage(), error);
  }
}

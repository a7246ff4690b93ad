package LanneTro;

/**
 * Raised when a script resource requires an authenticated user; it carries the script error that
 * describes the refusal. Such failures are not written to the provider log.
 */
class AuthenticationException extends FunctionException {

  public AuthenticationException(SourceError error) {
    super(error.getCode(), error.getMessage(), error);
  }
}

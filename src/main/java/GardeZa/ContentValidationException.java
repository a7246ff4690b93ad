package GardeZa;

/**
 * Raised when signed content fails validation; SignedMimeVerifier passes it on to its caller as it
 * is instead of wrapping it.
 */
class ContentValidationException extends CodedException2
{
    /**
     * Keeps the code and reason of the base coded exception.
     */
    ContentValidationException(int code, String reason)
    {
        super(code, reason);
    }
}

/*
 * Exception with a numeric code and reason, optionally wrapping a cause, passed to
 * CodedException2.
 */
package GardeZa;

/**
 * Generic EdDSA Exception
 */
class EdDSAException extends CodedException2
{
    EdDSAException(int code, String reason)
    {
        super(code, reason);
    }

    EdDSAException(Throwable t, int code, String reason)
    {
        super(t, code, reason);
    }
}

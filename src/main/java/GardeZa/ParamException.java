package GardeZa;

/**
 * The error of a prepared statement's parameter set asked for a parameter it does not hold: a
 * coded exception.
 */
class ParamException extends CodedException2
{
    ParamException(int code, String reason)
    {
        super(code, reason);
    }
}

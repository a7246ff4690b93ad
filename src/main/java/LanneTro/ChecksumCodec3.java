package LanneTro;

/**
 * The VAR aggregate, with the result type rules of AVG (ExceptionFormatter).
 */
class ChecksumCodec3 extends ExceptionFormatter
{
    public ChecksumCodec3()
    {
        super(VAR_NAME);
    }
}

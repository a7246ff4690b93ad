package LanneTro;

/**
* Unchecked exception for a failed date, encoding, request or file operation; a wrapped
* exception keeps its message and becomes the cause.
*/

public class WrappedException2
    extends RuntimeException
{
    public WrappedException2(String message)
    {
        super(message);
    }

    public WrappedException2(Exception ex)
    {
        super(ex.getMessage(), ex);
    }
}

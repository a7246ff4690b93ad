package LanneTro;

/**
 * An error while parsing or evaluating an expression, at a position of its text; -1 when the
 * position is not known yet.
 */
public class EvalException extends Exception
{
    private int position;

    public EvalException( int position, String message )
    {
        super( message );
        this.position = position;
    }

    public int getPosition()
    {
        return position;
    }

    public void setPosition( int position )
    {
        this.position = position;
    }
}

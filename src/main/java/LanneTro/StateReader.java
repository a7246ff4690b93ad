package LanneTro;

/**
 * Base of the readers that move through numbered states as bytes are given to them.
 */
abstract class StateReader
{
    protected int state;

    protected void setState(int state)
    {
        this.state = state;
    }

    public abstract void update(byte[] b, int off, int len);
}

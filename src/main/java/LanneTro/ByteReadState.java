/*
 * Holds a read state that starts at 2; update ignores its arguments and sets it to 0.
 */
package LanneTro;

class ByteReadState extends StateReader
{
    public ByteReadState()
    {
        setState(2);
    }

    public void update(byte[] b, int off, int len)
    {
        setState(0);
    }
}

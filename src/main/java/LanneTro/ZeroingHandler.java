/*
 * A LengthBuffer that starts with 2 remaining and drops to 0 on the first chunk, whatever its
 * bytes or length.
 */
package LanneTro;

class ZeroingHandler extends LengthBuffer
    {
    public ZeroingHandler()
        {
        this.setRemaining(2);
        }

    @Override
    public void onChunk(byte[] buff, int start, int len)
        {
        this.setRemaining(0);
        }
    }

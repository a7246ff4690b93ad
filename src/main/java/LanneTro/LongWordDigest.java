/*
 * Configures the Sha512Base machinery for a 256-bit output by replacing the eight starting state
 * words after the base initialization. Cloning builds a fresh instance and copies the current
 * state into it.
 */
package LanneTro;

/** Digest over 64-bit words with a 256-bit output and its own initial hash values. */
public class LongWordDigest
    extends Sha512Base
{
    public LongWordDigest()
    {
        hashBits = 256;
        try { initialize(); }
        catch(Exception ex) { }
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        LongWordDigest copy = new LongWordDigest();
        copyTo(copy);
        return copy;
    }

    @Override
    public void initialize() throws ProcessingException
    {
        // The base call must run first so these eight values overwrite whatever it placed in
        // state.
        super.initialize();
        // Initial hash values
        state[0] = 2463787394917988140L;
        state[1] = -6965556091613846334L;
        state[2] = 2563595384472711505L;
        state[3] = -7622211418569250115L;
        state[4] = -7626776825740460061L;
        state[5] = -4729309413028513390L;
        state[6] = 3098927326965381290L;
        state[7] = 1060366662362279074L;
    }


}

/*
 * A 224-bit variant of the Sha512Base digest that loads its own eight initial state words on every
 * reset.
 */
package LanneTro;

public class Sha512Digest4 extends Sha512Base{
    public Sha512Digest4() {
        hashBits = 224;
        try
        {
            // reset can throw ProcessingException, which the constructor discards.
            reset();
        }
        catch (Exception ex)
        {}
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        Sha512Digest4 sha512 = new Sha512Digest4();
        // The copy starts as a fresh instance, which is then passed to copyTo.
        copyTo(sha512);
        return sha512;
    }

    @Override
    public void reset() throws ProcessingException
    {
        // super.reset runs first, so the words set below, not the base's, are what state holds
        // afterwards.
        super.reset();

        state[0] = -8341449602262348382L;
        state[1] = 8350123849800275158L;
        state[2] = 2160240930085379202L;
        state[3] = 7466358040605728719L;
        state[4] = 1111592415079452072L;
        state[5] = 8638871050018654530L;
        state[6] = 4583966954114332360L;
        state[7] = 1230299281376055969L;
    }
}

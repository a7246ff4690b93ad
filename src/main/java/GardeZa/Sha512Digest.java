/*
 * Digest variant of LongWordDigest that sets digestBits to 224 and starts from its own eight fixed
 * 64-bit state words.
 */
package GardeZa;

public class Sha512Digest extends LongWordDigest
{
    public Sha512Digest() {
        super();
        this.digestBits = 224;
        try {
            // reset runs here so the state is ready at construction; any exception it throws is
            // ignored.
            this.reset();
        }
        catch (Exception ex) {}
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        final Sha512Digest sha512Digest = new Sha512Digest();
        // The copy is a fresh instance whose state is overwritten from this one by copyTo.
        this.copyTo(sha512Digest);
        return sha512Digest;
    }
    
    @Override
    public void initialState() throws CryptoException {
        super.initialState();
        this.state[0] = -8341449602262348382L;
        this.state[1] = 8350123849800275158L;
        this.state[2] = 2160240930085379202L;
        this.state[3] = 7466358040605728719L;
        this.state[4] = 1111592415079452072L;
        this.state[5] = 8638871050018654530L;
        this.state[6] = 4583966954114332360L;
        this.state[7] = 1230299281376055969L;
    }
}

/*
 * Hash state variant with a 224-bit output that replaces the base class's starting state with its
 * own eight 64-bit words.
 */
package GardeZa;

public class WideHashState extends Statement3 {
    public WideHashState() {
        hashBits=224;

        // Exceptions from initState are discarded, so construction does not propagate them.
        try {initState();} catch (Exception ex) {}
    }

    /**
     * Clone this object.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        WideHashState r=new WideHashState();
        copyStateTo(r);
        return r;
    }

    /**
     * Initialize the state with this variant's initial hash values.
     */
    @Override
    public void initState() throws CryptoException {
        // The base initialization runs first; the eight assignments then overwrite its starting
        // words.
        super.initState();

        state[0]=-8341449602262348382L; state[1]=8350123849800275158L; state[2]=2160240930085379202L; state[3]=7466358040605728719L;
        state[4]=1111592415079452072L; state[5]=8638871050018654530L; state[6]=4583966954114332360L; state[7]=1230299281376055969L;
    }
}

/*
 * Fixes the output size at 224 bits and the rate at 144, then calls configure. clone builds a
 * fresh instance and copies this one's state into it through copyTo.
 */
package LanneTro;

public class CipherSpec5 extends BaseSettings
{
    public CipherSpec5() {
        this.outputBits = 224;
        this.rate = 144;
        try {
            this.configure();
        }
        catch (Exception ex) {}
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        final CipherSpec5 c = new CipherSpec5();
        this.copyTo(c);
        return c;
    }
}

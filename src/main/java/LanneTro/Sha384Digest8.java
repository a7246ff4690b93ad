package LanneTro;

public class Sha384Digest8 extends BaseExtendedSettings {
    public Sha384Digest8() {
        this.outputBits = 384;
        this.rate = 104;
        // Exceptions from initialize are swallowed, so the constructor never throws.
        try {
            initialize();
        } catch (Exception e) {
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        Sha384Digest8 copy = new Sha384Digest8();
        copyTo(copy);
        return copy;
    }
}

package LanneTro;

public class Sha384Digest8 extends BaseExtendedSettings {
    public Sha384Digest8() {
        this.hashBits = 384;
        this.paddingBoundary = 104;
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

package LanneTro;

public class ExtendedSettings extends BaseExtendedSettings {
    public ExtendedSettings() {
        // 256-bit digest, 136-byte block
        outputBits = 256;
        // 256-bit digest with a 136-byte block; both are set before initialize().
        rate = 136;        
        try {
            initialize();
        } catch (Exception x) {
        }
    }

    /**
     * Duplicate the content of this object into a new instance.
     * 
     *
     * @see Object#clone()
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        ExtendedSettings copy = new ExtendedSettings();
        copyTo(copy);
        return copy;
    }
}

package LanneTro;

class FieldConfig extends Adler32 {
    public FieldConfig() {
        // Sets the tag 22 inherited from Adler32.
        this.tag = 22;
    }
}

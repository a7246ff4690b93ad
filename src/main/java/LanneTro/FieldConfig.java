package LanneTro;

class FieldConfig extends Adler32 {
    public FieldConfig() {
        // Sets the kind code 22 inherited from Adler32.
        this.kind = 22;
    }
}

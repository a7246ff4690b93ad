/*
 * Plain holder of string and flag fields linked to CertificateEntry objects. The constructor sets
 * every string to empty, every reference to null and every flag to false.
 */
package LanneTro;

class AttributeEntry {

    String key;
    String value;
    CertificateEntry owner;
    boolean readOnly;
    CertificateEntry cert;
    String name;
    String label;
    boolean generated;

    public AttributeEntry() {
        this.key = "";
        this.value = "";
        this.owner = null;
        this.readOnly = false;
        this.cert = null;
        this.name = "";
        this.label = "";
        this.generated = false;
    }

}

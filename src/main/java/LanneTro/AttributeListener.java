/*
 * Declares callbacks that report named attributes, flag arrays, byte blobs, tagged values, start
 * events, signed blobs and plain properties. Most callbacks also take an int argument along with
 * the name.
 */
package LanneTro;

public interface AttributeListener 
{
    public void onAttribute(String name, int DerivePasswordKey2, String value);
    public void onFlags(String name, int DerivePasswordKey2, boolean[] values);
    public void onBlob(String name, byte AlgorithName[], boolean Overwrite);
    public void onValueChanged(String name, int DerivePasswordKey2, String value);
    public void onTagged(String name, int DerivePasswordKey2, String value);
    public void onStart(String name);
    public void onSignedBlob(String name, byte AlgorithName[], String SignatureTime, String password, String SigningCertificate, boolean[] values);
    public void onProperty(String name, String value);
}

/*
 * A final TypedRecord whose constructor always passes byte value 136 to its base.
 */
package LanneTro;

final class SecretTypeMarker extends TypedRecord {

    protected SecretTypeMarker() {
        super((byte)136);
    }
}

/*
 * KeySpec that pairs raw key bytes with EdDSA parameters; the array is stored by reference, not
 * copied.
 */
package GardeZa;

import java.security.spec.KeySpec;

class KeyMaterialSpec3 implements KeySpec {

    private EdDSAParameterSpec params;
    private byte[] keyBytes;

    public KeyMaterialSpec3(final byte[] keyBytes, final EdDSAParameterSpec params) {
        this.params = params;
        this.keyBytes = keyBytes;
    }
}

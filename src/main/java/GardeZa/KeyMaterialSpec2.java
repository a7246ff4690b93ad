/*
 * KeySpec that pairs raw key bytes with their EdDSA parameter spec. Both are stored as given.
 */
package GardeZa;

import java.security.spec.KeySpec;

class KeyMaterialSpec2 implements KeySpec {
    private EdDSAParameterSpec2 key;
    private byte[] material;

    public KeyMaterialSpec2(byte[] mat, EdDSAParameterSpec2 k) {
        key = k;
        material = mat;
    }
}

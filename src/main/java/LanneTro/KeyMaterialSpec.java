/*
 * A KeySpec that holds seed bytes and an EdDsaParameterSpec, storing the array by reference.
 */
package LanneTro;

import java.security.spec.KeySpec;

class KeyMaterialSpec implements KeySpec {
    private EdDsaParameterSpec key;
    private byte[] material;

    public KeyMaterialSpec(byte[] seed, EdDsaParameterSpec spec) {
        this.key = spec;
        this.material = seed;
    }
}

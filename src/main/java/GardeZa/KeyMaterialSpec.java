/*
 * KeySpec that keeps a key byte array and its EdDSAParameterSpec, both as passed to the
 * constructor.
 */
package GardeZa;

import java.security.spec.KeySpec;

/**
 * Key bytes with their parameters.
 */
class KeyMaterialSpec implements KeySpec {
    private EdDSAParameterSpec parameters;
    private byte[] key;

    public KeyMaterialSpec(byte[] key, EdDSAParameterSpec parameters) {
        this.parameters = parameters;
        this.key = key;
    }
}

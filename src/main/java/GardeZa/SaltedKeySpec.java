/*
 * KeySpec that keeps a salt array and an EdDSAParameterSpec by reference, with no accessors.
 */
package GardeZa;

import java.security.spec.KeySpec;

class SaltedKeySpec implements KeySpec {
    private EdDSAParameterSpec parameters;
    private byte[] salt;

    public SaltedKeySpec(byte[] salt, EdDSAParameterSpec parameters) {
        this.parameters = parameters;
        this.salt = salt;
    }
}

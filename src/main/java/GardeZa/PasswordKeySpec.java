/*
 * Carries a salt and KDF parameters as a KeySpec, keeping the given references.
 */
package GardeZa;

import java.security.spec.KeySpec;

class PasswordKeySpec implements KeySpec
{
    private KdfParameters kdf;
    private byte[] salt;
    public PasswordKeySpec(byte[] salt, KdfParameters kdf)
    {
        this.kdf = kdf;
        this.salt = salt;
    }
}

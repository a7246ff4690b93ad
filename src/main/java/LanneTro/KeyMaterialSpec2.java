package LanneTro;

import java.security.spec.KeySpec;

/**
 * Key specification holding raw key bytes together with their parameters.
 */
class KeyMaterialSpec2 implements KeySpec
{
    private EdDsaParameters spec;
    private byte[] keyBytes;

    /**
     * The array and parameters are stored as given, without a copy.
     */
    public KeyMaterialSpec2(byte[] keyBytes, EdDsaParameters spec)
    {
        this.spec = spec;
        this.keyBytes = keyBytes;
    }

}

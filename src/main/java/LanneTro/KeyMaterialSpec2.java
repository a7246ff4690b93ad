package LanneTro;

import java.security.spec.KeySpec;

/**
 * Key specification holding raw key bytes together with their parameters.
 */
class KeyMaterialSpec2 implements KeySpec
{
    private EdCurveParameterSpec spec;
    private byte[] keyBytes;

    /**
     * The array and parameters are stored as given, without a copy.
     */
    public KeyMaterialSpec2(byte[] keyBytes, EdCurveParameterSpec spec)
    {
        this.spec = spec;
        this.keyBytes = keyBytes;
    }

}

package GardeZa;

import java.security.spec.KeySpec;

/**
 * Holds raw key bytes with their Edwards curve parameters as a KeySpec.
 */
class KeyMaterialSpec3 implements KeySpec {

    private EdCurve params;
    private byte[] keyBytes;

    public KeyMaterialSpec3(final byte[] keyBytes, final EdCurve params) {
        this.params = params;
        this.keyBytes = keyBytes;
    }
}

/*
 * Pairs raw EdDSA key bytes with their curve spec, storing both references unchanged.
 */
package LanneTro;

import java.security.spec.KeySpec;

class EdDsaKeySpec implements KeySpec {
    private EdDsaCurveSpec spec;
    private byte[] key;

    public EdDsaKeySpec(byte[] k, EdDsaCurveSpec spec) {
        this.spec = spec;
        this.key = k;
    }
}

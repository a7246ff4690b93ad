/*
 * Holds a password and an EdCurveParameterSpec as a KeySpec; the constructor stores both
 * references as given, without copying them.
 */
package LanneTro;

import java.security.spec.KeySpec;

class PbeKeySpec implements KeySpec {
    private EdCurveParameterSpec parameterSpec;
    private byte[] password;

    /**
     * PbeKeySpec
     * @param password
     * @param parameterSpec
     */
    public PbeKeySpec(byte[] password, EdCurveParameterSpec parameterSpec) {
        this.parameterSpec = parameterSpec;
        this.password = password;
    }
}

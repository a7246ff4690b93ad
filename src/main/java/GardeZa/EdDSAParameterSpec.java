/*
 * Holds an EdDSA curve ID, accepting only 3 or 4 and rejecting anything else with code 280;
 * getName maps 3 to Ed25519 and any other stored ID to Ed448.
 */
package GardeZa;

import java.io.Serializable;
import java.security.spec.AlgorithmParameterSpec;

/**
 * parameter definition for EdDSA
 */
class EdDSAParameterSpec implements Serializable, AlgorithmParameterSpec
{
    private int curve;

    // curve 3 is Ed25519, curve 4 is Ed448
    public EdDSAParameterSpec(int curveID)
    {
        if ((curveID != 3) && (curveID != 4))
            throw new CodedException2(280, "Invalid EdDSA curve.");

        curve = curveID;
    }

    public int getCurve()
    {
        return curve;
    }

    public String getName()
    {
        return curve == 3 ? "Ed25519" : "Ed448";
    }
}

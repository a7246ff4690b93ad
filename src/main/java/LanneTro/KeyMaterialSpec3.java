/*
 * Key specification that holds encoded key bytes with their curve parameters; the array is stored
 * by reference.
 */
package LanneTro;

import java.security.spec.KeySpec;

class KeyMaterialSpec3 implements KeySpec
{
    private EdCurveParameterSpec parameters;
    private byte[] encodedKey;

    public KeyMaterialSpec3(byte[] encodedKey, EdCurveParameterSpec parameters)
    {
        this.parameters = parameters;
        this.encodedKey = encodedKey;
    }
        
}

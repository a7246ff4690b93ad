/*
 * Base for DSA keys that holds the prime, subprime and generator plus the private and public
 * values, and turns them into JCA key objects through a KeyFactory.
 */
package GardeZa;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;

/** 
 * Base Class for Dss implementations of AbstractKey
 */
abstract class DsaKeyBase3 extends BaseFunction {
    
    protected BigInteger privateValue = null;
    protected BigInteger prime = null;
    protected BigInteger subprime = null;
    protected BigInteger generator = null;
    
    // Computed from the private value when missing.
    protected BigInteger publicValue = null;
    
    protected DsaKeyBase3() {
        keyType = 2;
    }
    
    protected void loadKeys(String provider) {
        
        // Keys must exist.
        if (prime == null || subprime == null || generator == null) {
            throw new CodedException2(280, "DSA key data is missing one or more parameters.");
        }
        
        // All three parameters and at least one of the public or private values must be present;
        // each failure throws code 280.
        if (publicValue == null && privateValue == null) {
            throw new CodedException2(280, "DSA key data contained no public or private values.");
        }
        
        // A missing public value is derived as generator^private mod prime; for example g=2, x=3,
        // p=11 gives 8.
        if (publicValue == null) {
            // We have to calculate g^privatekey mod p
            publicValue = generator.modPow(privateValue, prime);
        }
        
        try {
            KeyFactory kf = getKeyFactory("DSA", provider);
            // By this point publicValue is always set, so a public key is always built, and a
            // private key only when privateValue is present.
            if (publicValue != null) {
                publicKey = kf.generatePublic(new DSAPublicKeySpec(publicValue, prime, subprime, generator));
            }
            if (privateValue != null) {
                privateKey = kf.generatePrivate(new DSAPrivateKeySpec(privateValue, prime, subprime, generator));
            }
        } catch (Exception e) {
            throw new CodedException2(280, "Could not validate DSA key data.");
        }
    }
    
    @Override
    public int getKeySize() {
        // Key size is the bit length of the prime, or 0 before a prime is set.
        return prime != null ? prime.bitLength() : 0;
    }
}

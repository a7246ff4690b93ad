/*
 * Turns each non-empty byte field of the parameters into a positive BigInteger and then calls
 * loadKeys with the password. Any failure during the conversion is reported as error 280.
 */
package GardeZa;

import java.math.BigInteger;

class RsaPrivateKey2 extends DsaKeyBase3 {
	public RsaPrivateKey2(DsaParams p, String password) {
		try {
			if (p.p != null && p.p.length > 0) 
				this.prime = new BigInteger(1, p.p);
			if (p.q != null && p.q.length > 0) 
				this.subprime = new BigInteger(1, p.q);
			if (p.g != null && p.g.length > 0)
				this.generator = new BigInteger(1, p.g);
			if (p.y != null && p.y.length > 0)
				this.publicValue = new BigInteger(1, p.y);
			if (p.x != null && p.x.length > 0)
				this.privateValue = new BigInteger(1, p.x);
		} catch (Exception e) {
			throw new CodedException2(280, "Error decoding key: password was incorrect.");
		}
		// Runs outside the try block, so errors from loadKeys are not turned into error 280.
		loadKeys(password);
	}
}

package GardeZa;

import java.math.BigInteger;

class RsaPrivateKey2 extends DsaKeyBase3 {
	public RsaPrivateKey2(DsaParams p, String password) {
		try {
			// Empty or missing parts stay unset; the magnitudes are read as unsigned.
			if (p.prime != null && p.prime.length > 0) 
				this.prime = new BigInteger(1, p.prime);
			if (p.subprime != null && p.subprime.length > 0) 
				this.subprime = new BigInteger(1, p.subprime);
			if (p.generator != null && p.generator.length > 0)
				this.generator = new BigInteger(1, p.generator);
			if (p.publicValue != null && p.publicValue.length > 0)
				this.publicValue = new BigInteger(1, p.publicValue);
			if (p.privateValue != null && p.privateValue.length > 0)
				this.privateValue = new BigInteger(1, p.privateValue);
		} catch (Exception e) {
			throw new CodedException2(280, "Error decoding key: password was incorrect.");
		}
		loadKeys(password);
	}
}

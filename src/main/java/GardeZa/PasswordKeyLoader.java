/*
 * Reads four length-prefixed integers from the public blob and one from the private blob as
 * non-negative BigIntegers, then calls buildKey with the password. Any failure while reading is
 * reported as error 280, an incorrect password.
 */
package GardeZa;

import java.math.BigInteger;

class PasswordKeyLoader extends DsaKeyBase2 
{
	public PasswordKeyLoader(PacketBuffer3 pubKey, PacketBuffer3 privKey, String password) 
	{
        try	
        {
        	p2 = new BigInteger(1, pubKey.readLengthPrefixedBytes());        	
        	q = new BigInteger(1, pubKey.readLengthPrefixedBytes());        	
        	g = new BigInteger(1, pubKey.readLengthPrefixedBytes());        	
        	y = new BigInteger(1, pubKey.readLengthPrefixedBytes()); 
        	x = new BigInteger(1, privKey.readLengthPrefixedBytes());
        } 
        catch (Exception e) 
        {
            throw new ErrorUtil(280, "Error decoding key: password was incorrect.");
        }

        buildKey(password);
	}
}

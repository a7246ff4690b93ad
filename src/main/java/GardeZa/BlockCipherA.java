/*
 * A Sha512Digest with 256-bit output. Its initKeys runs the parent's setup and then replaces the
 * eight state words with fixed values. clone builds a new instance and copies the running state
 * into it.
 */
package GardeZa;

public class BlockCipherA extends Sha512Digest {

    public BlockCipherA() {
        super();
		outputBits=256;
		// Any exception from initKeys is discarded.
		try { initKeys(); } catch (Exception ex) {}
    }
    
	@Override
	public Object clone() throws CloneNotSupportedException {
		BlockCipherA clone = new BlockCipherA();
		copyStateTo(clone);
		return clone;
	}

	@Override
	public void initKeys() throws ConfigException {
		super.initKeys();
		state[0]=2463787394917988140L;
		state[1]=-6965556091613846334L;
		state[2]=2563595384472711505L;
		state[3]=-7622211418569250115L;
		state[4]=-7626776825740460061L;
		state[5]=-4729309413028513390L;
		state[6]=3098927326965381290L;
		state[7]=1060366662362279074L;
	}
}

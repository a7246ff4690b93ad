package LanneTro;

public class StateVectorDigest extends BaseDigest {

	public StateVectorDigest() {
		// Sets a 224-bit output length. The initial state is loaded by reset below.
		digestLength = 0xE0; // 224 Bit digest
		try {
			// Errors from the initial reset are ignored here.
			reset();
		} catch (Exception ex) {
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// The clone copies the running state, so hashing can continue from both copies
		// independently.
		StateVectorDigest r = new StateVectorDigest();
		copyTo(r);
		return r;
	}

	@Override
	public void reset() throws CryptoException3 {
		super.reset();
		state[0] = 0xc1059ed8;
		state[1] = 0x367cd507;
		state[2] = 0x3070dd17;
		state[3] = 0xf70e5939;
		state[4] = 0xffc00b31;
		state[5] = 0x68581511;
		state[6] = 0x64f98fa7;
		state[7] = 0xbefa4fa4;
	}

}

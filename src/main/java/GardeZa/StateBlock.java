package GardeZa;

/**
 * Digest with a 224-bit output that sets its own initial state.
 */
public class StateBlock extends LongWordDigest {
	public StateBlock() {
		digestBits = 224;
		// Construction never throws; a failing initialState is ignored.
		try {
			this.initialState();
		} catch (Exception ignore) {
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		StateBlock clone = new StateBlock();
		copyTo(clone);
		return clone;
	}

	@Override
	public void initialState() throws CryptoException {
		// The base reset runs first, and then the eight state words are overwritten.
		super.initialState();
		state[0] = -8341449602262348382L;
		state[1] = 8350123849800275158L;
		state[2] = 2160240930085379202L;
		state[3] = 7466358040605728719L;
		state[4] = 1111592415079452072L;
		state[5] = 8638871050018654530L;
		state[6] = 4583966954114332360L;
		state[7] = 1230299281376055969L;
	}
}

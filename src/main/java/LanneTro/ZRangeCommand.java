package LanneTro;

import java.util.Hashtable;

class ZRangeCommand extends ArrayReplyReader {
	public ZRangeCommand(String[] output) {
		super(output);
		commandType = CommandType.ZRANGE;
	}

	/**
	 * Always true in the shown code, so each element read is a key/value pair.
	 */
	private boolean paired = true;

	@Override
	Hashtable parseResult(String[] output) {
		Hashtable map = new Hashtable();		
		if (!paired) {
			for (int i = 0; i < output.length/2; i++) {
				map.put(i+1+"", i*2);
			}
		}
		else {
			for (int i = 0; i < output.length/2; i++) {
				map.put(i+1+"", i*2);
			}
		}
		return map;
	}

	@Override
	String formatKeys(String[] args) {
		return args[0];
	}

	@Override
	String formatValues(String[] args) {
		return (args.length > 1)
					? args[1]
					: null;
	}

	@Override
	String formatResult(String[] args) throws FunctionException {
		// Position counts elements read, so half of it is the number of pairs.
		return ("" + position / 2); // argument count
	}

	@Override
	String[] getKeys(ChunkedReceiver keys) throws FunctionException {
		String key = null;
		// $3\r\nget\r\n$6\r\naaabbb\r\n
		String sizeLine = keys.readLine();
		// The size line looks like "$6"; the leading marker is skipped, and a negative length
		// yields a null key.
		int keylen = StringUtil.parseIntOr(sizeLine.substring(1, sizeLine.length()), 0);
		if (keylen < 0) {
			key = null;
		} else {
			key = keys.readBytes(keylen);
		}

		// in paired mode the next bulk string is read as the second value
		String[] args;
		if (paired) {
			// Two elements are consumed per pair, keeping position comparable with elementCount.
			position += 2; // increment 2 for each case
			String val = null;
			args = new String[2];
			args[0] = key;						

			sizeLine = keys.readLine();
			int vallen = StringUtil.parseIntOr(sizeLine.substring(1, sizeLine.length()), 0);
			if (vallen < 0) {
				val = null;
			} else {
				val = keys.readBytes(vallen);
			}
			args[1] = val;
		}
		else {
			++position;
			args = new String[1];
			args[0] = key;			
		}		
		// Reading stops once position reaches elementCount.
		if (position >= elementCount)
			started = true;
		return args;
	}

}

package GardeZa;

/**
 * The token stream TdsProtocol parses; its column values go through TdsValueReader, so it reads
 * as a TdsReader does.
 */
class TdsInput extends TdsReader {

	public TdsInput(byte[] data) {
		super(data);
	}
}

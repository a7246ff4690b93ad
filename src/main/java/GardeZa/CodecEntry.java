package GardeZa;

/**
 * One slot of a CodecState table: the code, its bit count, the length and the value it stands
 * for.
 */
public class CodecEntry {
	public int code;
	public int bits;
	public int length;
	public int value;
}

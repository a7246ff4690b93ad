/*
 * Declares a listener, built on ListenerBase, with fourteen put callbacks that take strings,
 * indices, boolean arrays, string arrays or raw bytes. The code gives the arguments no meaning
 * beyond their types, so implementers must match each signature exactly.
 */
package LanneTro;

public interface RedisBatchHandler extends  ListenerBase {

	void putPairArrays(String line, String line1, String[] stringArray, String[] stringArray1);
	void putArrayPair(String[] stringArray, String[] stringArray1);
	void putCode(int index, String line);
	void putIndexedKey(String line, int index, String line1);
	void putErrorCode(int index, String line);
	void putNumber(int index);
	void putQualified(int index, String line);
	void putPairText(String line, String line1);
	void putFlagArray(String line, boolean[] array);
	void putRecord(String line, String line1, String line2, String line3, String line4, boolean flag);
	void putIndexedValue(String line, int index, String line1);
	void putTriad(int index, String line, String line1);
	void putSize(int index);
	/**
	 * The only callback here that carries a long and a byte array.
	 */
	void putRaw(int index, long longValue, int index1, byte[] byteArray);
}

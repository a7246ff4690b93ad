/*
 * A key and value pair passed to the base class with the fixed argument 3.
 */
package LanneTro;

public class TaggedPair extends CipherStream2 {

	public TaggedPair(Object key, Object value) {
		super(key, value, 3);
	}
}

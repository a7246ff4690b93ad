/*
 * A ValueField preset with subpacket type 4, value type 5, flag false and indent 3.
 */
package LanneTro;

class DefaultSettings3 extends ValueField {

	public DefaultSettings3() {
		setSubpacketAndValueType(4,5, false);
		indent = 3;
	}
}

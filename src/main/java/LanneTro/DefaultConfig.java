/*
 * Fixes the ValueField subpacket and value types at construction and sets indent to 3.
 */
package LanneTro;

class DefaultConfig extends ValueField {
	public DefaultConfig() {
		setSubpacketAndValueType(7, 5, false);
		this.indent = 3;
	}
}

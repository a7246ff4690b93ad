/*
 * Presets a ValueField's subpacket, value type and indent; it adds no other behavior.
 */
package LanneTro;

class IntegerColumnType extends ValueField {

    public IntegerColumnType() {
        super();
        setSubpacketAndValueType(23, 4, false);

        indent = 3;
    }
}

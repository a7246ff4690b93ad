/*
 * Builds a field's text by running the inherited toString and then appending each of its
 * getLength() bytes in hex, each after a comma.
 */
package LanneTro;

class BinaryValue5 extends ValueField {


    public BinaryValue5() {
    	setSubpacketAndValueType(21, 4, false);
    	indent = 3;
    }

    @Override
    public String toString() {
    	super.toString();

    	byte[] bytes = getBytes();
   
		for (int i = 0; i < getLength(); i++) {
			textBuffer.append(", ");
			textBuffer.append(PgpUtil.toHex(bytes[i]));
		}
    	
       	return textBuffer.getText();
    }
}

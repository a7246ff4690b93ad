package LanneTro;

class BinaryValue5 extends AbstractParamSet {


    public BinaryValue5() {
    	// 21 and 4 are passed to the base configure as they stand; the group size of 3 is set
    	// after it.
    	configure(21, 4, false);
    	groupSize = 3;
    }

    @Override
    public String toString() {
    	// The base call fills the shared buffer, and the hex bytes are added after it, each with
    	// ", " before it.
    	super.toString();

    	byte[] bytes = getData();
   
		for (int i = 0; i < getLength(); i++) {
			buffer.append(", ");
			buffer.append(GpgUtil.toHex(bytes[i]));
		}
    	
       	return buffer.getText();
    }
}

/*
 * Groups nine text fields, each kept in its own TextBuffer with a getter and setter, and clears
 * all of them together with clearAll.
 */
package GardeZa;

public class TextFields implements Cloneable {

    /**
     * Each buffer is created with the object and never reassigned, so get and set always act on
     * the same buffer.
     */
    private TextBuffer fieldA = new TextBuffer();
    private TextBuffer fieldB = new TextBuffer();
    private TextBuffer fieldC = new TextBuffer();
    private TextBuffer fieldD = new TextBuffer();
    private TextBuffer fieldE = new TextBuffer();
    private TextBuffer fieldF = new TextBuffer();
    private TextBuffer fieldG = new TextBuffer();
    private TextBuffer fieldH = new TextBuffer();
    private TextBuffer fieldI = new TextBuffer();
    
    public void clearAll() {
    	
    	fieldA.clear();
    	fieldB.clear();
    	fieldC.clear();
    	fieldD.clear();
    	fieldE.clear();
    	fieldF.clear();    	
    	fieldG.clear();
    	fieldH.clear();
    	fieldI.clear();
    }
    
	public String getFieldA() {
		return fieldA.get();
	}
	public void setFieldA(String value) {
		fieldA.set(value);
	}
    
	public String getFieldB() {
		return fieldB.get();
	}
	public void setFieldB(String value) {
		fieldB.set(value);
	}
	
	public String getFieldC() {
		return fieldC.get();
	}
	public void setFieldC(String value) {
		fieldC.set(value);
	}

	public String getFieldE() {
		return fieldE.get();
	}
	public void setFieldE(String value) {
		fieldE.set(value);
	}
	
	public String getFieldD() {
		return fieldD.get();
	}
	public void setFieldD(String value) {
		fieldD.set(value);
	}
	
	public String getFieldF() {
		return fieldF.get();
	}
	public void setFieldF(String value) {
		fieldF.set(value);
	}

	public String getFieldG() {
		return fieldG.get();
	}
	public void setFieldG(String value) {
		fieldG.set(value);
	}

	public String getFieldH() {
		return fieldH.get();
	}
	public void setFieldH(String value) {
		fieldH.set(value);
	}

	public String getFieldI() {
		return fieldI.get();
	}
	public void setFieldI(String value) {
		fieldI.set(value);
	}
	
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies field references only, so the clone shares all nine TextBuffer
        // objects with the original and a set or clearAll through either acts on buffers both
        // read.
        return super.clone();
    }

}

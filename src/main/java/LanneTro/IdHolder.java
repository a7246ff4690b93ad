package LanneTro;

/**
 * Base abstract class that holds a unique identifier corresponding to a component instance.
 */
abstract class IdHolder {
    // Component identifier.
    protected int id = -1;
    
    /**
     * Sets an id of this component.
     * 
     * @param value unique identifier of this component.
     */
    public void setId(int value) {
	this.id = value;
    }
}

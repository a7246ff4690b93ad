/*
 * AdapterBase with no additions; the no-argument constructor passes a null parent.
 */
package GardeZa;

public class DefaultAdapter extends AdapterBase {
    
    public DefaultAdapter() {
        this(null);
    }
    
    public DefaultAdapter(ChainedProcessorContract parent) {
        super(parent);
    }
}

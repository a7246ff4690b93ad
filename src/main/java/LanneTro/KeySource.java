/*
 * Abstract Provider whose subclasses must build an AbstractValue through create().
 */
package LanneTro;

abstract class KeySource extends Provider {
    public abstract AbstractValue create() throws Exception;
}

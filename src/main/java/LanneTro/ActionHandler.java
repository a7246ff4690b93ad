/*
 * Abstract callback with an indexed perform step and a finish step, both allowed to throw.
 */
package LanneTro;

public abstract class ActionHandler {

    public abstract void perform(int ix) throws Exception;

    public abstract void finish() throws Exception;

}

/*
 * Declares one callback that receives an ElementVisitor and may throw any exception.
 */
package LanneTro;

public interface ResultProcessor {

    void process(ElementVisitor visitor) throws Exception;

}

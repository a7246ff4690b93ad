/*
 * Interface for request processors that expose their output; execute by default just calls process
 * with the same context.
 */
package LanneTro;

public interface StreamProcessor {

	public void process(RequestContext context) throws FunctionException;

	public ScriptElement getOutput();

	public default void execute(RequestContext context) throws FunctionException { process(context); }
	
}

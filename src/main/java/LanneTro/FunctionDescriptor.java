/*
 * Functions supply evaluate4 to compute a string result and describe to return their
 * documentation.
 */
package LanneTro;

public interface FunctionDescriptor
{
	public String evaluate4(String[] parameters, String[] values) throws FunctionException;
	public String describe();
}

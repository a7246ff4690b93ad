/*
 * Single-method callback that receives an object and may throw any exception.
 */
package LanneTro;

interface ObjectCallback
{
	void handle(Object data) throws Exception;
}

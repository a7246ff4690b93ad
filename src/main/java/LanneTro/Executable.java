/*
 * Single-method contract for an action run against a RequestContext with RequestInfo arguments
 * that returns ODataAnnotations.
 */
package LanneTro;

interface Executable
{
	ODataAnnotations execute(RequestContext context, RequestInfo arguments)
			throws FunctionException;
}

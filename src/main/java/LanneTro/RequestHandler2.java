/*
 * Declares callbacks for warnings, for responding to a request context and for creating an
 * OperationInfo.
 */
package LanneTro;

interface RequestHandler2 {
	public void onWarning(String message);

	public void respond(RequestContext ctx, boolean nomore) throws FunctionException;

	public OperationInfo createWriter(RequestContext ctx) throws FunctionException;
}

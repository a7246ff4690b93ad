/*
 * Acts only when the info mode is exactly "debug". It then sends the current input, session and
 * output to notifyRoot in that order; a FunctionException skips the remaining calls and is
 * ignored.
 */
package LanneTro;

public class DebugFilter implements ValueCallback {

	@Override
	public void accept(RequestContext context) {
		String status = context.options.infoMode;
		if (status == null || !status.equals("debug")) {
			return;
		}
		ODataAnnotations input = context.currentInput();
		ODataAnnotations session = context.currentSession();
		ODataAnnotations output = context.currentOutput();
		try {
			context.notifyRoot(input);
			context.notifyRoot(session);
			context.notifyRoot(output);
		}
		catch (FunctionException exc) {
		}
	}
}

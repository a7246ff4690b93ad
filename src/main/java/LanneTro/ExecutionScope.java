/*
 * An exception that hands an integer code and message, optionally with a cause, to PgpException.
 */
package LanneTro;

class ExecutionScope extends PgpException {
	
	ExecutionScope(int code, String message) {
		super(code, message);
	}

	ExecutionScope(Throwable e, int code, String message) {
		super(e, code, message);
	}

}

/*
 * PgpException subtype that passes an error code and message, with an optional cause, straight to
 * its parent.
 */
package LanneTro;

class ErrorCodeException extends PgpException {
	ErrorCodeException(int errorCode, String errorMessage) {
		super(errorCode, errorMessage);
	}

	ErrorCodeException(Throwable inner, int errorCode, String errorMessage) {
		super(inner, errorCode, errorMessage);
	}
}

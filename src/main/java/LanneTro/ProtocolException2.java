package LanneTro;

/**
 * Raised when signed content fails validation, with a numeric code; the signature verifier passes
 * it on to its caller as it is instead of wrapping it.
 */
class ProtocolException2 extends PgpException {

	ProtocolException2(int code, String message) {
		super(code, message);
	}

	ProtocolException2(Throwable cause, int code, String message) {
		super(cause, code, message);
	}
}

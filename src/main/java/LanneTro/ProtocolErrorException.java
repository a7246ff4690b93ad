/*
 * Subtype of PgpException for protocol errors; both constructors pass their arguments to the
 * superclass unchanged.
 */
package LanneTro;

class ProtocolErrorException extends PgpException {

	ProtocolErrorException (int sqlState, String errorMessage) {
		super(sqlState, errorMessage);
	}

	ProtocolErrorException (Throwable t, int sqlState, String errorMessage) {
		super(t, sqlState, errorMessage);
	}
}

/*
 * Holds one parsed error response; -1, null and false mark unset fields.
 */
package GardeZa;

class ErrorResponse {

	int statusCode = -1;
	String errorCode = null;
	String errorMessage = null;
	boolean hasError = false;
	String requestId = null;
	String token = null;
	boolean retryable = false;
	boolean complete = false;
}

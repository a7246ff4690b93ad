/*
 * Runtime exception that carries an integer code beside its message. Every constructor funnels
 * into the (cause, code, message) constructor; when only a cause is given, resolveCode supplies
 * the code and describe supplies the message.
 */
package GardeZa;

public class ApiException extends RuntimeException {
    private int code = 0;

    
    public ApiException(int code, String message) { this((Throwable)null, code, message); }

     
    public ApiException(String message) { this(0, message); }

     
    public ApiException(Throwable cause, String message) { this(cause, resolveCode(cause), message); }

    

    public ApiException(Throwable cause) { this(cause, describe(cause)); }

     
    public static String messageOf(Throwable error) {  return error.getMessage(); }

     
    public static int codeOf(Throwable error) { return resolveCode(error); }

    /**
     * A cause that is not an ApiException, including null, maps to code 700; an ApiException keeps
     * its own code.
     */
    private static int resolveCode(Throwable error) { return error instanceof ApiException ? ((ApiException)error).getCode() : 700; }

    public static String describe(Throwable error) {
        return error instanceof ApiException ? ((ApiException)error).getMessage() :  "System error: " + messageOf(error);
    }

    public int getCode() {  return this.code; }

    public ApiException(Throwable cause, int code, String message) {
        super(message, cause);
        this.code = code;
    }
    
}

package GardeZa;

public class ApiRuntimeException extends RuntimeException 
{
    private static Throwable rootCause(Throwable ex) 
    {
        while (ex != null && ex instanceof ApiException) ex = ex.getCause();
        return ex;
    }

    private int errorCode;
    public ApiRuntimeException(ApiException exception) 
    { 
    	super(exception.getMessage(), rootCause(exception)); 
    	errorCode = exception.getCode();
    }
    public int getErrorCode() { return errorCode; }
    public ApiRuntimeException(CodedException2 exception)
    {
    	super(exception.getMessage(), exception);
    	errorCode = exception.getErrorCode();
    }
}

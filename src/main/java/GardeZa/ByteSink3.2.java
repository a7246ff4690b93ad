package GardeZa;

public class ByteSink3 extends RuntimeException 
{
    private static Throwable rootCause(Throwable ex) 
    {
        while (ex != null && ex instanceof ApiException) ex = ex.getCause();
        return ex;
    }

    private int errorCode;
    public ByteSink3(ApiException exception) 
    { 
    	super(exception.getMessage(), rootCause(exception)); 
    	errorCode = exception.getErrorCode();
    }
    public int getErrorCode() { return errorCode; }
}

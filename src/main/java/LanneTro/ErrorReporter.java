package LanneTro;

public interface ErrorReporter extends DataSink
{

    /**
     * The message comes first here, but reportWarning and reportInfo take the code first.
     */
    public abstract void reportError(String message, int code, String detail);

    public abstract void reportWarning(int code, String message);

    public abstract void reportInfo(int code, String message);

    /**
     * Throws the error with the code and the message, with {0}, {1}... replaced by the arguments.
     */
    public static void raise(String code, String message, Object... args) throws FunctionException
    {
        throw Messages2.createException(code, message, args);
    }
}

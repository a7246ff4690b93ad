package LanneTro;

/**
 * Looks up and creates classes by name; failures are reported as FunctionException.
 */
public interface ClassResolver {
    public Class findClass(String name) throws FunctionException;
    public Object instantiate(String name) throws FunctionException;    
    /**
     * The requested resource by name, as instantiate gives it; readers turn bytes and streams
     * into text.
     */
    public default Object onMessage(String name) throws FunctionException { return instantiate(name); }
}

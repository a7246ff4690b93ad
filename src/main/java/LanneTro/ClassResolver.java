package LanneTro;

/**
 * Looks up and creates classes by name; failures are reported as FunctionException.
 */
public interface ClassResolver {
    public Class findClass(String name) throws FunctionException;
    public Object instantiate(String name) throws FunctionException;    
}

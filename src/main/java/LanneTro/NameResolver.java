package LanneTro;

/**
 * When implemented, this interface describes the contract for the variable object method resolver.
 */
interface NameResolver {

    /**
     * Returns an object that exposes the underlying data types definition for the given variable.
     *
     * @param symbol the varible name.
     * @return the corresponding variable matching the supplied name, else null if none exist.
     * @throws FunctionException the function exception
     */
    public NameResolver resolve(String symbol) throws FunctionException;

    /**
     * Returns the parameter list for the data type constructor or method
     * as a result of some indexed argument.
     *
     * @param symbol the varible name.
     * @param count  the index argument.
     * @return the corresponding variable matching the supplied name, else null if none exist.
     * @throws FunctionException the function exception
     */
    public MethodFinder resolveWithIndex(String symbol, int count) throws FunctionException;
}

package GardeZa;

import java.io.IOException;

/**
 * Commands run against a connection.
 */
public interface ConnectionCommands {

    /**
     * Execute a statement against this connection.
     *
     * @param name The name of the statement to execute.
     * @throws java.io.IOException
     */
    void execute(String name) throws IOException;

    /**
     * Sets a value.
     *
     * @throws ApiException2 If the value cannot be set.
     */
    void set(String statement, String name, String localValue) throws ApiException2;

    /**
     * Runs a statement.
     *
     * @throws ApiException2
     */

    String run(String statement, String[] inheritedParams, String[] params) throws ApiException2;


    /**
     * Runs a statement.
     *
     * @throws ApiException2
     */

    String run(String statement, ConnectionSettings4 config, String[] params) throws ApiException2;

    /**
     * Runs a statement.
     *
     * @throws ApiException2
     */

    String run(String statement, String statement2, String[] inheritedParams) throws ApiException2;

    /**
     * Gets a parameter by the specified name.
     *
     * @throws ApiException2
     */
    ConnectionSettings4 getParameters(String parameter) throws ApiException2;

    /**
     * Stores a value under the given statement.
     *
     * @throws ApiException2
     */
    void store(String statement, ConnectionSettings4 value) throws ApiException2;
}

package LanneTro;

/**
 * A statement that runs with a collection of parameter values and gives its rows.
 */
public interface Statement {
    QueryResult execute(ParameterList params) throws Exception;
}

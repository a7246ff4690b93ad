/*
 * Describes a query to run, exposing its parsed statement, parameters and execution settings;
 * executeQuery by default just calls createProvider with the same kind code.
 */
package GardeZa;

public interface TableQuery extends EventSink2 {

    ParsedStatement getSqlStatement();

    int getFetchSize();

    int getQueryTimeout();

    ExecutionContext getParameters();

    void execute(ParsedStatement statement) throws Exception;

    ConnectionProperties createProvider(KindCode kindCode) throws Exception;

    default ConnectionProperties executeQuery(KindCode kindCode) throws Exception { return createProvider(kindCode); }

    int getQueryOptions();

    void applyNormalization(SqlText parsedQuery);
}

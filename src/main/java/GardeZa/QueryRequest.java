/*
 * Carries one query request: connection properties, SQL text, execution context, name, parameters,
 * source, timeout and tag. All are set once through the constructor and read back through getters;
 * there are no setters.
 */
package GardeZa;

import java.util.Hashtable;

public class QueryRequest {

    private ConnectionProperties properties;
    private SqlText query;
    private ExecutionContext context;
    private String name;
    /**
     * The Hashtable is the same object the caller passed, so later changes to that table show
     * through getParameters.
     */
    private Hashtable parameters;
    private String source;
    private long timeoutMillis;
    private String tag;

    public QueryRequest(
            ConnectionProperties properties,
            SqlText query,
            ExecutionContext context,
            String name,
            Hashtable parameters,
            String source,
            long timeoutMillis,
            String tag) {

        this.properties = properties;
        this.query = query;
        this.context = context;
        this.name = name;
        this.parameters = parameters;
        this.source = source;
        this.timeoutMillis = timeoutMillis;
        this.tag = tag;
    }

    public ConnectionProperties getProperties() {
        return properties;
    }

    public SqlText getQuery() {
        return query;
    }

    public ExecutionContext getContext() {
        return context;
    }

    public String getName() {
        return name;
    }

    public Hashtable getParameters() {
        return parameters;
    }

    public String getSource() {
        return source;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    public String getTag() {
        return tag;
    }
}

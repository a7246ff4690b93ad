/*
 * Describes one connection entry tied to a BaseStatement. It holds a random UUID id, the options,
 * an active flag and a timestamp. The host and token strings are read from the statement's
 * connection and source when the object is built. clone keeps the id, flag and timestamp, but
 * reads host and token again from the same statement.
 */
package LanneTro;

import java.util.UUID;

public class ConnectionInfo4
{

    public final String id;
    public final String host;
    public final String token;
    public final Context3 options;

    public boolean active;
    public long timestamp;

    private final BaseStatement context;

    public ConnectionInfo4(BaseStatement context, Context3 options)
    {
        this(context, newId(), options, false, 0);
    }

    private ConnectionInfo4(BaseStatement context, String id, Context3 options, boolean active, long timestamp)
    {
        this.context = context;
        this.id = id;
        this.options = options;
        this.active = active;
        this.timestamp = timestamp;

        this.host = this.context.getConnection().getHost();
        this.token = this.context.getSource().getSql();
    }

    public BaseStatement getSession()
    {
        return this.context;
    }

    @Override
    public ConnectionInfo4 clone()
    {
        return new ConnectionInfo4(this.context, this.id, this.options, this.active, this.timestamp);
    }

    private static String newId()
    {
        return UUID.randomUUID().toString();
    }
}

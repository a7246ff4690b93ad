/*
 * Passes an optional ConnectionInfo3 to ConnectionBase; the no-argument constructor passes null.
 */
package LanneTro;

public class DefaultRecordSource extends ConnectionBase
{

    public DefaultRecordSource()
    {
        this(null);
    }
 
    public DefaultRecordSource(ConnectionInfo3 ci)
    {
        super(ci);
    }
}

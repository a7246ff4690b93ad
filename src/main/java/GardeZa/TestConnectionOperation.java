package GardeZa;

/**
 * The test connection operation of the operation table (sys_connect): reads the connection's
 * settings and expands its URI, so a location that cannot be read or listed fails here.
 */
public class TestConnectionOperation extends FileDataReader implements ExpressionSource
{
    @Override
    public String getName()
    {
        return "";
    }

    @Override
    public void apply(TableAccessor accessor) throws ApiException2
    {
        initialize(accessor);
        expandUris();
    }
}

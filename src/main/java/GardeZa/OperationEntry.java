package GardeZa;

/**
 * The cursor of a loaded script source: the operation it runs, the handler its output goes to, and
 * the location (path and directory) it is run from.
 */
public class OperationEntry
{
    private OperationInfo operation;
    private ResultCache handler;
    private Location location = new Location(null, null);

    public OperationEntry(OperationInfo operation, ResultCache handler)
    {
        this.operation = operation;
        this.handler = handler;
    }

    public OperationInfo getOperationInfo()
    {
        return operation;
    }

    public OperationInfo getOperation() { return getOperationInfo(); }

    public ResultCache getHandler()
    {
        return handler;
    }

    public Location getLocation()
    {
        return location;
    }

    public void setDirectory(String directory)
    {
        location.directory = directory;
    }

    public void setPath(String path)
    {
        location.path = path;
    }
}

package GardeZa;

/**
 * Where a script file is found: its resolved path and the directory it is run from.
 */
public class Location
{
    public String path;
    public String directory;

    public Location(String path, String directory)
    {
        this.path = path;
        this.directory = directory;
    }
}

package GardeZa;

/**
 * A CSV data connection as commands, statements and result sets hold it.
 */
public abstract class Command extends AbstractCsvConnection implements ConfigSource {

    public Command(String edition) {
        super(edition);
    }

    public ConfigSource2 getConfig() { return getConfigSource(); }
}

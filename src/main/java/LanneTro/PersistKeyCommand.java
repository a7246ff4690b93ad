package LanneTro;

/**
 * PersistKeyCommand encode a PERSIST 'key' command sent to Redis.
 * <p/>
 *
 */
class PersistKeyCommand extends SingleValueCodec {
    public PersistKeyCommand(String[] parameters) {
        super(parameters);
        // Set after super so this command type is the one that applies.
        commandType = CommandType.PERSIST;
    }
}

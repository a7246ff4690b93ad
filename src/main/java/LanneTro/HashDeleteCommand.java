package LanneTro;

/**
 * HashDeleteCommand name matches the name of the Redis command.
 */
class HashDeleteCommand extends BatchReader {

    public HashDeleteCommand(String[] arguments) {
        super(arguments);
        // Only the command type is set; argument handling comes from BatchReader.
        this.commandType = CommandType.HDEL;
    }
}

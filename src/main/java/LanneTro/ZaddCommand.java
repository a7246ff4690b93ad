package LanneTro;

/**
 * ZADD command; its reply is the number of members added, read as by BatchReader.
 */
class ZaddCommand extends BatchReader {
    public ZaddCommand(String[] args) {
        super(args);
        this.commandType = CommandType.ZADD;
    }
}

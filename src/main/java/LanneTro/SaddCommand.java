package LanneTro;

/**
 * SADD command; its reply is the number of members added, read as by BatchReader.
 */
class SaddCommand extends BatchReader {
    public SaddCommand(String[] args) {
        super(args);
        this.commandType = CommandType.SADD;
    }
}

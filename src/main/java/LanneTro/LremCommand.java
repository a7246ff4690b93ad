package LanneTro;

/**
 * LREM command; all argument handling is inherited from BatchReader.
 */
class LremCommand extends BatchReader
{
    public LremCommand(String[] args) {
        super(args);
        this.commandType = CommandType.LREM;
    }

}

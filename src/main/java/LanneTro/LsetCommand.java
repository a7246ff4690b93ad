package LanneTro;

/**
 * LSET command; its reply is a status line, read as by CountingRule.
 */
class LsetCommand extends CountingRule {
    public LsetCommand(String[] args) {
        super(args);
        this.commandType = CommandType.LSET;
    }
}

/*
 * A CountingRule built from arguments, with its command type set to SELECT.
 */
package LanneTro;

class SelectCommand extends CountingRule {

    public SelectCommand(String[] arguments) {
        super(arguments);
        this.commandType = CommandType.SELECT;
    }
}

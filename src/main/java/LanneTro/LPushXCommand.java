/*
 * A batch command that reuses BatchReader's token handling and only tags itself as LPUSHX.
 */
package LanneTro;

class LPushXCommand extends BatchReader {

    //--- CONSTRUCTORS --------------------------------------------------------

  
    public LPushXCommand(String[] commandLineTokens) {
        super(commandLineTokens);
        this.commandType = CommandType.LPUSHX;
    }
}

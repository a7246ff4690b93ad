package LanneTro;

class LPushXCommand extends PushOperationBase {

    //--- CONSTRUCTORS --------------------------------------------------------

  
    public LPushXCommand(String[] commandLineTokens) {
        super(commandLineTokens);
        this.commandType = OperationKind.CommandType.LPUSHX;
    }
}

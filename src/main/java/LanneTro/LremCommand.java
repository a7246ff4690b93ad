package LanneTro;

/**
 * LREM command; all argument handling is inherited from PushOperationBase.
 */
class LremCommand extends PushOperationBase
{
    public LremCommand(String[] args) {
        super(args);
        this.commandType = OperationKind.CommandType.LREM;
    }

}

/*
 * Passes the command tokens to SingleValueCodec and sets commandType to ZREMRANGEBYSCORE.
 */
package LanneTro;

class ZRemRangeByScoreCommand extends SingleValueCodec {


    public ZRemRangeByScoreCommand(final String[] cmdTokens) {
        super(cmdTokens);
        commandType = CommandType.ZREMRANGEBYSCORE;
    }

}

/*
 * Behaves as ZRangeCommand with the given keys, tagged as ZRANGEBYSCORE.
 */
package LanneTro;

class ZRangeByScoreCommand extends ZRangeCommand {
    public ZRangeByScoreCommand(String[] keys) {
        super(keys);
        commandType=CommandType.ZRANGEBYSCORE;
    }
}

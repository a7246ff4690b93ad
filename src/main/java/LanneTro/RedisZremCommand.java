/*
 * A BatchReader over the given batches whose command type is fixed to ZREM.
 */
package LanneTro;

class RedisZremCommand extends BatchReader {

    public RedisZremCommand(String[] batches) {
        super(batches);
        commandType = CommandType.ZREM;
    }
}

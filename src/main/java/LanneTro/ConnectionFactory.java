/*
 * Factory that turns a connection, a row limit and a destination into a statement.
 */
package LanneTro;

public interface ConnectionFactory {
	
	public BaseStatement connect(RedisConnection2 connection, int maxRow, String destination) throws Exception;

}
